/*
 * Turns rectangles, rounded rectangles, circles, arcs, lines and area fills into triangles emitted
 * through PanelSurface.tri, and every public shape ends in quad or a direct tri call. Closed
 * filled shapes build a vertex outline with roundedOutline or a circle tessellation, and
 * fillPolygon fans triangles from the vertex average, then adds an outward band whose outer
 * vertices take a faded color. Strokes use ring for closed bands and strip for open ones instead.
 * No state is kept between calls, so each call emits its geometry at once, after whatever was
 * emitted before it. Fully transparent colors and empty or non-positive sizes return before
 * anything is emitted.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Vector shapes emitted immediate-mode onto a {@link PanelSurface} as triangles.
 *
 * <p>Anti-aliasing is done with a feathered edge: an opaque body fades to a faded color over
 * one {@link PanelSurface#feather() feather} width.
 *
 * <p><b>Units:</b> all coordinates and radii are GUI pixels. Circle/arc vertex counts scale
 * with radius.
 */
@OnlyIn(Dist.CLIENT)
public final class Shapes {
   private Shapes() {}

   /** Solid rectangle. */
   public static void rect(PanelSurface surface, Rect r, int argb) {
      rect(surface, r.x, r.y, r.w, r.h, argb);
   }

   public static void rect(PanelSurface surface, float x, float y, float w, float h, int argb) {
      if (w <= 0f || h <= 0f || isClear(argb)) {
         return;
      }
      // Corners go top-left, top-right, bottom-right, bottom-left, a perimeter order, so quad
      // splits it along the top-left to bottom-right diagonal; a plain rect gets no feathered
      // edge.
      quad(surface, x, y, x + w, y, x + w, y + h, x, y + h, argb, argb, argb, argb);
   }

   /** Fill with vertical gradient (top→bottom). */
   public static void gradientV(PanelSurface surface, Rect r, int argbTop, int argbBottom) {
      if (r.isEmpty()) {
         return;
      }
      // The top two corners take argbTop and the bottom two take argbBottom, so vertex-color
      // interpolation gives the vertical blend; unlike rect there is no alpha check and no
      // feather.
      quad(surface, r.x, r.y, r.right(), r.y, r.right(), r.bottom(), r.x, r.bottom(),
         argbTop, argbTop, argbBottom, argbBottom);
   }

   /** Fill with horizontal gradient (left→right). */
   public static void gradientH(PanelSurface surface, Rect r, int argbLeft, int argbRight) {
      if (r.isEmpty()) {
         return;
      }
      // Corners 1 and 4 (left) take argbLeft and corners 2 and 3 (right) take argbRight.
      quad(surface, r.x, r.y, r.right(), r.y, r.right(), r.bottom(), r.x, r.bottom(),
         argbLeft, argbRight, argbRight, argbLeft);
   }

   /** Rounded rect fill. */
   public static void roundedRect(PanelSurface surface, Rect r, float radius, int argb) {
      if (r.isEmpty() || isClear(argb)) {
         return;
      }
      float[] outline = roundedOutline(r, radius);
      fillPolygon(surface, outline, argb, surface.feather(), 0.0f);
   }

   /**
    * Soft drop shadow: a rounded rect fill whose edge fades out over {@code blurPx} GUI pixels.
    */
   public static void shadow(PanelSurface surface, Rect r, float radius, float blurPx, int argb) {
      if (r.isEmpty() || isClear(argb)) {
         return;
      }
      float[] outline = roundedOutline(r, radius);
      // Same outline as roundedRect, but the faded band is blurPx wide, so the soft edge reaches
      // blurPx beyond r; with blurPx at or below 0 only the hard core is emitted.
      fillPolygon(surface, outline, argb, blurPx, 0.0f);
   }

