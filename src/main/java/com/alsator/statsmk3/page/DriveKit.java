/*
 * Draws a driving instrument cluster onto a PanelSurface from a GroundFrame: a fitted top-down
 * view of the vehicle formation, plus speed, gear, telltale, pedal, shift-light, friction-circle
 * and boot-state widgets. top measures the drawn extent, builds a View that maps ground metres to
 * pixels, then paints layers in a fixed order inside a clip that is always released. Every helper
 * takes that View, and unit-local points pass through DriveMath.place before View maps them to
 * pixels. The widgets work in one of two Looks, LED dot-matrix in THEME colours or vector text,
 * and share sizing helpers so speed, unit label and other controls line up.
 */
package com.alsator.statsmk3.page;

import com.alsator.driverhelmet.HudTheme;
import com.alsator.driverhelmet.LedBar;
import com.alsator.driverhelmet.LedFont;
import com.alsator.ground.DriveMath;
import com.alsator.ground.DriveReadout;
import com.alsator.ground.GroundAlerts;
import com.alsator.ground.GroundFrame;
import com.alsator.ground.GroundSnapshot;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.SteerPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DriveKit {
 private DriveKit() {
 }

 /** Instrument family for the cluster. */
 public enum Look {
 /** Vector text and plain shapes. */
 CLUSTER,
 /** LED dot-matrix in the HUD theme colours. */
 RACING
 }

 /** HUD palette, always the Telemetry family. */
 static final HudTheme THEME = HudTheme.TELEMETRY;

 /** What a top view draws. */
 public record Plan(boolean train, boolean geometry, boolean parts, boolean labels) {
 /**
  * Every layer, including labels, for every unit of the formation.
  */
 public static final Plan FULL = new Plan(true, true, true, true);
 /**
  * Only the tractor body and tyres plus steering geometry; other units, ties, jets, lamps and
  * labels are skipped.
  */
 public static final Plan DASH = new Plan(false, true, false, false);
 /**
  * The whole formation with parts and labels, but without steering rays and path arc.
  */
 public static final Plan TRAIN = new Plan(true, false, true, true);
 }

 /** The metres-to-pixels mapping (y inverted: +Z is up). */
 public record View(float cx, float cy, double midX, double midZ,
 float k, Rect box) {
 /**
  * Maps a ground x in metres to a screen x, with midX landing on cx.
  */
 float sx(double x) {
 return cx + (float) ((x - midX) * k);
 }

 /**
  * The subtraction flips the axis, so larger z is drawn higher on screen.
  */
 float sy(double z) {
 return cy - (float) ((z - midZ) * k);
 }

 /**
  * True only when a circle of radius r around the point lies wholly inside box; callers use it to
  * skip marks that would be cut by the edge.
  */
 boolean holds(float px, float py, float r) {
 return px - r >= box.x && px + r <= box.right()
 && py - r >= box.y && py + r <= box.bottom();
 }
 }

 /** A fitted top view of the whole formation. */
 public static View top(PanelSurface surface, Rect box, GroundFrame frame, Plan plan) {
 GroundSnapshot snap = frame.snapshot();
 DriveReadout read = frame.readout();

 // Bounds come back as {minX, maxX, minZ, maxZ}.
 double[] ext = extent(snap, plan.train());
 // Spans are floored at 2 m so a tiny or empty formation is not blown up to a huge scale.
 double spanX = Math.max(2.0, ext[1] - ext[0]);
 double spanZ = Math.max(2.0, ext[3] - ext[2]);
 // The extra metre on each span leaves a margin; e.g. a 200x100 px box with spans 4 and 8 gives
 // min(200/5, 100/9) ≈ 11.1 px per metre, and the 0.05 floor keeps the scale positive.
 float scale = (float) Math.max(0.05, Math.min(
 box.w / (spanX + 1.0), box.h / (spanZ + 1.0)));
 View view = new View(box.centerX(), box.centerY(),
 (ext[0] + ext[1]) * 0.5, (ext[2] + ext[3]) * 0.5, scale, box);

 // Clipping is undone in the finally block, so an exception while painting cannot leave the
 // surface clipped.
 surface.clip(box);
 try {
 if (plan.geometry()) {
 geometry(surface, view, read);
 }

 // Bodies first, so wheels and parts paint over them.
 for (GroundSnapshot.Unit unit : snap.units()) {
 // Without the train flag only the tractor body is drawn.
 if (!plan.train() && !unit.isTractor()) {
 continue;
 }
 body(surface, view, snap, unit);
 }
 if (plan.train()) {
 for (GroundSnapshot.Tie tie : snap.ties()) {
 tie(surface, view, tie);
 }
 }

 // Tyres go on a new layer so they sit above bodies and ties.
 surface.advanceLayer();
 for (DriveReadout.WheelRead wheelRead : read.wheels) {
 GroundSnapshot.Wheel wheel = wheelRead.wheel();
 // Unit index 0 is treated as the tractor when train units are filtered out.
 if (!plan.train() && wheel.unit() != 0) {
 continue;
 }
 tyre(surface, view, unitOf(snap, wheel.unit()), wheelRead);
 }

 if (plan.parts()) {
 for (GroundSnapshot.Jet jet : snap.jets()) {
 if (!plan.train() && jet.unit() != 0) {
 continue;
 }
 jet(surface, view, unitOf(snap, jet.unit()), jet);
 }
 for (GroundSnapshot.Lamp lamp : snap.lights().lamps()) {
 if (!plan.train() && lamp.unit() != 0) {
 continue;
 }
 lamp(surface, view, unitOf(snap, lamp.unit()), lamp, snap, frame.tick());
 }
 }

 // Track speed arrows appear only for the skid steering preset.
 if (snap.setup().preset() == SteerPreset.SKID) {
 tracks(surface, view, read);
 }
 // The marker sits at the ground origin, the same point geometry uses as the tractor position.
 centreOfMass(surface, view, 0, 0);

 if (plan.labels() && plan.train()) {
 for (GroundSnapshot.Unit unit : snap.units()) {
 if (unit.isTractor()) {
 continue;
 }
 float lx = view.sx(unit.x());
 float ly = view.sy(unit.z());
 float labelW = surface.textWidth(unit.name(), 0.75f) * 0.5f;
 // A label is skipped unless its full text width and half a line height fit in the box.
 if (lx - labelW < box.x || lx + labelW > box.right()
 || !view.holds(lx, ly, Text.lineHeight(0.75f) * 0.5f)) {
 continue;
 }
 surface.textCenterV(unit.name(), lx, ly, 0xFF5F6773, 0.75f);
 }
 }
 } finally {
 surface.unclip();
 }
 return view;
 }

 /** Ground-frame bounds of what is drawn, padded. */
 static double[] extent(GroundSnapshot snap, boolean allUnits) {
 // These defaults only survive when no shape or wheel passes the filter; the first counted point
 // replaces them through the seeded flag.
 double minX = -1.5, maxX = 1.5, minZ = -2.0, maxZ = 2.0;
 boolean seeded = false;
 for (GroundSnapshot.Shape shape : snap.shapes()) {
 GroundSnapshot.Unit unit = unitOf(snap, shape.unit());
 // Empty shapes are ignored, and when allUnits is false so is every non-tractor unit.
 if (shape.isEmpty() || !allUnits && !unit.isTractor()) {
 continue;
 }
 // The four corners of the shape's footprint in the unit frame, turned into ground coordinates
 // below.
 double[][] corners = {
 {shape.originX(), shape.originZ()},
 {shape.originX() + shape.width(), shape.originZ()},
 {shape.originX(), shape.originZ() + shape.length()},
 {shape.originX() + shape.width(), shape.originZ() + shape.length()}
 };
 for (double[] corner : corners) {
 double[] g = DriveMath.place(unit, corner[0], corner[1]);
 if (!seeded) {
 minX = maxX = g[0];
 minZ = maxZ = g[1];
 seeded = true;
 }
 minX = Math.min(minX, g[0]);
 maxX = Math.max(maxX, g[0]);
 minZ = Math.min(minZ, g[1]);
 maxZ = Math.max(maxZ, g[1]);
 }
 }
 for (GroundSnapshot.Wheel wheel : snap.wheels()) {
 GroundSnapshot.Unit unit = unitOf(snap, wheel.unit());
 if (!allUnits && !unit.isTractor()) {
 continue;
 }
 double[] g = DriveMath.place(unit, wheel.x(), wheel.z());
 // A non-finite radius falls back to 0.5 m.
 double r = Float.isFinite(wheel.radius()) ? wheel.radius() : 0.5;
 if (!seeded) {
 minX = maxX = g[0];
 minZ = maxZ = g[1];
 seeded = true;
 }
 // Wheels pad 0.4 m in x and their radius in z, so a wheel at ground (1, 2) with radius 0.5 widens
 // the bounds to at least x 0.6..1.4, z 1.5..2.5.
 minX = Math.min(minX, g[0] - 0.4);
 maxX = Math.max(maxX, g[0] + 0.4);
 minZ = Math.min(minZ, g[1] - r);
 maxZ = Math.max(maxZ, g[1] + r);
 }
 return new double[] {minX, maxX, minZ, maxZ};
 }

 /**
  * Linear lookup by unit index; an unknown index resolves to the TRACTOR unit, so callers never
  * get null.
  */
 static GroundSnapshot.Unit unitOf(GroundSnapshot snap, int index) {
 for (GroundSnapshot.Unit unit : snap.units()) {
 if (unit.index() == index) {
 return unit;
 }
 }
 return GroundSnapshot.Unit.TRACTOR;
 }

 /** One solid: top quads shaded by height, plus the rim silhouette. */
 static void body(PanelSurface surface, View view, GroundSnapshot snap,
 GroundSnapshot.Unit unit) {
 // If several shapes share the unit index, the last one wins.
 GroundSnapshot.Shape shape = null;
 for (GroundSnapshot.Shape candidate : snap.shapes()) {
 if (candidate.unit() == unit.index()) {
 shape = candidate;
 }
 }
 int base = unit.isTractor() ? 0xFF323844 : 0xFF242932;
 // A unit with no usable shape gets a plain footprint over its wheels instead.
 if (shape == null || shape.isEmpty()) {
 footprint(surface, view, snap, unit, base);
 return;
 }

 double cell = shape.cell();
 int[] columns = columnHeights(shape);
 // Starting at 1 avoids a zero divisor when all columns are empty.
 int maxHeight = 1;
 for (int h : columns) {
 maxHeight = Math.max(maxHeight, h);
 }
 int lowHeight = lowestHeight(columns);

 // Shape rows advance along x and columns along z; each row is split into runs of adjacent top
 // cells with equal column height, and each run becomes one quad.
 for (int r = 0; r < shape.topRows(); r++) {
 int c = 0;
 while (c < shape.cols()) {
 if (!shape.topAt(c, r)) {
 c++;
 continue;
 }
 int start = c;
 int h = columns[c];
 while (c < shape.cols() && shape.topAt(c, r) && columns[c] == h) {
 c++;
 }
 // Shade scales with height between the lowest and tallest non-empty columns, e.g. low 2, max 6
 // and h 4 give lift 0.5 and a mix of 0.08 + 0.21 = 0.29 toward the light grey.
 float lift = maxHeight > lowHeight
 ? (float) (h - lowHeight) / (maxHeight - lowHeight) : 0f;
 int fill = Tokens.mix(base, 0xFF5F6773,
 0.08f + 0.42f * lift);
 double x0 = shape.originX() + r * cell;
 // The 0.01 m overlap on each side hides hairline seams between neighbouring quads.
 quad(surface, view, unit, x0 - 0.01,
 shape.originZ() + start * cell - 0.01,
 x0 + cell + 0.01,
 shape.originZ() + c * cell + 0.01, fill);
 }
 }

 int rim = unit.isTractor() ? 0xFF5F6773 : 0xFF323844;
 // Rim lines are 8% of a metre, never thinner than one pixel.
 float line = Math.max(1.0f, view.k() * 0.08f);
 for (int r = 0; r < shape.topRows(); r++) {
 for (int c = 0; c < shape.cols(); c++) {
 if (!shape.topAt(c, r)) {
 continue;
 }
 double x0 = shape.originX() + r * cell;
 double z0 = shape.originZ() + c * cell;
 // An edge is drawn wherever the neighbouring top cell is absent, which traces the outline
 // including holes; lookups reach one cell past each grid edge.
 if (!shape.topAt(c, r - 1)) {
 segment(surface, view, unit, x0, z0, x0, z0 + cell, line, rim);
 }
 if (!shape.topAt(c, r + 1)) {
 segment(surface, view, unit, x0 + cell, z0, x0 + cell, z0 + cell, line, rim);
 }
 if (!shape.topAt(c - 1, r)) {
 segment(surface, view, unit, x0, z0, x0 + cell, z0, line, rim);
 }
 if (!shape.topAt(c + 1, r)) {
 segment(surface, view, unit, x0, z0 + cell, x0 + cell, z0 + cell, line, rim);
 }
 }
 }
 }

 static int[] columnHeights(GroundSnapshot.Shape shape) {
 // A column's height is one more than its highest filled side row, and a column with no filled
 // side cell stays 0.
 int[] heights = new int[shape.cols()];
 for (int c = 0; c < shape.cols(); c++) {
 for (int y = shape.sideRows() - 1; y >= 0; y--) {
 if (shape.sideAt(c, y)) {
 heights[c] = y + 1;
 break;
 }
 }
 }
 return heights;
 }

 static int lowestHeight(int[] columns) {
 // Zero-height columns are ignored, e.g. {0, 3, 5} gives 3; all-zero input gives 0.
 int low = Integer.MAX_VALUE;
 for (int h : columns) {
 if (h > 0) {
 low = Math.min(low, h);
 }
 }
 return low == Integer.MAX_VALUE ? 0 : low;
 }

 /** Body laid over the wheel bases when the hull carries no geometry. */
 static void footprint(PanelSurface surface, View view, GroundSnapshot snap,
 GroundSnapshot.Unit unit, int fill) {
 double minX = Double.POSITIVE_INFINITY;
 double maxX = Double.NEGATIVE_INFINITY;
 double minZ = Double.POSITIVE_INFINITY;
 double maxZ = Double.NEGATIVE_INFINITY;
 for (GroundSnapshot.Wheel wheel : snap.wheels()) {
 if (wheel.unit() != unit.index()) {
 continue;
 }
 minX = Math.min(minX, wheel.x());
 maxX = Math.max(maxX, wheel.x());
 minZ = Math.min(minZ, wheel.z());
 maxZ = Math.max(maxZ, wheel.z());
 }
 // No wheel on this unit leaves minX infinite, so a 2 by 3 m default box is used.
 if (!Double.isFinite(minX)) {
 minX = -1.0;
 maxX = 1.0;
 minZ = -1.5;
 maxZ = 1.5;
 }
 // The body is pulled 0.3 m in from the outer wheel lines in x and stretched 0.8 m past the end
 // axles in z; wheels at x -0.9..0.9 yield a body x of -0.6..0.6.
 quad(surface, view, unit, minX + 0.3, minZ - 0.8, maxX - 0.3, maxZ + 0.8, fill);
 }

 /**
  * Corners are placed in the unit frame and then transformed, so the quad rotates with the unit
  * rather than staying axis-aligned on screen.
  */
 static void quad(PanelSurface surface, View view, GroundSnapshot.Unit unit,
 double ax, double az, double bx, double bz, int argb) {
 double[] a = DriveMath.place(unit, ax, az);
 double[] b = DriveMath.place(unit, bx, az);
 double[] c = DriveMath.place(unit, bx, bz);
 double[] d = DriveMath.place(unit, ax, bz);
 Shapes.quad(surface, view.sx(a[0]), view.sy(a[1]), view.sx(b[0]), view.sy(b[1]),
 view.sx(c[0]), view.sy(c[1]), view.sx(d[0]), view.sy(d[1]),
 argb, argb, argb, argb);
 }

 static void segment(PanelSurface surface, View view, GroundSnapshot.Unit unit,
 double ax, double az, double bx, double bz, float width, int argb) {
 double[] a = DriveMath.place(unit, ax, az);
 double[] b = DriveMath.place(unit, bx, bz);
 Shapes.line(surface, view.sx(a[0]), view.sy(a[1]), view.sx(b[0]), view.sy(b[1]),
 width, argb);
 }

 /** A tyre drawn at its rotated contact patch, coloured by what it does. */
 static void tyre(PanelSurface surface, View view, GroundSnapshot.Unit unit,
 DriveReadout.WheelRead read) {
 GroundSnapshot.Wheel wheel = read.wheel();
 // Radius is floored at 0.25 m and non-finite radii become 0.5 m.
 double radius = Float.isFinite(wheel.radius()) ? Math.max(0.25, wheel.radius()) : 0.5;
 // Half-width of the patch is 60% of the radius but at most 0.32 m; a 0.5 m wheel gets 0.3.
 double patch = Math.min(0.32, radius * 0.6);
 // Rolling direction of the wheel and its perpendicular, in the unit frame.
 double heading = Math.toRadians(wheel.angle());
 // At angle 0 the rolling axis u is (0, 1) along z and the perpendicular p is (1, 0), so the patch
 // is 2·radius long along z and 2·patch wide along x.
 double ux = Math.sin(heading);
 double uz = Math.cos(heading);
 double px = Math.cos(heading);
 double pz = -Math.sin(heading);

 double[][] c = {
 {wheel.x() + ux * radius + px * patch, wheel.z() + uz * radius + pz * patch},
 {wheel.x() + ux * radius - px * patch, wheel.z() + uz * radius - pz * patch},
 {wheel.x() - ux * radius - px * patch, wheel.z() - uz * radius - pz * patch},
 {wheel.x() - ux * radius + px * patch, wheel.z() - uz * radius + pz * patch}
 };
 float[] s = new float[8];
 for (int i = 0; i < 4; i++) {
 double[] g = DriveMath.place(unit, c[i][0], c[i][1]);
 s[i * 2] = view.sx(g[0]);
 s[i * 2 + 1] = view.sy(g[1]);
 }

 int fill = wheel.driven() ? 0xFF1E222B : 0xFF111318;
 // Spinning takes precedence over locking, and both replace the driven or idle shade.
 if (read.spinning()) {
 fill = 0xFFFBBF24;
 } else if (read.locking()) {
 fill = 0xFFFF5A47;
 }
 // Reduced grip shows as fade on the patch itself, not as extra marks.
 if (Float.isFinite(wheel.grip()) && wheel.grip() < 0.999f && read.touching()) {
 // A grip of 0.5 fades the fill to 0.35 + 0.65·0.5 = 0.675; a touching wheel at full grip is not
 // faded.
 fill = Tokens.fade(fill, 0.35f + 0.65f * Math.max(0f, wheel.grip()));
 }

 float stroke = Math.max(1.0f, view.k() * 0.09f);
 // Wheels off the ground get only a dimmed outline and no fill.
 if (read.touching()) {
 Shapes.quad(surface, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7],
 fill, fill, fill, fill);
 }
 int outline = read.touching()
 ? (wheel.driven() ? 0xFF98A0AD : 0xFF5F6773)
 : Tokens.alpha(0xFF5F6773, 0.7f);
 for (int i = 0; i < 4; i++) {
 int j = (i + 1) % 4;
 Shapes.line(surface, s[i * 2], s[i * 2 + 1], s[j * 2], s[j * 2 + 1],
 stroke, outline);
 }
 }

 /** Centre-of-mass marker: a ringed disc with two dark opposite quarters. */
 static void centreOfMass(PanelSurface surface, View view, double x, double z) {
 float cx = view.sx(x);
 float cy = view.sy(z);
 // Marker radius is 0.45 m in pixels clamped to 3..9 px, e.g. 4.5 px at 10 px per metre.
 float r = Math.max(3.0f, Math.min(9.0f, view.k() * 0.45f));
 Shapes.circle(surface, cx, cy, r + 1f, 0xFF0A0B0E);
 Shapes.circle(surface, cx, cy, r, 0xFFECEEF2);
 // The 0.72 factors put the outer corner of each quarter close to the 45° point on the rim, giving
 // the upper-right and lower-left dark quarters on screen.
 Shapes.quad(surface, cx, cy, cx + r, cy, cx + r * 0.72f, cy - r * 0.72f,
 cx, cy - r, 0xFF0A0B0E, 0xFF0A0B0E, 0xFF0A0B0E, 0xFF0A0B0E);
 Shapes.quad(surface, cx, cy, cx - r, cy, cx - r * 0.72f, cy + r * 0.72f,
 cx, cy + r, 0xFF0A0B0E, 0xFF0A0B0E, 0xFF0A0B0E, 0xFF0A0B0E);
 }

 /** Steering rays to the turn centre and the predicted path arc of the tractor. */
 static void geometry(PanelSurface surface, View view, DriveReadout read) {
 // A non-finite turn centre, as when driving straight, draws no geometry at all.
 if (!Double.isFinite(read.centreX)) {
 return;
 }
 float centreSx = view.sx(read.centreX);
 float centreSy = view.sy(read.centreZ);
 int dim = Tokens.alpha(0xFF5F6773, 0.9f);
 // Rays and arc are clipped one pixel inside the box so they do not touch its border.
 Rect clip = view.box().inset(1.0f);

 for (DriveReadout.WheelRead read2 : read.wheels) {
 GroundSnapshot.Wheel wheel = read2.wheel();
 // Rays run only from the tractor's steered wheels to the turn centre.
 if (wheel.unit() != 0 || !wheel.steered()) {
 continue;
 }
 float[] seg = clipSegment(clip, view.sx(wheel.x()), view.sy(wheel.z()),
 centreSx, centreSy);
 if (seg != null) {
 dashed(surface, seg[0], seg[1], seg[2], seg[3], 1.0f, dim, 4);
 }
 }

 // Paths with a radius of 400 m or more are treated as straight and get no arc.
 if (Double.isFinite(read.pathRadius) && read.pathRadius < 400.0) {
 float radiusPx = (float) (read.pathRadius * view.k());
 double here = Math.atan2(view.sy(0) - centreSy, view.sx(0) - centreSx);
 // The half-sweep is 14·k/radiusPx, which equals 14 / pathRadius radians, so the arc covers about
 // 14 m of path on each side of the origin, capped at a quarter turn; a 20 m radius gives 0.7 rad
 // each way.
 double span = Math.min(Math.PI / 2, 14.0 * view.k() / Math.max(1f, radiusPx));
 // The sign follows which side of the tractor the turn centre lies on.
 double sweep = read.centreX > 0 ? span : -span;
 arc(surface, clip, centreSx, centreSy, radiusPx, 1.2f,
 here - sweep, sweep * 2.0, Tokens.alpha(0xFF98A0AD, 0.55f));
 }

 // The centre crosshair is drawn only when it fits in the box with a 5 px margin.
 if (view.holds(centreSx, centreSy, 5.0f)) {
 Shapes.line(surface, centreSx - 4.0f, centreSy, centreSx + 4.0f, centreSy,
 1.0f, 0xFF98A0AD);
 Shapes.line(surface, centreSx, centreSy - 4.0f, centreSx, centreSy + 4.0f,
 1.0f, 0xFF98A0AD);
 }
 }

 /** Liang-Barsky clip of a segment to a rectangle. */
 static float[] clipSegment(Rect rect, float ax, float ay, float bx, float by) {
 // Parameterises the segment as a + t·(b - a) and narrows [t0, t1] against each of the four box
 // edges; returns null when nothing remains.
 float dx = bx - ax;
 float dy = by - ay;
 float t0 = 0.0f;
 float t1 = 1.0f;
 float[] edges = {-dx, dx, -dy, dy};
 float[] bounds = {ax - rect.x, rect.right() - ax,
 ay - rect.y, rect.bottom() - ay};
 for (int i = 0; i < 4; i++) {
 // A zero direction means the segment is parallel to that edge, and it is rejected only if it
 // starts outside it.
 if (edges[i] == 0) {
 if (bounds[i] < 0) {
 return null;
 }
 continue;
 }
 // Against a box from x 0 to 10, a segment from (-5, 5) to (5, 5) gets r = 0.5 on the left edge,
 // so t0 becomes 0.5 and the result is (0, 5) to (5, 5).
 float r = bounds[i] / edges[i];
 if (edges[i] < 0) {
 if (r > t1) {
 return null;
 }
 t0 = Math.max(t0, r);
 } else {
 if (r < t0) {
 return null;
 }
 t1 = Math.min(t1, r);
 }
 }
 return new float[] {ax + t0 * dx, ay + t0 * dy, ax + t1 * dx, ay + t1 * dy};
 }

 static void line(PanelSurface surface, Rect clip, float ax, float ay,
 float bx, float by, float width, int argb) {
 // Insetting by half the stroke width keeps the whole thick line, not just its centre, inside the
 // clip.
 float[] s = clipSegment(clip.inset(width * 0.5f), ax, ay, bx, by);
 if (s != null) {
 Shapes.line(surface, s[0], s[1], s[2], s[3], width, argb);
 }
 }

 /** An arc drawn as chords, each clipped to the box. */
 static void arc(PanelSurface surface, Rect clip, float cx, float cy,
 float radius, float width, double start, double sweep, int argb) {
 // Chords are about 3 px long, with at least 8 and at most 160; a 1.4 rad sweep at 200 px radius
 // gives 93 chords.
 int steps = (int) Math.max(8, Math.min(160, Math.abs(sweep) * radius / 3.0));
 float px = cx + (float) Math.cos(start) * radius;
 float py = cy + (float) Math.sin(start) * radius;
 for (int i = 1; i <= steps; i++) {
 double angle = start + sweep * i / steps;
 float x = cx + (float) Math.cos(angle) * radius;
 float y = cy + (float) Math.sin(angle) * radius;
 line(surface, clip, px, py, x, y, width, argb);
 px = x;
 py = y;
 }
 }

 /**
  * Draws dashes of length dash separated by equal gaps, measured in pixels along the segment.
  */
 static void dashed(PanelSurface surface, float ax, float ay, float bx, float by,
 float width, int argb, float dash) {
 float dx = bx - ax;
 float dy = by - ay;
 float length = (float) Math.sqrt(dx * dx + dy * dy);
 // Segments shorter than a pixel are skipped, which also avoids dividing by a zero length below.
 if (length < 1) {
 return;
 }
 // With length 20 and dash 4, dashes is 2 and the loop draws t ranges 0–0.2, 0.4–0.6 and 0.8–1.0;
 // the 200 cap bounds work on long rays.
 int dashes = (int) Math.min(200, length / (dash * 2f));
 for (int i = 0; i <= dashes; i++) {
 float t0 = i * dash * 2f / length;
 float t1 = Math.min(1f, (i * dash * 2f + dash) / length);
 // Guards a start that lands at or past the far end after rounding.
 if (t0 >= 1f) {
 break;
 }
 Shapes.line(surface, ax + dx * t0, ay + dy * t0,
 ax + dx * t1, ay + dy * t1, width, argb);
 }
 }

 /** A tie drawn by its style; a line bows when its reading is negative. */
 static void tie(PanelSurface surface, View view, GroundSnapshot.Tie tie) {
 // Tie ends are already ground coordinates, so they go straight through the View without
 // DriveMath.place.
 float ax = view.sx(tie.ax());
 float ay = view.sy(tie.az());
 float bx = view.sx(tie.bx());
 float by = view.sy(tie.bz());
 float width = Math.max(1.0f, view.k() * 0.1f);

 switch (tie.kind().style()) {
 case LINE -> {
 // Readings at or above -0.1, and non-finite readings, draw a straight line.
 if (Float.isFinite(tie.reading()) && tie.reading() < -0.1f) {
 float mx = (ax + bx) * 0.5f;
 float my = (ay + by) * 0.5f;
 float px = -(by - ay);
 float pz = bx - ax;
 float norm = (float) Math.max(0.001, Math.sqrt(px * px + pz * pz));
 // The bow height grows with how negative the reading is, capped at 35% of the tie's screen
 // length; the control point sits on the perpendicular through the midpoint.
 float arch = (float) Math.min(0.35 * Math.hypot(bx - ax, by - ay),
 -tie.reading() * view.k() * 0.8);
 float cx = mx + px / norm * arch;
 float cy = my + pz / norm * arch;
 float lx = ax;
 float ly = ay;
 for (int i = 1; i <= 10; i++) {
 float t = i / 10.0f;
 // Quadratic Bézier from a to b through control point (cx, cy), sampled in 10 clipped pieces.
 float x = (1 - t) * (1 - t) * ax + 2 * (1 - t) * t * cx + t * t * bx;
 float y = (1 - t) * (1 - t) * ay + 2 * (1 - t) * t * cy + t * t * by;
 line(surface, view.box(), lx, ly, x, y, width, 0xFF98A0AD);
 lx = x;
 ly = y;
 }
 } else {
 line(surface, view.box(), ax, ay, bx, by, width, 0xFF98A0AD);
 }
 }
 case ZIGZAG -> {
 float dx = bx - ax;
 float dy = by - ay;
 float length = (float) Math.max(0.001, Math.sqrt(dx * dx + dy * dy));
 float nx = -dy / length;
 float ny = dx / length;
 float amp = Math.max(2.0f, view.k() * 0.25f);
 float lx = ax;
 float ly = ay;
 int teeth = 16;
 for (int i = 1; i <= teeth; i++) {
 float t = i / (float) teeth;
 // Teeth alternate ±amp across the tie and the last point returns exactly to b.
 float off = i == teeth ? 0 : (i % 2 == 0 ? -amp : amp);
 float x = ax + dx * t + nx * off;
 float y = ay + dy * t + ny * off;
 line(surface, view.box(), lx, ly, x, y, width, 0xFF98A0AD);
 lx = x;
 ly = y;
 }
 }
 // Bars are drawn 2.2 times wider and in the light tone.
 case BAR -> line(surface, view.box(), ax, ay, bx, by, width * 2.2f,
 0xFFECEEF2);
 default -> {
 }
 }
 }

 /** A thruster marker, with an arrow along its thrust while lit. */
 static void jet(PanelSurface surface, View view, GroundSnapshot.Unit unit,
 GroundSnapshot.Jet jet) {
 double[] position = DriveMath.place(unit, jet.x(), jet.z());
 float sx = view.sx(position[0]);
 float sy = view.sy(position[1]);
 float box = Math.max(2.0f, view.k() * 0.35f);
 // A jet whose marker would be cut by the box edge is not drawn at all, arrow included.
 if (!view.holds(sx, sy, box)) {
 return;
 }
 int none = 0xFF5F6773;
 Shapes.rect(surface, sx - box, sy - box, box * 2.0f, box * 2.0f, none);
 // Horizontal length of the thrust axis; below 0.3 the axis is mostly vertical and no arrow is
 // drawn.
 double spread = Math.hypot(jet.axis().x(), jet.axis().z());
 if (!jet.lit() || spread < 0.3) {
 return;
 }
 // Force over ceiling when both are usable, otherwise the absolute command, in both cases capped
 // at 1.
 double pull = Float.isFinite(jet.force())
 && Float.isFinite(jet.ceiling()) && jet.ceiling() > 0f
 ? Math.min(1.0, jet.force() / jet.ceiling())
 : Math.min(1.0, Math.abs(jet.command()));
 double yaw = Math.toRadians(Float.isFinite(unit.yaw()) ? unit.yaw() : 0);
 double fx = jet.axis().x() / spread;
 double fz = jet.axis().z() / spread;
 // Rotates the normalised horizontal axis by the unit's yaw into ground x and z; a non-finite yaw
 // counts as 0.
 double dx = fx * Math.cos(yaw) + fz * Math.sin(yaw);
 double dy = -fx * Math.sin(yaw) + fz * Math.cos(yaw);
 // Arrow length runs from 0.8 m at zero pull to 3.2 m at full pull.
 float len = (float) (view.k() * (0.8 + 2.4 * pull));
 float tx = sx + (float) dx * len;
 // Subtracted because screen y grows downward while ground z is drawn upward.
 float ty = sy - (float) dy * len;

 int selected = Tokens.SERIES[5];
 line(surface, view.box(), sx, sy, tx, ty, Math.max(1.5f, view.k() * 0.14f), selected);
 float head = Math.max(3.0f, view.k() * 0.4f);
 if (!view.holds(tx, ty, head)) {
 return;
 }
 // The head's tip lies one head length beyond the shaft end, with its base corners 0.6 head
 // lengths to either side.
 float px = (float) dx * head;
 float pz = -(float) dy * head;
 surface.tri(tx + px, ty + pz, selected,
 tx - pz * 0.6f, ty + px * 0.6f, selected,
 tx + pz * 0.6f, ty - px * 0.6f, selected);
 }

 /** A lamp coloured by its setting; indicator-linked lamps blink with the indicators. */
 static void lamp(PanelSurface surface, View view, GroundSnapshot.Unit unit,
 GroundSnapshot.Lamp lamp, GroundSnapshot snap, long tick) {
 double[] p = DriveMath.place(unit, lamp.x(), lamp.z());
 float sx = view.sx(p[0]);
 float sy = view.sy(p[1]);
 // Colour codes 1, 2 and 3 get their own hues, and any other code is grey.
 int hue = switch (lamp.colour()) {
 case 1 -> 0xFFFFF4E2;
 case 2 -> 0xFFFF2A1C;
 case 3 -> 0xFFFF9C1E;
 default -> 0xFF5F6773;
 };
 // Lamps linked to LEFT or RIGHT follow the indicator blink for this tick; all others are lit
 // whenever strength is positive.
 boolean lit = lamp.source() == LinkSource.LEFT ? DriveMath.indicator(snap, true, tick)
 : lamp.source() == LinkSource.RIGHT ? DriveMath.indicator(snap, false, tick)
 : lamp.strength() > 0;
 float radius = Math.max(1.5f, view.k() * 0.2f);
 if (!view.holds(sx, sy, radius)) {
 return;
 }
 if (lit) {
 // Colour 2 at strength below 15 is drawn dimmer, e.g. halo alpha 0.099 instead of 0.18 and core
 // alpha 0.82 instead of 1.0.
 float veil = lamp.colour() == 2 && lamp.strength() < 15 ? 0.55f : 1.0f;
 float halo = radius * 1.9f;
 if (view.holds(sx, sy, halo)) {
 Shapes.circle(surface, sx, sy, halo, Tokens.alpha(hue, 0.18f * veil));
 }
 Shapes.circle(surface, sx, sy, radius, Tokens.alpha(hue, 0.6f + 0.4f * veil));
 } else {
 // An unlit lamp shows 28% of its hue over near-black.
 Shapes.circle(surface, sx, sy, radius,
 Tokens.mix(0xFF0A0B0E, hue, 0.28f));
 }
 }

 static void tracks(PanelSurface surface, View view, DriveReadout read) {
 if (!Double.isFinite(read.leftSpeed) || !Double.isFinite(read.trackWidth)) {
 return;
 }
 // Arrows sit 0.9 m outside each track, at ground x ±half around the origin.
 double half = read.trackWidth * 0.5 + 0.9;
 arrow(surface, view, -half, read.leftSpeed, Tokens.SERIES[0]);
 arrow(surface, view, half, read.rightSpeed, Tokens.SERIES[1]);
 }

 /** A track speed arrow: length and direction follow the speed, length capped. */
 static void arrow(PanelSurface surface, View view, double x, double speed, int colour) {
 // Speeds below 0.05 in magnitude draw nothing.
 if (Math.abs(speed) < 0.05) {
 return;
 }
 // Length is 0.8 m plus 0.6 m per unit of speed, capped at 6 m and signed by direction; a speed of
 // 5 gives 3.8 m, a speed of -5 gives -3.8 m.
 double reach = Math.min(6.0, 0.6 * Math.abs(speed) + 0.8) * Math.signum(speed);
 float sx = view.sx(x);
 float sy0 = view.sy(-reach * 0.5);
 float sy1 = view.sy(reach * 0.5);
 float width = Math.max(1.5f, view.k() * 0.15f);
 line(surface, view.box(), sx, sy0, sx, sy1, width, colour);
 // The signed head length flips the triangle so it points the way the track moves.
 float head = Math.max(3.0f, view.k() * 0.45f) * (float) Math.signum(speed);
 if (view.holds(sx, sy1 - head * 0.5f, Math.abs(head))) {
 surface.tri(sx, sy1 - head, colour,
 sx - Math.abs(head) * 0.7f, sy1, colour,
 sx + Math.abs(head) * 0.7f, sy1, colour);
 }
 }

 /** Speed in whole km/h, without sign. */
 public static String speedText(DriveReadout read) {
 // Rounds the magnitude, so -12.6 km/h reads "13".
 return Long.toString(Math.round(Math.abs(read.speedKmh)));
 }

 /**
 * Draws text as a 5x7 dot matrix. Dots whose colour has zero alpha are
 * skipped.
 */
 public static void led(PanelSurface surface, String text, float x, float y,
 float height, int lit, int dark) {
 // Each font pixel is one seventh of the height, and dots fill 78% of it so neighbouring dots stay
 // apart.
 float px = height / 7f;
 float dot = px * 0.78f;
 float advance = 5f * px;
 float gap = px;
 for (int i = 0; i < text.length(); i++) {
 char glyph = text.charAt(i);
 float gx = x + i * (advance + gap);
 for (int row = 0; row < 7; row++) {
 for (int col = 0; col < 5; col++) {
 int color = LedFont.lit(glyph, col, row) ? lit : dark;
 // Skipping transparent colours lets callers pass 0 as dark to draw only the lit dots.
 if ((color >>> 24) == 0) {
 continue;
 }
 Shapes.rect(surface, gx + col * px, y + row * px, dot, dot, color);
 }
 }
 }
 }

 public static float ledWidth(String text, float height) {
 if (text.isEmpty()) {
 return 0f;
 }
 float px = height / 7f;
 // n glyphs of 5 pixels plus n-1 one-pixel gaps; "88" at height 14 is 2·10 + 2 = 22.
 return text.length() * 5f * px + (text.length() - 1) * px;
 }

 static int hud(int rgb) {
 // Keeps the RGB of a theme colour and forces full alpha.
 return 0xFF000000 | (rgb & 0xFFFFFF);
 }

 /** Right-aligned speed readout; the returned height aligns other controls. */
 public static float speed(PanelSurface surface, Rect box, DriveReadout read,
 Look look, boolean faulted) {
 return speed(surface, box, read, look, faulted, fieldDigits(read));
 }

 /** Draws speed on a caller-decided field width so controls can align. */
 public static float speed(PanelSurface surface, Rect box, DriveReadout read,
 Look look, boolean faulted, int digits) {
 // Field width is clamped to 1..3 digits; faulted mode shows every position as 8.
 String fieldAll = "000".substring(0, Math.max(1, Math.min(3, digits)));
 String text = faulted ? fieldAll.replace('0', '8') : speedText(read);

 if (look == Look.RACING) {
 // Short text is left-padded with zeros, so "7" in a three-digit field becomes "007"; text longer
 // than the field is used as is.
 String field = text.length() < fieldAll.length()
 ? fieldAll.substring(text.length()) + text : text;
 // The largest LED height that fits both the box height and the width of the whole field.
 float size = Math.min(box.h, box.w / Math.max(1f, ledWidth(field, 1f)));
 float x = box.right() - ledWidth(field, size);
 int alight = hud(THEME.primary);
 int block = Tokens.alpha(hud(THEME.primary), 0.08f);
 int zeros = field.length() - text.length();
 // Padding zeros are drawn only in the faint block colour, leaving dim placeholders before the
 // real digits.
 led(surface, field.substring(0, zeros), x, box.y, size, block, block);
 led(surface, text,
 x + (zeros == 0 ? 0f : ledWidth(field.substring(0, zeros), size) + size / 7f),
 box.y, size, alight, block);
 // In the LED look the returned height is the glyph height, while vector text returns its line
 // height.
 return size;
 }

 // Vector text at the largest scale that holds the box.
 float size = fit(surface, text, box.w, box.h, 12f);
 surface.textRight(text, box.right(), box.y, 0xFFECEEF2, size);
 return Text.lineHeight(size);
 }

 /** Where a scaled km/h label sits relative to the digits. */
 public record SpeedLayout(Rect digits, float unitX, float unitY, float unitScale) {
 }

 /** Speed digits with a km/h label beside or below, whichever gives larger digits. */
 public static SpeedLayout speedWithUnit(PanelSurface surface, Rect box,
 DriveReadout read, Look look, boolean faulted) {
 // The field is at least as wide as the current reading unless faulted, so a speed beyond the
 // rounding threshold still fits.
 int fieldWidth = Math.max(fieldDigits(read),
 faulted ? 0 : speedText(read).length());
 // Layout is measured on 8s so the width does not jitter as digits change.
 String field = "888".substring(0, Math.min(3, fieldWidth));
 float gap = Math.max(2f, box.h * 0.05f);

 // `digits` with km/h to the right, and `stacked` with the label
 // below the digits.
 float digits = digitsHeight(surface, field, box.w, box.h, look);
 // Label size depends on digit height, which depends on the width left after the label; three
 // passes let the two settle.
 for (int pass = 0; pass < 3; pass++) {
 float unit = unitScale(digits);
 digits = digitsHeight(surface, field, box.w
 - surface.textWidth("km/h", unit) - gap, box.h, look);
 }
 float stackedUnit = 0.75f;
 float stacked = digitsHeight(surface, field, box.w,
 box.h - Text.lineHeight(stackedUnit) - gap, look);
 for (int pass = 0; pass < 3; pass++) {
 // Stacked labels use 24% of the digit height as their scale, clamped to 0.75..1.5.
 stackedUnit = Math.max(0.75f,
 Math.min(1.5f, stacked / 7f * 0.24f));
 stacked = digitsHeight(surface, field, box.w,
 box.h - Text.lineHeight(stackedUnit) - gap, look);
 }

 // The arrangement that yields taller digits wins, with ties going to beside.
 boolean beside = digits >= stacked;
 float digitHeight = beside ? digits : stacked;
 float unitScale = beside ? unitScale(digitHeight) : stackedUnit;
 float digitWidth = look == Look.RACING
 ? ledWidth(field, digitHeight)
 : surface.textWidth(field, digitHeight / 7f);
 float unitWidth = surface.textWidth("km/h", unitScale);
 float stackWidth = beside ? digitWidth + gap + unitWidth : Math.max(digitWidth, unitWidth);
 // Vector text slots carry descent below the cap.
 float digitSlot = look == Look.RACING ? digitHeight : digitHeight * 9f / 7f;
 float cluster = beside ? digitSlot : digitHeight + gap + Text.lineHeight(unitScale);
 // Centre the stack in the box.
 float left = box.x + Math.max(0f, (box.w - stackWidth) * 0.5f);
 float top = box.y + Math.max(0f, (box.h - cluster) * 0.5f);
 // When stacked, the digits are right-aligned above the label.
 Rect digitArea = new Rect(beside ? left : left + stackWidth - digitWidth,
 top, digitWidth, digitHeight);
 if (look == Look.RACING) {
 speed(surface, digitArea, read, look, faulted, fieldWidth);
 } else {
 surface.textRight(faulted ? field : speedText(read),
 digitArea.right(), digitArea.y, 0xFFECEEF2, digitHeight / 7f);
 }
 float labelX = beside ? digitArea.right() + gap : digitArea.right() - unitWidth;
 // Beside, the label's seven-unit cap height ends at the digits' bottom edge; stacked, it starts
 // one gap below them.
 float labelY = beside ? digitArea.bottom() - unitScale * 7f : digitArea.bottom() + gap;
 surface.text("km/h", labelX, labelY,
 look == Look.RACING ? hud(THEME.text) : 0xFF98A0AD, unitScale);
 return new SpeedLayout(digitArea, labelX, labelY, unitScale);
 }

 /** Two digits, or three once speed, cruise or recorded top speed rounds to 100 km/h. */
 static int fieldDigits(DriveReadout read) {
 double kmh = Math.abs(read.speedKmh);
 // Known cruise speed and finite recorded top speed are multiplied by 3.6 and compared with the
 // current km/h reading.
 if (read.model.known()) {
 kmh = Math.max(kmh, read.model.cruise() * 3.6);
 }
 double observed = read.snapshot.odometer().topSpeed();
 if (Double.isFinite(observed)) {
 kmh = Math.max(kmh, observed * 3.6);
 }
 // 99.5 is where rounding produces 100, the first three-digit value.
 return kmh >= 99.5 ? 3 : 2;
 }

 /** Label scale at 30% of digit height, clamped. */
 static float unitScale(float digitHeight) {
 // A 35 px digit gives 1.5, a 14 px digit gives 0.6 which is raised to 0.75.
 return Math.max(0.75f, Math.min(1.5f, digitHeight / 7f * 0.3f));
 }

 /** Largest digit height the field fits at, measured at glyph height. */
 static float digitsHeight(PanelSurface surface, String field, float w, float h,
 Look look) {
 // A box of a pixel or less in either dimension yields height 1.
 if (w <= 1f || h <= 1f) {
 return 1f;
 }
 // Vector text needs nine units of line height per seven of digit.
 return look == Look.RACING
 ? Math.min(h, w / Math.max(1f, ledWidth(field, 1f)))
 : Math.min(12f, Math.min(w / Math.max(1f, surface.textWidth(field, 1f)),
 h / 9f)) * 7f;
 }

 /** Engaged gear; B, H and P get a warning border. */
 public static void gear(PanelSurface surface, Rect box, char gear, Look look,
 boolean faulted) {
 char letter = faulted ? '8' : gear;
 if (look == Look.RACING) {
 // In the LED look R and B use the theme's bad colour and every other letter uses primary.
 int id = hud(letter == 'R' || letter == 'B' ? THEME.bad : THEME.primary);
 Shapes.roundedRectOutline(surface, box, 2f,
 Math.max(1f, box.h * 0.04f), hud(THEME.stripe));
 // The 7/5 factor converts the glyph's five-dot width into a height, so the letter fills at most
 // 72% of the box either way.
 float size = Math.min(box.h * 0.72f, box.w * 0.72f * 7f / 5f);
 float w = ledWidth(String.valueOf(letter), size);
 led(surface, String.valueOf(letter), box.centerX() - w * 0.5f,
 box.centerY() - size * 0.5f, size, id, 0);
 return;
 }
 int border = letter == 'B' ? 0xFFFF5A47
 : letter == 'H' || letter == 'P' ? 0xFFFBBF24 : 0xFF323844;
 Shapes.roundedRect(surface, box, 4f, 0xFF171A21);
 Shapes.roundedRectOutline(surface, box, 4f,
 Math.max(1f, box.h * 0.035f), border);
 String text = String.valueOf(letter);
 float size = fit(surface, text, box.w * 0.8f, box.h * 0.8f, 8f);
 // The 6% downward nudge recentres the glyph visually inside the box.
 surface.textCenterV(text, box.centerX(), box.centerY()
 + Text.lineHeight(size) * 0.06f, 0xFFECEEF2, size);
 }

 /**
  * One indicator lamp: its legend, whether it is on, and its vector-look colour.
  */
 record Telltale(String legend, boolean lit, int color) {
 }

 /** Telltales in slot order; all lit when `faulted` is set. */
 static List<Telltale> telltales(GroundFrame frame, boolean faulted) {
 GroundSnapshot snap = frame.snapshot();
 GroundSnapshot.Drive drive = snap.drive();
 boolean live = drive.driving();
 boolean left = faulted || DriveMath.indicator(snap, true, frame.tick());
 boolean right = faulted || DriveMath.indicator(snap, false, frame.tick());
 // Order here fixes left-to-right slot order; BRK stays dark while holding or parked, and BEAM is
 // shown only while driving.
 return List.of(
 new Telltale("<", left, 0xFFFF9C1E),
 new Telltale("BRK", faulted || drive.braking() && !drive.holding() && !drive.parked(), 0xFFFF5A47),
 new Telltale("BST", faulted || drive.boosting(), 0xFFFF5C90),
 new Telltale("HLD", faulted || drive.holding(), 0xFFFBBF24),
 new Telltale("PRK", faulted || drive.parked(), 0xFFFBBF24),
 new Telltale("BEAM", faulted || live && snap.lights().beam(), 0xFF4C8DFF),
 new Telltale(">", right, 0xFFFF9C1E));
 }

 /**
 * Telltales in fixed left-to-right slots spread across the box. Chevrons
 * are drawn as triangles.
 */
 public static void telltaleRow(PanelSurface surface, Rect box, GroundFrame frame,
 Look look, boolean faulted) {
 // Copied into a mutable list so crowded entries can be removed.
 List<Telltale> all = new ArrayList<>(telltales(frame, faulted));
 // Legend scale is about 72% of a 9-unit line in the box height, clamped to 0.5..2.
 float size = Math.max(0.5f, Math.min(2f, box.h / 9f * 0.72f));
 float gap = Math.max(2f, box.h * 0.25f);
 float total = slotsWidth(surface, all, box.h, size, gap);
 // When crowded, drop BEAM, then BST, then HLD until the row fits.
 for (String dropped : new String[] {"BEAM", "BST", "HLD"}) {
 if (total <= box.w) {
 break;
 }
 all.removeIf(light -> light.legend().equals(dropped));
 total = slotsWidth(surface, all, box.h, size, gap);
 }
 // If even the reduced row does not fit, nothing is drawn.
 if (total > box.w) {
 return;
 }
 // Spare width is shared between slots so the row spans the box; a 300 px box with a 240 px row of
 // seven slots and gap 10 gives filler 10 + 60/6 = 20.
 float filler = all.size() > 1 ? gap + (box.w - total) / (all.size() - 1) : gap;

 float slotX = box.x;
 for (Telltale light : all) {
 boolean chevron = light.legend().equals("<") || light.legend().equals(">");
 float w = slotWidth(surface, light, box.h, size);
 Rect slot = new Rect(slotX, box.y, w, box.h);
 slotX += w + filler;

 if (look == Look.RACING) {
 // BRK uses bad, BST and BEAM use cool, others warn; unlit slots keep an outline at 18% of the
 // text colour.
 int id = light.lit()
 ? hud(light.legend().equals("BRK") ? THEME.bad
 : light.legend().equals("BST") ? THEME.cool
 : light.legend().equals("BEAM") ? THEME.cool : THEME.warn)
 : Tokens.alpha(hud(THEME.text), 0.18f);
 if (light.lit()) {
 Shapes.roundedRect(surface, slot, 1.5f, Tokens.alpha(id, 0.22f));
 }
 Shapes.roundedRectOutline(surface, slot, 1.5f, 1f, id);
 if (chevron) {
 chevron(surface, slot, light.legend().equals("<"), id);
 } else {
 surface.textCenterV(light.legend(), slot.centerX(), slot.centerY(),
 id, size);
 }
 } else if (chevron) {
 chevron(surface, slot, light.legend().equals("<"),
 light.lit() ? light.color() : Tokens.alpha(0xFF5F6773, 0.28f));
 } else if (light.lit()) {
 Shapes.roundedRect(surface, slot, 4f, Tokens.alpha(light.color(), 0.18f));
 surface.textCenterV(light.legend(), slot.centerX(), slot.centerY(),
 light.color(), size);
 }
 }
 }

 static float slotWidth(PanelSurface surface, Telltale light, float h, float size) {
 boolean chevron = light.legend().equals("<") || light.legend().equals(">");
 // Chevron slots are slightly wider than tall; text slots add half the height as padding.
 return chevron ? h * 1.1f : surface.textWidth(light.legend(), size) + h * 0.5f;
 }

 static float slotsWidth(PanelSurface surface, List<Telltale> all, float h,
 float size, float gap) {
 float total = 0f;
 for (Telltale light : all) {
 total += slotWidth(surface, light, h, size);
 }
 return total + gap * Math.max(0, all.size() - 1);
 }

 /** A triangular turn chevron pointing left or right. */
 static void chevron(PanelSurface surface, Rect box, boolean left, int argb) {
 float cx = box.centerX();
 float cy = box.centerY();
 // The tip lies 34% of the slot width from the centre and the base 0.6 of that on the other side.
 float w = box.w * 0.34f;
 float h = box.h * 0.34f;
 if (left) {
 surface.tri(cx - w, cy, argb, cx + w * 0.6f, cy - h, argb,
 cx + w * 0.6f, cy + h, argb);
 } else {
 surface.tri(cx + w, cy, argb, cx - w * 0.6f, cy + h, argb,
 cx - w * 0.6f, cy - h, argb);
 }
 }

 /** A bar gauge: bipolar fills from the centre, otherwise from the left. */
 public static void pedal(PanelSurface surface, Rect box, double value,
 boolean bipolar, int fill) {
 Shapes.roundedRect(surface, box, box.h * 0.5f, 0xFF171A21);
 // A non-finite value leaves only the empty track.
 if (!Double.isFinite(value)) {
 return;
 }
 double v = DriveMath.clamp(value, -1.0, 1.0);
 if (bipolar) {
 float centre = box.centerX();
 // Bipolar fills grow from the centre toward the sign of the value; reaches of half a pixel or
 // less are not drawn.
 float reach = (float) (box.w * 0.5 * Math.abs(v));
 if (reach > 0.5f) {
 float x = v >= 0 ? centre : centre - reach;
 Shapes.roundedRect(surface, new Rect(x, box.y, reach, box.h),
 box.h * 0.5f, fill);
 }
 // The centre tick extends one pixel beyond the bar at top and bottom.
 Shapes.rect(surface, centre - 0.5f, box.y - 1.0f, 1.0f, box.h + 2.0f,
 0xFF5F6773);
 } else {
 // Unipolar gauges ignore negative values.
 float reach = (float) (box.w * Math.max(0.0, v));
 if (reach > 0.5f) {
 Shapes.roundedRect(surface, new Rect(box.x, box.y, reach, box.h),
 box.h * 0.5f, fill);
 }
 }
 }

 /** Fifteen shift-light segments, coloured by role. */
 public static void shiftBar(PanelSurface surface, Rect box, GroundFrame frame,
 double now, boolean faulted) {
 DriveReadout read = frame.readout();
 // Lock outranks spin when both are reported.
 LedBar.Warning warning = read.locking ? LedBar.Warning.LOCK
 : read.spinning ? LedBar.Warning.SPIN : LedBar.Warning.NONE;
 // Faulted mode shows the bar at full throttle with no warning.
 LedBar.Frame state = faulted
 ? LedBar.live(1.0, LedBar.Warning.NONE, now)
 : LedBar.live(frame.snapshot().drive().throttle(), warning, now);
 float gap = Math.max(1f, box.w * 0.012f);
 // Fifteen segments share the width with fourteen gaps; a 300 px box has gaps of 3.6 px and
 // segments about 16.6 px wide.
 float w = (box.w - gap * 14f) / 15f;
 for (int i = 0; i < 15; i++) {
 int role = state.role()[i];
 float level = state.level()[i];
 int colour = switch (role) {
 case 1 -> THEME.shiftLow;
 case 2 -> THEME.shiftMid;
 case 3 -> THEME.shiftHigh;
 case 4 -> THEME.bad;
 case 5 -> THEME.cool;
 default -> THEME.text;
 };
 // Role 0 is an unlit segment at 10% text alpha, and other roles scale alpha from 25% to 100% with
 // the segment's level.
 int fill = role == 0
 ? Tokens.alpha(hud(THEME.text), 0.10f)
 : Tokens.alpha(hud(colour), 0.25f + 0.75f * level);
 Shapes.roundedRect(surface, new Rect(box.x + i * (w + gap), box.y, w, box.h),
 Math.min(w, box.h) * 0.3f, fill);
 }
 }

 /** Friction circle: current lateral and longitudinal g, with the recorded peak ring. */
 public static void frictionCircle(PanelSurface surface, float cx, float cy,
 float radius, GroundFrame frame) {
 DriveReadout read = frame.readout();
 Shapes.circle(surface, cx, cy, radius, 0xFF111318);
 // Outer and half-radius rings with cross hairs form the grid.
 Shapes.arc(surface, cx, cy, radius, 1, 0, (float) (Math.PI * 2), 0xFF323844);
 Shapes.arc(surface, cx, cy, radius * 0.5f, 1, 0, (float) (Math.PI * 2), 0xFF242932);
 Shapes.line(surface, cx - radius, cy, cx + radius, cy, 1, 0xFF242932);
 Shapes.line(surface, cx, cy - radius, cx, cy + radius, 1, 0xFF242932);

 double peak = frame.snapshot().log().peak();
 // The recorded peak ring appears only above 0.02 and never outside the outer ring.
 if (Double.isFinite(peak) && peak > 0.02) {
 Shapes.arc(surface, cx, cy, (float) Math.min(1.0, peak) * radius,
 1, 0, (float) (Math.PI * 2), Tokens.alpha(Tokens.SERIES[0], 0.6f));
 }

 // The dot is clamped to ±1.2 radii, so it can sit slightly past the outer ring; positive
 // longitudinal g plots upward.
 float px = cx + (float) (DriveMath.clamp(read.latG, -1.2, 1.2) * radius);
 float py = cy + (float) (-DriveMath.clamp(read.lonG, -1.2, 1.2) * radius);
 Shapes.circle(surface, px, py, Math.max(2f, radius * 0.09f), Tokens.SERIES[0]);
 }

 /** Boot after helm contact: dark -> check -> welcome -> live HUD. */
 public enum Boot {
 DARK, CHECK, WELCOME, LIVE;

 public static Boot at(GroundFrame frame) {
 // Stages run on sinceHelm: below 0.26 dark, below 0.70 check, then welcome until 2.2.
 double since = frame.sinceHelm();
 // Not still at the helm, an unknown time, or 2.2 or more all go straight to LIVE.
 if (!frame.snapshot().drive().helmStill()
 || !Double.isFinite(since) || since >= 2.2) {
 return LIVE;
 }
 if (since < 0.26) {
 return DARK;
 }
 if (since < 0.70) {
 return CHECK;
 }
 return WELCOME;
 }
 }

 /** Largest text scale, up to the preferred one, at which the text fits the box. */
 public static float fit(PanelSurface surface, String text, float w, float h,
 float preferred) {
 // Width at scale 1 is floored at 1 so empty text does not divide by zero; the result is never
 // below 0.1.
 float width = Math.max(1f, surface.textWidth(text, 1f));
 return Math.max(0.1f, Math.min(preferred,
 Math.min(w / width, h / Text.lineHeight(1f))));
 }

 /** First candidate that fits the width at the given scale, or null if none does. */
 public static String fitting(PanelSurface surface, float maxWidth, float scale,
 String... candidates) {
 // Candidates are tried in the given order, so callers list them from longest to shortest.
 for (String candidate : candidates) {
 if (surface.textWidth(candidate, scale) <= maxWidth) {
 return candidate;
 }
 }
 return null;
 }

 /** Colour for an alert level. */
 public static int alertColor(GroundAlerts.Level level) {
 // CRITICAL is red, CAUTION amber, and any other level grey.
 return level == GroundAlerts.Level.CRITICAL ? 0xFFFF5A47
 : level == GroundAlerts.Level.CAUTION ? 0xFFFBBF24 : 0xFF98A0AD;
 }

 /** Fixed-decimal value, or "--" when not finite. */
 static String num(double value, int digits) {
 if (!Double.isFinite(value)) {
 return "--";
 }
 // Locale.ROOT keeps the decimal point a dot whatever the user's locale; num(3.14159, 2) gives
 // "3.14".
 return String.format(Locale.ROOT, "%." + digits + "f", value);
 }

 /** Signed fixed-decimal value, or "--" when not finite. */
 static String signed(double value, int digits) {
 if (!Double.isFinite(value)) {
 return "--";
 }
 // The plus flag always shows a sign, so signed(2.5, 1) gives "+2.5".
 return String.format(Locale.ROOT, "%+." + digits + "f", value);
 }
}