   /**
    * Stroke of a rounded rect, drawn as the band between the outer outline and a parallel inner
    * outline, so thickness is uniform on straights and corners. Falls back to a fill when the
    * inner rect is empty.
    */
   public static void roundedRectOutline(PanelSurface surface, Rect r, float radius,
                                         float thickness, int argb) {
      if (r.isEmpty() || thickness <= 0f || isClear(argb)) {
         return;
      }
      Rect inner = r.inset(thickness);
      // If the inset rect is empty no band can be formed, so the stroke degrades to a full rounded
      // fill of r.
      if (inner.isEmpty()) {
         roundedRect(surface, r, radius, argb);
         return;
      }
      // One segment count from the outer radius is shared by both outlines so ring can pair vertex
      // i of each; radius 6 gives ceil(5.4)+1 = 7 segments per corner, 32 vertices per outline.
      int seg = cornerSegments(radius);
      float[] outer = roundedOutline(r, radius, seg);
      // The inner corner radius shrinks by the thickness: radius 6 with thickness 1 gives 5, and a
      // radius below the thickness clamps to 0, a square inner corner.
      float[] innerPoly = roundedOutline(inner, Math.max(0f, radius - thickness), seg);
      ring(surface, outer, innerPoly, argb);
   }

   /** Card: rounded fill plus a 1px edge outline in one call. */
   public static void card(PanelSurface surface, Rect r, float radius, int fill, int edge) {
      // The fill is emitted first, so the 1px edge band is emitted after it over the same r and
      // radius.
      roundedRect(surface, r, radius, fill);
      roundedRectOutline(surface, r, radius, 1.0f, edge);
   }

   /** Filled circle. */
   public static void circle(PanelSurface surface, float cx, float cy, float radius, int argb) {
      if (radius <= 0f || isClear(argb)) {
         return;
      }
      int seg = segmentsFor(radius);
      float[] poly = new float[seg * 2];
      for (int i = 0; i < seg; i++) {
         // Vertex 0 is due east and angles grow toward screen south, the same clockwise-on-screen
         // order roundedOutline produces.
         double a = (double) i / seg * Math.PI * 2.0;
         poly[i * 2] = cx + (float) Math.cos(a) * radius;
         poly[i * 2 + 1] = cy + (float) Math.sin(a) * radius;
      }
      fillPolygon(surface, poly, argb, surface.feather(), 0.0f);
   }

   /**
    * Stroke of a circular arc band. Start and sweep are in radians ({@code 0} = east,
    * {@code +π/2} = south in screen coords). Vertex count scales with radius.
    */
   public static void arc(PanelSurface surface, float cx, float cy, float radius, float thickness,
                          float startRad, float sweepRad, int argb) {
      if (thickness <= 0f || Math.abs(sweepRad) < 1.0e-4f || isClear(argb)) {
         return;
      }
      float outer = radius + thickness * 0.5f;
      // The band is centered on radius: radius 20 with thickness 4 gives outer 22 and inner 18;
      // inner clamps at 0, so a thick band on a small radius becomes a wedge from the center.
      float inner = Math.max(0f, radius - thickness * 0.5f);
      // angular step per segment, smaller for larger radii
      float chord = Math.max(0.08f, Math.min(0.5f, (float) Math.sqrt(2.4 / Math.max(1f, radius))));
      // chord limits the angle per segment to 0.08..0.5 rad: radius 24 gives sqrt(0.1) ≈ 0.316, so
      // a sweep of π needs ceil(9.93) = 10 segments; at least 2 are used, and a negative sweep
      // still counts by its absolute size.
      int seg = Math.max(2, (int) Math.ceil(Math.abs(sweepRad) / chord));
      // Both sweep ends need a vertex, so each edge holds seg + 1 points and k / seg reaches
      // exactly 1 on the last one.
      float[] o = new float[(seg + 1) * 2];
      float[] i = new float[(seg + 1) * 2];
      for (int k = 0; k <= seg; k++) {
         float a = startRad + sweepRad * ((float) k / seg);
         float cos = (float) Math.cos(a);
         float sin = (float) Math.sin(a);
         o[k * 2] = cx + cos * outer;
         o[k * 2 + 1] = cy + sin * outer;
         i[k * 2] = cx + cos * inner;
         i[k * 2 + 1] = cy + sin * inner;
      }
      // The band is open, so strip is used instead of ring; its two long edges are feathered but
      // the ends stay hard, which arcCap can round off.
      strip(surface, o, i, argb);
   }

   /**
    * Round cap dot for an arc endpoint — a small filled circle at the point on the arc.
    */
   public static void arcCap(PanelSurface surface, float cx, float cy, float radius,
                             float angleRad, float thickness, int argb) {
      // The dot sits on the arc's center line at angleRad, and its radius is half the thickness so
      // its diameter equals the band width.
      circle(surface, cx + (float) Math.cos(angleRad) * radius,
         cy + (float) Math.sin(angleRad) * radius, thickness * 0.5f, argb);
   }

   /** Antialiased line as a ribbon plus a feathered pass on each side. */
   public static void line(PanelSurface surface, float x1, float y1, float x2, float y2,
                           float thickness, int argb) {
      float dx = x2 - x1;
      float dy = y2 - y1;
      float len = (float) Math.sqrt(dx * dx + dy * dy);
      // len is the divisor for the normal, so a zero-length segment returns before any division.
      if (len < 1.0e-5f || thickness <= 0f || isClear(argb)) {
         return;
      }
      // (nx, ny) is the left-hand normal scaled to half the thickness: from (0,0) to (10,0) with
      // thickness 2 it is (0,1), giving corners (0,1), (10,1), (10,-1), (0,-1).
      float nx = -dy / len * thickness * 0.5f;
      float ny = dx / len * thickness * 0.5f;

      float ax = x1 + nx, ay = y1 + ny;
      float bx = x2 + nx, by = y2 + ny;
      float cx = x2 - nx, cy = y2 - ny;
      float dxx = x1 - nx, dyy = y1 - ny;
      quad(surface, ax, ay, bx, by, cx, cy, dxx, dyy, argb, argb, argb, argb);

      int clear = Tokens.fade(argb, 0f);
      float feather = surface.feather();
      // Dividing by the half thickness turns the normal back into a unit vector, so each feather
      // is exactly feather() wide whatever the thickness.
      float offUnitX = nx / (thickness * 0.5f);
      float offUnitY = ny / (thickness * 0.5f);
      // Feather on the +normal side: a and b stay opaque and their offset copies take the faded
      // color.
      quad(surface, ax, ay, bx, by, bx + offUnitX * feather, by + offUnitY * feather,
         ax + offUnitX * feather, ay + offUnitY * feather, argb, argb, clear, clear);
      // Mirror band on the −normal side from d and c; the two ends of the line get no feather.
      quad(surface, dxx, dyy, cx, cy, cx - offUnitX * feather, cy - offUnitY * feather,
         dxx - offUnitX * feather, dyy - offUnitY * feather, argb, argb, clear, clear);
   }

   /** Connected lines ({@code xy} length {@code 2n}), each segment {@link #line}ed. */
   public static void polyline(PanelSurface surface, float[] xy, int n, float thickness, int argb) {
      if (n < 2 || isClear(argb)) {
         return;
      }
      // n counts points, not floats, so xy must hold at least 2n values; segment i joins point i
      // to point i+1.
      for (int i = 0; i < n - 1; i++) {
         line(surface, xy[i * 2], xy[i * 2 + 1], xy[i * 2 + 2], xy[i * 2 + 3], thickness, argb);
      }
      // Up to 1.6 px only the overlapping segment ribbons are drawn; the joint wedges below apply
      // only to thicker lines.
      if (thickness <= 1.6f) {
         return;
      }
      // Thick lines: fill the wedge gaps between adjacent segment ribbons at interior joints.
      float half = thickness * 0.5f;
      // Only interior points 1..n-2 are joints; the two end points get no cap.
      for (int i = 1; i < n - 1; i++) {
         float jx = xy[i * 2], jy = xy[i * 2 + 1];
         float ux = jx - xy[(i - 1) * 2], uy = jy - xy[(i - 1) * 2 + 1];
         float vx = xy[(i + 1) * 2] - jx, vy = xy[(i + 1) * 2 + 1] - jy;
         float lu = (float) Math.sqrt(ux * ux + uy * uy);
         float lv = (float) Math.sqrt(vx * vx + vy * vy);
         // A repeated point leaves a neighbor segment with no direction, so that joint is skipped.
         if (lu < 1.0e-5f || lv < 1.0e-5f) {
            continue;
         }
         // n1 and n2 are the half-thickness normals of the incoming and outgoing segments; the two
         // triangles fan from the joint between them on each side, so whichever side opens a gap
         // at a bend gets filled.
         float n1x = -uy / lu * half, n1y = ux / lu * half;
         float n2x = -vy / lv * half, n2y = vx / lv * half;
         surface.tri(jx, jy, argb, jx + n1x, jy + n1y, argb, jx + n2x, jy + n2y, argb);
         surface.tri(jx, jy, argb, jx - n1x, jy - n1y, argb, jx - n2x, jy - n2y, argb);
      }
   }

   /**
    * Filled area under a line: {@code xy} is the top edge, the fill runs down to {@code baseY}
    * with a gradient from {@code topArgb} to {@code bottomArgb}.
    */
   public static void areaFill(PanelSurface surface, float[] xy, int n, float baseY, int topArgb,
                               int bottomArgb) {
      if (n < 2) {
         return;
      }
      for (int i = 0; i < n - 1; i++) {
         float x1 = xy[i * 2], y1 = xy[i * 2 + 1];
         float x2 = xy[i * 2 + 2], y2 = xy[i * 2 + 3];
         // Each segment becomes a trapezoid from its two top points straight down to baseY, with
         // topArgb at the line and bottomArgb at the base; there is no feather and no alpha check.
         quad(surface, x1, y1, x2, y2, x2, baseY, x1, baseY, topArgb, topArgb, bottomArgb, bottomArgb);
      }
   }

   /** Bar fill: rounded rect with corner radius up to 4px. */
   public static void bar(PanelSurface surface, Rect r, int argb) {
      if (r.isEmpty()) {
         return;
      }
      // The radius is half the shorter side capped at 4: a 20×6 bar gets 3, giving fully round
      // ends, and a 20×30 bar gets 4.
      roundedRect(surface, r, Math.min(4f, Math.min(r.w, r.h) * 0.5f), argb);
   }

   // ===== internals =====

   private static boolean isClear(int argb) {
      // Only the alpha byte is tested: 0x00FFFFFF counts as clear, 0x01000000 does not.
      return (argb >>> 24 & 0xFF) == 0;
   }

   private static int segmentsFor(float radius) {
      // Count grows with the radius within 6..64: radius 2 gives ceil(4.4) = 5, raised to 6;
      // radius 5 gives 11; radius 40 gives 88, capped at 64.
      return Math.max(6, Math.min(64, (int) Math.ceil(radius * 2.2f)));
   }

   /** Quad from four corners, drawn as two triangles split along the 1–3 diagonal. */
   public static void quad(PanelSurface surface,
                           float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                           int c1, int c2, int c3, int c4) {
      // The corners must come in perimeter order; a crossing order such as 1, 3, 2, 4 makes the
      // two triangles overlap and leave part of the quad empty.
      surface.tri(x1, y1, c1, x2, y2, c2, x3, y3, c3);
      surface.tri(x1, y1, c1, x3, y3, c3, x4, y4, c4);
   }

   private static int cornerSegments(float radius) {
      // radius 4 gives ceil(3.6)+1 = 5; a radius of 0 or below gives 1, raised to 2.
      return Math.max(2, (int) Math.ceil(Math.max(0f, radius) * 0.9f) + 1);
   }

   private static float[] roundedOutline(Rect r, float radius) {
      return roundedOutline(r, radius, cornerSegments(radius));
   }

   /** Rounded-rect outline as a flat polygon (4 corner arcs tessellated). */
   private static float[] roundedOutline(Rect r, float radius, int segsPerCorner) {
      // The radius clamps to half the shorter side, so a 10×6 rect with radius 8 uses 3; at 0 each
      // corner's points collapse onto the rect corner, giving duplicate vertices and zero-area
      // triangles but the same filled area.
      float rad = Math.max(0f, Math.min(radius, Math.min(r.w, r.h) * 0.5f));
      // Each corner adds segsPerCorner + 1 points, both arc ends included, and the straight sides
      // are the joins between corners; 5 segments give 24 points in 48 floats.
      float[] poly = new float[(segsPerCorner + 1) * 4 * 2];
      int i = 0;
      // corner centers (top-left, top-right, bottom-right, bottom-left) and each arc's start angle
      float[][] centers = {
         {r.x + rad, r.y + rad},
         {r.right() - rad, r.y + rad},
         {r.right() - rad, r.bottom() - rad},
         {r.x + rad, r.bottom() - rad}
      };
      // Each arc covers a quarter turn from its start angle, top-left from π to 1.5π, then
      // top-right, bottom-right, bottom-left, so one pass walks the outline clockwise on screen.
      float[] startAngle = {(float) Math.PI, (float) (Math.PI * 1.5), 0f, (float) (Math.PI * 0.5)};
      for (int c = 0; c < 4; c++) {
         for (int s = 0; s <= segsPerCorner; s++) {
            float a = startAngle[c] + (float) (Math.PI * 0.5) * ((float) s / segsPerCorner);
            poly[i++] = centers[c][0] + (float) Math.cos(a) * rad;
            poly[i++] = centers[c][1] + (float) Math.sin(a) * rad;
         }
      }
      return poly;
   }

   /**
    * Fill a convex-ish polygon from its boundary: a fan to the centroid (solid core) plus an
    * outward feather band.
    */
   private static void fillPolygon(PanelSurface surface, float[] poly, int argb,
                                   float featherPx, float featherAlpha) {
      int n = poly.length / 2;
      // n counts points; fewer than 3 enclose no area.
      if (n < 3) {
         return;
      }
      // The fan center is the plain vertex average, which lands in the middle of the symmetric
      // outlines built here; the fan covers the shape only while every edge is visible from that
      // point.
      float cx = 0, cy = 0;
      for (int i = 0; i < n; i++) {
         cx += poly[i * 2];
         cy += poly[i * 2 + 1];
      }
      cx /= n;
      cy /= n;
      for (int i = 0; i < n; i++) {
         // j wraps to 0 so the last triangle closes the outline back to vertex 0.
         int j = (i + 1) % n;
         surface.tri(cx, cy, argb, poly[i * 2], poly[i * 2 + 1], argb, poly[j * 2], poly[j * 2 + 1], argb);
      }
      // A feather width of 0 or less emits only the hard core.
      if (featherPx <= 0f) {
         return;
      }
      int clear = Tokens.fade(argb, featherAlpha);
      for (int i = 0; i < n; i++) {
         int j = (i + 1) % n;
         float ax = poly[i * 2], ay = poly[i * 2 + 1];
         float bx = poly[j * 2], by = poly[j * 2 + 1];
         // Offsets point radially away from the center, and both edges meeting at a vertex use
         // that vertex's same offset, so the band has no gaps between pieces.
         float[] eo1 = outward(ax, ay, cx, cy, featherPx);
         float[] eo2 = outward(bx, by, cx, cy, featherPx);
         quad(surface, ax, ay, bx, by, bx + eo2[0], by + eo2[1], ax + eo1[0], ay + eo1[1],
            argb, argb, clear, clear);
      }
   }

   /** Outward feather offset for a polygon vertex relative to the centroid. */
   private static float[] outward(float x, float y, float cx, float cy, float dist) {
      float dx = x - cx;
      float dy = y - cy;
      float len = (float) Math.sqrt(dx * dx + dy * dy);
      // A vertex at the center has no direction; the zero offset leaves that feather quad with no
      // area.
      if (len < 1.0e-5f) {
         return new float[]{0f, 0f};
      }
      return new float[]{dx / len * dist, dy / len * dist};
   }

   /** Filled band between two same-direction polygons of equal vertex count, plus an outer feather. */
   private static void ring(PanelSurface surface, float[] outer, float[] inner, int argb) {
      // Band pieces pair vertex i of both polygons, so differing lengths emit nothing;
      // roundedRectOutline passes one segment count to both outlines to keep them equal.
      if (outer.length != inner.length) {
         return;
      }
      int n = outer.length / 2;
      if (n < 3) {
         return;
      }
      for (int i = 0; i < n; i++) {
         int j = (i + 1) % n;
         // Corners run outer i, outer j, inner j, inner i, a perimeter order, so each band piece
         // splits cleanly into two triangles.
         quad(surface, outer[i * 2], outer[i * 2 + 1], outer[j * 2], outer[j * 2 + 1],
            inner[j * 2], inner[j * 2 + 1], inner[i * 2], inner[i * 2 + 1], argb, argb, argb, argb);
      }
      // feather the outer edge outward from its centroid
      float cx = 0, cy = 0;
      for (int i = 0; i < n; i++) {
         cx += outer[i * 2];
         cy += outer[i * 2 + 1];
      }
      cx /= n;
      cy /= n;
      // Only the outer edge is feathered, using the same center-relative offsets as fillPolygon;
      // the inner edge stays hard.
      int clear = Tokens.fade(argb, 0f);
      float f = surface.feather();
      for (int i = 0; i < n; i++) {
         int j = (i + 1) % n;
         float ax = outer[i * 2], ay = outer[i * 2 + 1];
         float bx = outer[j * 2], by = outer[j * 2 + 1];
         float[] eo1 = outward(ax, ay, cx, cy, f);
         float[] eo2 = outward(bx, by, cx, cy, f);
         quad(surface, ax, ay, bx, by, bx + eo2[0], by + eo2[1], ax + eo1[0], ay + eo1[1],
            argb, argb, clear, clear);
      }
   }

   /**
    * Antialiased ribbon between two polylines, connecting outer[i] to inner[i], with both
    * edges feathered.
    */
   private static void strip(PanelSurface surface, float[] outer, float[] inner, int argb) {
      // The shorter array sets the point count, so extra points in the longer one are ignored.
      int n = Math.min(outer.length, inner.length) / 2;
      if (n < 2) {
         return;
      }
      for (int i = 0; i < n - 1; i++) {
         // Corners run outer i, outer i+1, inner i+1, inner i, the perimeter order quad needs.
         quad(surface, outer[i * 2], outer[i * 2 + 1], outer[i * 2 + 2], outer[i * 2 + 3],
            inner[i * 2 + 2], inner[i * 2 + 3], inner[i * 2], inner[i * 2 + 1],
            argb, argb, argb, argb);
      }
      // Called twice with the roles swapped, so the outer edge feathers away from the inner one
      // and the inner edge feathers away from the outer one.
      featherEdge(surface, outer, inner, n, argb);
      featherEdge(surface, inner, outer, n, argb);
   }

   /** One edge of a strip, feathered outward against its partner curve. */
   private static void featherEdge(PanelSurface surface, float[] edge, float[] partner, int n,
                                   int argb) {
      int clear = Tokens.fade(argb, 0f);
      float f = surface.feather();
      for (int i = 0; i < n - 1; i++) {
         float ax = edge[i * 2], ay = edge[i * 2 + 1];
         float bx = edge[i * 2 + 2], by = edge[i * 2 + 3];
         // outward = away from the partner edge
         float ox = ax - partner[i * 2];
         float oy = ay - partner[i * 2 + 1];
         // The direction comes only from the partner point at index i and is applied to both ends
         // of the segment; a zero-length direction skips that piece.
         float len = (float) Math.sqrt(ox * ox + oy * oy);
         if (len < 1.0e-5f) {
            continue;
         }
         float ux = ox / len * f;
         float uy = oy / len * f;
         quad(surface, ax, ay, bx, by, bx + ux, by + uy, ax + ux, ay + uy, argb, argb, clear, clear);
      }
   }
}
