/*
 * Paints a rail network map onto a PanelSurface in a fixed layer order, and also provides separate
 * entry points for the line legend, a route strip and hover tooltips. draw gives the view this
 * frame's viewport and resets the per-thread scratch. It then derives a level-of-detail factor
 * from station density, caches each line's idle tier, and paints grid, track bed, edges, nodes,
 * trains, labels, the stall overlay and chrome. Station and edge positions come from MapLayout,
 * blended between the view's previous and current mode by morph, and are projected through
 * MapView. Drawn trains are recorded in scratch so the later label pass can place train labels
 * around the station labels already placed.
 */
package com.alsator.train.map;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the rail network map: the track bed, line bundles, stations, trains
 * with heading and trail, station and train labels and the map chrome, plus
 * the line legend, the route strip and the hover tooltips.
 */
@OnlyIn(Dist.CLIENT)
public final class RailMapArt {

    /**
     * Holds only static drawing methods; the private constructor keeps it from being instantiated.
     */
    private RailMapArt() {}

    // Line geometry in screen pixels, before level-of-detail scaling.
    private static final float LINE_W = 3.0f;
    private static final float BUNDLE_GAP = 3.6f;       // spacing of parallel bundle strands
    private static final float NODE_R = 4.2f;           // radius of a plain stop marker
    /**
     * Outer ring radius of an interchange bullseye; drawNodes also uses it to offset the pinned
     * badge from the marker centre.
     */
    private static final float INTERCHANGE_R = 6.4f;
    private static final float LOD_LABELS = 26.0f;      // station spacing (px) at or below which detail is lowest
    private static final float LOD_DETAIL = 88.0f;      // station spacing (px) at or above which detail is full

    /**
     * A full turn in radians, used for closed rings and for splitting an interchange ring into
     * per-line arcs.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    /** Per-thread scratch so painting allocates nothing per frame. */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    /**
     * Row pitch used by the short drawLegend overload; it is public so callers can size a legend
     * rect to a whole number of rows.
     */
    public static final float LEGEND_ROW_H = 26.0f;

    /**
     * Reusable buffers. path is a one-slot holder that MapLayout.edgePath fills, and offset is a
     * one-slot holder that ensure grows for shifted strands and rail hairlines. screen holds the
     * projected polyline. labels and trains are cleared at the start of each draw, and tiers is
     * refilled there as well.
     */
    private static final class Scratch {
        final float[][] path = new float[1][];
        final float[][] offset = new float[1][];
        float[] screen = new float[256];

        final List<Rect> labels = new ArrayList<>();
        final List<TrainMark> trains = new ArrayList<>();
        int[] tiers = new int[0];
        int tierCount;

        /**
         * Returns a buffer at least pts floats long, at least doubling when it must grow; for
         * example, asking for 300 from 256 gives 512. Earlier contents are not kept, so callers
         * refill it on every use.
         */
        float[] screen(int pts) {
            if (screen.length < pts) {
                screen = new float[Math.max(pts, screen.length * 2)];
            }
            return screen;
        }

        /**
         * Grows to at least 16 entries and records lines as tierCount, which tierOf treats as the
         * valid id range; entries past tierCount may hold values from an earlier draw.
         */
        int[] tiers(int lines) {
            if (tiers.length < lines) tiers = new int[Math.max(lines, 16)];
            tierCount = lines;
            return tiers;
        }
    }

    /**
     * Screen position and colour of a train drawn this frame, kept so drawTrainLabels can place
     * labels without projecting again.
     */
    private record TrainMark(UUID train, float x, float y, int color, boolean selected) {}

    /**
     * Per-frame entry point, and the order of steps matters. Scratch labels and trains are cleared
     * first because drawLabels and drawTrainLabels read what earlier passes added. Tiers are
     * filled before drawEdges reads them through tierOf. Trains are drawn before labels so their
     * marks exist when train labels are placed.
     */
    public static void draw(PanelSurface surface, Rect viewport, RailMap network,
                            MapLayout layout, MapView view) {
        // An empty viewport draws nothing and leaves the view's viewport untouched.
        if (viewport.isEmpty()) return;
        // The view receives this frame's rect before any pass below converts between layout and
        // screen coordinates.
        view.setViewport(viewport);
        Scratch s = SCRATCH.get();
        s.labels.clear();
        s.trains.clear();

        if (view.showGrid()) drawGrid(surface, viewport, view, layout);
        // An empty network gets only the grid; labels, the scale bar, the compass and the player
        // cursor are skipped as well.
        if (network.isEmpty()) return;

        // Level of detail follows the on-screen spacing of visible stations.
        float lod = detailScale(viewport, network, layout, view);
        // Idle-line tiering, precomputed once per draw rather than per edge
        var tiers = s.tiers(network.lines().size());
        // Entries are indexed by line id, so tierOf can look up a strand's tier directly from the
        // id stored on an edge.
        for (int i = 0; i < network.lines().size(); i++) {
            tiers[i] = network.lines().get(i).tier(network.snapshot());
        }

        if (view.showTrack()) drawTrackBed(surface, viewport, network, view, s);
        drawEdges(surface, viewport, network, layout, view, s, lod);
        drawNodes(surface, viewport, network, layout, view, s, lod);
        drawTrains(surface, viewport, network, view, s, lod);
        if (view.showLabels()) drawLabels(surface, viewport, network, layout, view, s, lod);
        drawStalls(surface, viewport, network, view);
        // Chrome is painted after the map content so the player cursor, scale bar, readout and
        // compass sit on top.
        drawPlayer(surface, viewport, view);
        drawScaleBar(surface, viewport, view);
        drawCursorReadout(surface, viewport, view);
        drawCompass(surface, viewport, view);
    }

    /** The "you are here" cursor - a facing triangle, only meaningful in a world view. */
    private static void drawPlayer(PanelSurface surface, Rect viewport, MapView view) {
        // geographicWeight scales every layer's alpha, so the cursor fades in as the view turns
        // geographic and is skipped entirely below 0.25.
        float geo = view.geographicWeight();
        if (!view.hasPlayer() || geo < 0.25f) return;
        float x = view.screenX(view.playerX());
        float y = view.screenY(view.playerZ());
        if (!inside(viewport, x, y, 12f)) return;
        double rad = Math.toRadians(view.playerFacing());
        // Facing in degrees becomes the unit vector (-sin, cos): 0 degrees points along +y and 90
        // along -x. (px, py) is its perpendicular and gives the arrow's half-width.
        float dx = (float) -Math.sin(rad), dy = (float) Math.cos(rad);
        float px = -dy, py = dx;
        // a soft ring so it reads against busy terrain, then the arrow
        Shapes.circle(surface, x, y, 9f, Tokens.alpha(0xFFECEEF2, 0.14f * geo));
        Shapes.circle(surface, x, y, 5.4f, Tokens.alpha(0xFF0A0B0E, 0.9f * geo));
        int tint = Tokens.alpha(0xFFECEEF2, 0.95f * geo);
        // Tip 6 px ahead of centre, with base corners 3.2 px behind and 3.4 px to either side.
        surface.tri(x + dx * 6.0f, y + dy * 6.0f, tint,
                x - dx * 3.2f + px * 3.4f, y - dy * 3.2f + py * 3.4f, tint,
                x - dx * 3.2f - px * 3.4f, y - dy * 3.2f - py * 3.4f, tint);
    }

    /** Cursor coordinates in layout units, bottom-right. */
    private static void drawCursorReadout(PanelSurface surface, Rect viewport, MapView view) {
        if (!view.hasCursor() || view.geographicWeight() < 0.6f) return;
        // Rounded to whole layout units, so 12.6, -3.4 reads "13, -3".
        String text = Math.round(view.cursorLayoutX()) + ", " + Math.round(view.cursorLayoutY());
        // The value is measured first so the dimmer axis caption can end 4 px to its left; both
        // are right-aligned to the viewport's bottom corner.
        float w = surface.textWidth(text, 0.75f);
        surface.textRightV(text, viewport.right() - 8f, viewport.bottom() - 9f,
                Tokens.alpha(0xFF5F6773, 0.85f), 0.75f);
        surface.textRightV("x, z", viewport.right() - 12f - w, viewport.bottom() - 9f,
                Tokens.alpha(0xFF5F6773, 0.45f), 0.75f);
    }

    // ---------------------------------------------------------------- grid

    /**
     * Gridlines in round world units at any zoom. The step snaps to the
     * usual 1-2-5 ladder around a ~64-pixel target, so lines never pile up
     * when zoomed out and never scatter when zoomed in.
     */
    private static void drawGrid(PanelSurface surface, Rect viewport, MapView view, MapLayout layout) {
        float scale = view.scale();
        // With a zero or negative scale the 64/scale target is infinite or negative, so nothing is
        // drawn.
        if (scale <= 0f) return;
        // The layout's own spacing outside the world view, the adaptive
        // ladder in the world view or when the layout has none.
        float scheme = view.geographicWeight() > 0.5f ? 0f : layout.gridStep();
        double step = scheme > 0f ? scheme : niceStep(64.0 / scale);
        // A fixed layout step that would be under 8 px on screen is swapped for the adaptive one.
        // For example, step 4 at scale 1.5 is 6 px, so niceStep(42.7) = 50 is used instead.
        if (step * scale < 8.0) step = niceStep(64.0 / scale);
        // Minor lines grow more opaque as they spread apart: alpha rises from 0.30 at tight
        // spacing to 0.45, reached at 110 px spacing and held above it.
        int minor = Tokens.alpha(0xFF242932, 0.30f + Math.min(0.50f, (float) (step * scale) / 220f) * 0.30f);
        int major = Tokens.alpha(0xFF323844, 0.42f);
        float left = view.layoutX(viewport.x), right = view.layoutX(viewport.right());
        float top = view.layoutY(viewport.y), bottom = view.layoutY(viewport.bottom());
        // Index range of gridlines covering the visible layout span; floor and ceil include one
        // line just past each edge.
        long startX = (long) Math.floor(left / step), endX = (long) Math.ceil(right / step);
        long startY = (long) Math.floor(top / step), endY = (long) Math.ceil(bottom / step);
        // More than 400 lines in either direction skips the grid altogether rather than drawing a
        // dense wash.
        if (endX - startX > 400 || endY - startY > 400) return;
        for (long i = startX; i <= endX; i++) {
            float sx = view.screenX((float) (i * step));
            if (sx < viewport.x - 1 || sx > viewport.right() + 1) continue;
            // Every fifth line counted from the layout origin is major; Java's % also gives 0 for
            // negative multiples of 5, so the pattern holds on both sides of the origin.
            Shapes.rect(surface, sx, viewport.y, 1f, viewport.h, i % 5 == 0 ? major : minor);
        }
        for (long j = startY; j <= endY; j++) {
            float sy = view.screenY((float) (j * step));
            if (sy < viewport.y - 1 || sy > viewport.bottom() + 1) continue;
            Shapes.rect(surface, viewport.x, sy, viewport.w, 1f, j % 5 == 0 ? major : minor);
        }
    }

    /**
     * Rounds raw up to the next 1, 2 or 5 times a power of ten: 42.7 gives 50, 130 gives 200 and
     * 0.3 gives 0.5. The 1e-6 floor keeps log10 finite for zero or negative input.
     */
    private static double niceStep(double raw) {
        double exp = Math.pow(10.0, Math.floor(Math.log10(Math.max(1e-6, raw))));
        double f = raw / exp;
        double n = f <= 1 ? 1 : (f <= 2 ? 2 : (f <= 5 ? 5 : 10));
        return n * exp;
    }

    // ------------------------------------------------------------ rail bed

    /**
     * The built track, drawn as polylines on a bed with a faint rail
     * hairline either side once the bed is wide enough. Truncated track
     * geometry is flagged in the corner rather than silently drawn as if
     * it were complete.
     */
    private static void drawTrackBed(PanelSurface surface, Rect viewport, RailMap network,
                                     MapView view, Scratch s) {
        // The rail bed is a world-view layer: blend it in with the
        // geographic weight of the view.
        float geo = view.geographicWeight();
        if (geo < 0.02f) return;
        var tracks = network.snapshot().tracks();
        if (tracks.isEmpty()) return;
        float scale = view.scale();
        // Bed width scales gently with zoom and holds a floor width; line
        // focus fades the bed.
        float bedWidth = Math.max(1.2f, Math.min(5.0f, 1.1f + scale * 3.0f));
        // At full focus the bed keeps 45% of its alpha, and the rails are faded the same way.
        float fade = 1.0f - view.focus() * 0.55f;
        int bed = Tokens.alpha(0xFF5F6773, (0.44f + 0.24f * Math.min(1f, scale * 2f)) * geo * fade);
        int rail = Tokens.alpha(0xFF98A0AD, 0.30f * geo * fade);
        // The visible layout span is widened by 8 screen pixels on each side so tracks just off
        // screen, whose wide stroke still reaches in, are not culled.
        float left = view.layoutX(viewport.x - 8), right = view.layoutX(viewport.right() + 8);
        float top = view.layoutY(viewport.y - 8), bottom = view.layoutY(viewport.bottom() + 8);
        float minSpan = 1.0f / Math.max(1e-5f, scale);   // one screen pixel in layout units
        boolean drewAny = false;
        for (var track : tracks) {
            int points = track.path.length / 2;
            if (points < 2) continue;
            // bounds is read here as min x, min y, max x, max y; a track whose box lies wholly
            // outside the widened span is skipped.
            float[] b = track.bounds();
            if (b[2] < left || b[0] > right || b[3] < top || b[1] > bottom) continue;
            if (b[2] - b[0] < minSpan && b[3] - b[1] < minSpan) continue;   // sub-pixel noise
            // The shared screen buffer is overwritten for each track, so it only ever holds the
            // current one.
            float[] screen = s.screen(points * 2);
            for (int i = 0; i < points; i++) {
                screen[i * 2] = view.screenX(track.path[i * 2]);
                screen[i * 2 + 1] = view.screenY(track.path[i * 2 + 1]);
            }
            drewAny = true;
            surface.polyline(screen, points, bedWidth, bed);
            if (bedWidth > 3.2f) {
                // a faint hairline either side, proxying rail
                float[] edge = ensure(s.offset, points * 2);
                for (int side = -1; side <= 1; side += 2) {
                    // Offsets are ±0.26 of the bed width, for example ±1.07 px on a 4.1 px bed,
                    // keeping both hairlines inside the bed stroke.
                    MapLayout.offsetPath(screen, points, side * bedWidth * 0.26f, edge);
                    surface.polyline(edge, points, 1.0f, rail);
                }
            }
        }
        // The partial notice appears only when at least one track actually drew this frame, so
        // off-screen truncation stays silent.
        if (drewAny && network.snapshot().tracksTruncated) {
            surface.textV("rail layer partial", viewport.x + 8, viewport.y + 10,
                    Tokens.alpha(0xFFFBBF24, 0.75f * geo), 0.75f);
        }
    }

    /** True when the rail bed already shows the built track under the schematic edges. */
    private static boolean drawsTrackBed(RailMap network, MapView view) {
        // Stricter than drawTrackBed's own 0.02 cutoff: only above 0.9 geographic weight is the
        // bed opaque enough that drawEdges drops built edges that carry no line.
        return view.showTrack() && view.geographicWeight() > 0.9f
                && !network.snapshot().tracks().isEmpty();
    }

    // --------------------------------------------------------------- edges

    private static void drawEdges(PanelSurface surface, Rect viewport, RailMap network,
                                  MapLayout layout, MapView view, Scratch s, float lod) {
        float morph = view.morph();
        float w = strokeWidth(lod);
        for (var edge : network.edges()) {
            // An edge is only as present as its less present endpoint, so it fades with whichever
            // station is leaving the layout blend.
            float ea = Math.min(layout.presence(edge.a, view.previousMode(), view.mode(), morph),
                    layout.presence(edge.b, view.previousMode(), view.mode(), morph));
            if (ea < 0.02f) continue;
            // edgePath writes the blended polyline into s.path[0] and returns its point count;
            // with fewer than two points there is nothing to stroke.
            int count = layout.edgePath(edge, view.previousMode(), view.mode(), morph, s.path);
            if (count < 2) continue;
            float[] screen = s.screen(count * 2);
            boolean visible = false;
            for (int i = 0; i < count; i++) {
                screen[i * 2] = view.screenX(s.path[0][i * 2]);
                screen[i * 2 + 1] = view.screenY(s.path[0][i * 2 + 1]);
                // Projects every vertex, even after one is found visible, because the whole screen
                // array is needed for stroking; visibility allows a 64 px margin.
                if (!visible && inside(viewport, screen[i * 2], screen[i * 2 + 1], 64f)) visible = true;
            }
            if (!visible) continue;

            if (edge.lines.isEmpty()) {
                // built edges without a line are already shown by the bed
                if (!edge.inferred && drawsTrackBed(network, view)) continue;
                int stub = Tokens.alpha(0xFF5F6773, 0.34f * ea);
                if (edge.inferred) dashed(surface, screen, count, 1.4f, stub);
                else surface.polyline(screen, count, 1.6f, stub);
                continue;
            }
            // Only edges carrying at least one line reach here, so drawBundle always gets a
            // non-empty line list.
            drawBundle(surface, edge, screen, count, w, ea, network, view, s);
        }
    }

    /**
     * Parallel services sharing a trunk are spread across the bundle's
     * width. Each non-idle strand gets a dark casing at its own offset,
     * so the casing sits tight around its own line rather than fattening
     * the whole bundle.
     */
    private static void drawBundle(PanelSurface surface, RailMap.Edge edge, float[] screen, int count,
                                   float w, float edgeAlpha, RailMap network, MapView view, Scratch s) {
        // Slots: each non-idle line takes its own slot, and all idle lines together share one
        // extra, outermost slot. For example, with three lines of which one is idle, active
        // becomes 3: the two live lines take slots 0 and 1 and the idle strand takes slot 2.
        int n = edge.lines.size();
        int active = 0, idle = 0;
        for (int i = 0; i < n; i++) {
            if (tierOf(s, edge.lines.get(i), view) == 2) idle++;
            else active++;
        }
        // collapsed idle strands share the outermost slot
        if (idle > 0) active++;
        if (active == 0) return;
        // Strand spacing scales with stroke width and never drops under 2 px; at lod 1 w is 3.81
        // px, so step is 4.57 px.
        float step = Math.max(2.0f, BUNDLE_GAP * (w / LINE_W));
        // shifted reuses the offset holder that drawTrackBed also uses; it is only needed within
        // this call.
        float[] shifted = ensure(s.offset, count * 2);
        // Two passes so every casing lies beneath every coloured strand; in a single pass a later
        // strand's casing would paint over an earlier line.
        for (int pass = 0; pass < 2; pass++) {
            int nextSlot = 0;
            boolean idleSeen = false;
            for (int i = 0; i < n; i++) {
                int lineId = edge.lines.get(i);
                int tier = tierOf(s, lineId, view);
                boolean strand = tier == 2;
                if (strand && idleSeen) continue;   // folded behind the first idle strand
                // Non-idle lines take slots in list order; the idle strand always takes the last
                // slot, active - 1.
                int slot = strand ? active - 1 : nextSlot++;
                idleSeen |= strand;
                float lineAlpha = edgeAlpha * lineAlpha(view, lineId) * tierAlpha(tier);
                if (lineAlpha < 0.02f) continue;
                // Offsets centre the bundle on the path, (slot - (active - 1) / 2) * step. With
                // active 3, slots 0, 1 and 2 shift by -1, 0 and +1 steps, and a single line gets
                // no shift.
                MapLayout.offsetPath(screen, count, (slot - (active - 1) * 0.5f) * step, shifted);
                // Inferred edges draw at 55% width and half alpha; tier 1 and 2 strands are
                // narrowed further by tierWidth.
                float lw = (edge.inferred ? w * 0.55f : w) * tierWidth(tier);
                float alpha = edge.inferred ? lineAlpha * 0.5f : lineAlpha;
                if (pass == 0) {
                    // Inferred and idle strands get no casing, so they read as lighter than built,
                    // running lines.
                    if (edge.inferred || strand) continue;
                    // the casing under the coloured line
                    surface.polyline(shifted, count, lw + 2.4f, Tokens.alpha(0xFF0A0B0E, 0.92f * alpha));
                } else {
                    int colour = strand ? Tokens.alpha(0xFF5F6773, alpha) : Tokens.alpha(lineColor(lineId), alpha);
                    if (edge.inferred) dashed(surface, shifted, count, lw, colour);
                    else {
                        surface.polyline(shifted, count, lw, colour);
                        // animated flow along lines that are running trains
                        if (view.animate() && tier == 0) {
                            drawFlow(surface, shifted, count, lineId, colour, w, network, view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns tier 0 (full) whenever dimming is off, the id is outside the range cached this draw,
     * or the line is selected, so the selected line never dims.
     */
    private static int tierOf(Scratch s, int lineId, MapView view) {
        if (!view.dimIdle() || lineId < 0 || lineId >= s.tierCount || lineId == view.selectedLine())
            return 0;
        return s.tiers[lineId];
    }

    /**
     * Tier 1 draws at 36% alpha and tier 2 at 15%; any other value, including 0, draws at full
     * strength.
     */
    private static float tierAlpha(int tier) {
        return switch (tier) {
            case 1 -> 0.36f;
            case 2 -> 0.15f;
            default -> 1.0f;
        };
    }

    /**
     * Width factor by tier, matching tierAlpha: tier 2 strands shrink to 40% of the stroke.
     */
    private static float tierWidth(int tier) {
        return switch (tier) {
            case 1 -> 0.72f;
            case 2 -> 0.40f;
            default -> 1.0f;
        };
    }

    /** Flow comets: dots running along lines that have active trains. */
    private static void drawFlow(PanelSurface surface, float[] path, int count, int lineId,
                                 int colour, float w, RailMap network, MapView view) {
        // Reads the live active-train count; a line with none gets no comets, even though its tier
        // may be 0.
        if (lineId < 0 || lineId >= network.lines().size()) return;
        int trains = network.lines().get(lineId).activeTrains(network.snapshot());
        if (trains == 0) return;
        // total on-screen length of the polyline
        float length = 0f;
        // Length is summed in screen pixels so comet count and end fades track on-screen size, not
        // layout distance.
        for (int i = 0; i < count - 1; i++) {
            float ex = path[(i + 1) * 2] - path[i * 2], ey = path[(i + 1) * 2 + 1] - path[i * 2 + 1];
            length += (float) Math.sqrt(ex * ex + ey * ey);
        }
        if (length < 42f) return;   // too short to carry a comet
        // One comet per 90 px, clamped to between 1 and 5; a 250 px path gets 2.
        int comets = Math.max(1, Math.min(5, (int) (length / 90f)));
        float radius = Math.max(1.1f, w * 0.34f);
        // Speed grows by 0.09 per running train and is capped at 0.68; three trains give 0.45 path
        // lengths per clock unit.
        float speed = 0.18f + Math.min(0.5f, trains * 0.09f);
        // The lineId term staggers lines so parallel bundles do not pulse in step.
        float phase = view.clock() * speed + lineId * 0.37f;
        for (int c = 0; c < comets; c++) {
            // Comets are evenly spaced by path fraction and wrap at 1; with 2 comets and phase 0.8
            // they sit at 0.8 and 0.3.
            float t = (phase + (float) c / comets) % 1f;
            float[] pt = MapLayout.along(path, count, t);
            // fade out near the ends so dots appear and vanish at stops
            float edge = Math.min(1f, Math.min(t, 1f - t) * 7f);
            if (edge <= 0.02f) continue;
            Shapes.circle(surface, pt[0], pt[1], radius + 1f, Tokens.alpha(0xFF0A0B0E, 0.5f * edge));
            Shapes.circle(surface, pt[0], pt[1], radius, Tokens.alpha(colour, 0.95f * edge));
        }
    }

    /** Inferred corridors are dashed: visually honest about being a guess. */
    private static void dashed(PanelSurface surface, float[] path, int count, float width, int colour) {
        // Dash length is three stroke widths with a 5 px floor, and the pattern starts on a drawn
        // dash.
        drawDashPattern(surface, path, count, width, colour, Math.max(5f, width * 3f), true);
    }

    /**
     * Walks the polyline with used carrying dash progress across vertices, so dashes continue
     * around corners rather than restarting at each segment. Dashes and gaps have the same length.
     */
    private static void drawDashPattern(PanelSurface surface, float[] path, int count, float width,
                                        int colour, float dash, boolean on) {
        float used = 0f;
        boolean draw = on;
        for (int i = 0; i < count - 1; i++) {
            float ax = path[i * 2], ay = path[i * 2 + 1];
            float bx = path[(i + 1) * 2], by = path[(i + 1) * 2 + 1];
            float len = (float) Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
            // Zero-length segments are skipped, which also avoids dividing by zero when
            // normalising the direction.
            if (len < 0.001f) continue;
            float nx = (bx - ax) / len, ny = (by - ay) / len;
            for (float t = 0f; t < len; ) {
                // Each run ends at the dash boundary or the segment end, whichever comes first. A
                // 12 px segment with dash 5 and 3 already used yields runs of 2, 5 and 5, toggling
                // after each.
                float run = Math.min(dash - used, len - t);
                if (draw) Shapes.line(surface, ax + nx * t, ay + ny * t, ax + nx * (t + run),
                        ay + ny * (t + run), width, colour);
                t += run;
                used += run;
                // The small tolerance absorbs float rounding, so a dash that lands a hair short
                // still toggles.
                if (used >= dash - 1e-4f) {
                    used = 0f;
                    draw = !draw;
                }
            }
        }
    }

    // --------------------------------------------------------------- nodes

    private static void drawNodes(PanelSurface surface, Rect viewport, RailMap network,
                                  MapLayout layout, MapView view, Scratch s, float lod) {
        float morph = view.morph();
        // The node index i is also the layout index and the id compared against the selected,
        // hovered and grabbed node.
        for (int i = 0; i < network.nodes().size(); i++) {
            float presence = layout.presence(i, view.previousMode(), view.mode(), morph);
            if (presence < 0.02f) continue;
            var node = network.nodes().get(i);
            float x = view.screenX(layout.x(i, view.previousMode(), view.mode(), morph));
            float y = view.screenY(layout.y(i, view.previousMode(), view.mode(), morph));
            // A 40 px margin keeps large washes and badges of stations just outside the viewport
            // on screen.
            if (!inside(viewport, x, y, 40f)) continue;
            // Focus dimming multiplies into layout presence, so a station both leaving the blend
            // and off the selected line fades on both counts.
            float alpha = presence * nodeAlpha(view, node);
            if (alpha < 0.02f) continue;

            boolean selected = i == view.selectedNode();
            boolean hovered = i == view.hoverNode();
            boolean searched = view.matchesSearch(node.name);
            UUID here = node.presentTrain();

            // state washes underneath the marker
            if (i == view.grabbedNode()) {
                Shapes.circle(surface, x, y, 14.4f, Tokens.alpha(0xFFFF5C90, 0.16f));
                Shapes.arc(surface, x, y, 12.4f, 1.2f, 0, TAU, Tokens.alpha(0xFFFF5C90, 0.70f));
            }
            if (searched) {
                // The pulse swings between 0 and 1, growing the halo by up to 2.5 px at a rate of
                // four radians per clock unit.
                float pulse = 0.5f + 0.5f * (float) Math.sin(view.clock() * 4.0);
                Shapes.circle(surface, x, y, NODE_R + 7.2f + pulse * 2.5f, Tokens.alpha(0xFFFF5C90, 0.30f * alpha));
            }
            if (selected) Shapes.circle(surface, x, y, NODE_R + 6.2f, Tokens.alpha(0xFFFF5C90, 0.34f * alpha));
            else if (hovered) Shapes.circle(surface, x, y, NODE_R + 5.2f, Tokens.alpha(0xFFECEEF2, 0.16f * alpha));

            // complexes and interchanges always keep their markers; plain
            // stops step down to dots at low detail
            if (node.isGroup()) drawComplex(surface, node, x, y, alpha, lod);
            else if (node.isInterchange()) drawInterchange(surface, node, x, y, alpha);
            else if (node.terminus) drawTerminus(surface, node, x, y, alpha);
            else drawStop(surface, node, x, y, alpha, lod);

            // Centre dots are drawn after the marker so they sit on top. A present train takes
            // precedence; otherwise an imminent one blinks with the clock.
            if (here != null) Shapes.circle(surface, x, y, 2.0f, Tokens.alpha(0xFF34D399, alpha));
            else if (node.imminentTrain() != null)
                Shapes.circle(surface, x, y, 1.9f, Tokens.alpha(0xFFFBBF24, alpha * (0.45f + 0.55f * (float) Math.sin(view.clock() * 5.0))));

            // in arrangeable modes, pinned nodes get a small badge
            if (node.pinned && MapLayout.arrangeable(view.mode()) && lod > 0.5f) {
                Shapes.circle(surface, x + INTERCHANGE_R + 1.0f, y - INTERCHANGE_R - 1.0f, 2.6f, Tokens.alpha(0xFF0A0B0E, 0.9f * alpha));
                Shapes.circle(surface, x + INTERCHANGE_R + 1.0f, y - INTERCHANGE_R - 1.0f, 1.7f, Tokens.alpha(0xFFFF5C90, 0.9f * alpha));
            }

            // an assembly platform gets a short arc
            if (node.assembling() && lod > 0.6f) {
                Shapes.arc(surface, x, y, 8.8f, 1.4f, -1.9477875f, 0.75398225f,
                        Tokens.alpha(0xFFFBBF24, 0.85f * alpha));
            }
        }
    }

    /** A platform strip; with enough detail it shows one dot per platform,
     *  lit for occupied ones. */
    private static void drawComplex(PanelSurface surface, RailMap.Node node, float cx, float cy,
                                    float alpha, float lod) {
        // Strip width grows 2.4 px per member platform from 12 px and is capped at 30 px from
        // eight members on.
        int n = node.members.size();
        float width = Math.min(30f, 12f + n * 2.4f);
        Rect strip = new Rect(cx - width * 0.5f, cy - 5.5f, width, 11f);
        // Three stacked rounded rects make a dark casing, a light ring and a dark inner fill.
        Shapes.roundedRect(surface, strip.inset(-1.6f), 7.1f, Tokens.alpha(0xFF0A0B0E, 0.92f * alpha));
        Shapes.roundedRect(surface, strip, 5.5f, Tokens.alpha(0xFFECEEF2, 0.95f * alpha));
        Shapes.roundedRect(surface, strip.inset(1.5f), 4.0f, Tokens.alpha(0xFF0A0B0E, 0.96f * alpha));
        if (lod < 0.45f) return;

        // At most six dots, centred on cx at 3.4 px spacing. The first occupiedPlatforms of them
        // light up, so occupancy shows as a count rather than as which platforms are in use.
        int ticks = Math.min(6, n);
        int occupied = node.occupiedPlatforms();
        float start = cx - (ticks - 1) * 3.4f * 0.5f;
        for (int p = 0; p < ticks; p++) {
            boolean busy = p < occupied;
            Shapes.circle(surface, start + p * 3.4f, cy, 1.35f,
                    Tokens.alpha(busy ? 0xFF34D399 : 0xFF5F6773, (busy ? 0.95f : 0.55f) * alpha));
        }
    }

    private static void drawInterchange(PanelSurface surface, RailMap.Node node, float cx, float cy, float alpha) {
        // A single bullseye ringed by the colours that pass through it.
        Shapes.circle(surface, cx, cy, INTERCHANGE_R + 1.6f, Tokens.alpha(0xFF0A0B0E, 0.94f * alpha));
        int lines = node.lines.size();
        // The ring is split into equal arcs, one per line. Gaps are 10% of an arc, capped at 0.2
        // rad, and each arc starts half a gap in so the gaps are centred between neighbours.
        float seg = TAU / lines;
        float gap = Math.min(0.20f, seg * 0.10f);
        for (int i = 0; i < lines; i++) {
            Shapes.arc(surface, cx, cy, INTERCHANGE_R, 2.6f, i * seg + gap * 0.5f, seg - gap,
                    Tokens.alpha(lineColor(node.lines.get(i)), 0.95f * alpha));
        }
        // A light disc and a dark centre over the coloured arcs leave the bullseye look at any
        // line count.
        Shapes.circle(surface, cx, cy, NODE_R, Tokens.alpha(0xFFECEEF2, 0.92f * alpha));
        Shapes.circle(surface, cx, cy, 3.0f, Tokens.alpha(0xFF0A0B0E, 0.90f * alpha));
    }

    private static void drawTerminus(PanelSurface surface, RailMap.Node node, float cx, float cy, float alpha) {
        // Colour comes from the node's first line, or a neutral grey when it has none.
        int colour = node.lines.isEmpty() ? 0xFF98A0AD : lineColor(node.lines.get(0));
        Shapes.circle(surface, cx, cy, NODE_R + 2.4f, Tokens.alpha(0xFF0A0B0E, 0.94f * alpha));
        Shapes.circle(surface, cx, cy, NODE_R + 1.2f, Tokens.alpha(colour, 0.95f * alpha));
        Shapes.circle(surface, cx, cy, 3.6f, Tokens.alpha(0xFF0A0B0E, 0.92f * alpha));
        // the buffer-stop bar across the marker
        Shapes.rect(surface, cx - NODE_R - 2.6f, cy - 0.9f, (NODE_R + 2.6f) * 2f, 1.8f, Tokens.alpha(colour, 0.95f * alpha));
    }

    private static void drawStop(PanelSurface surface, RailMap.Node node, float cx, float cy, float alpha, float lod) {
        int colour = node.lines.isEmpty() ? 0xFF5F6773 : lineColor(node.lines.get(0));
        // Below 0.35 detail a stop is a 2.2 px dot with no casing or hollow centre.
        if (lod < 0.35f) {
            // too far out even for casings - a solid coloured dot
            Shapes.circle(surface, cx, cy, 2.2f, Tokens.alpha(colour, 0.90f * alpha));
            return;
        }
        // Casing, coloured ring and dark centre, each a separate circle drawn largest first.
        Shapes.circle(surface, cx, cy, NODE_R + 1.4f, Tokens.alpha(0xFF0A0B0E, 0.92f * alpha));
        Shapes.circle(surface, cx, cy, NODE_R, Tokens.alpha(colour, 0.95f * alpha));
        Shapes.circle(surface, cx, cy, NODE_R - 1.7f, Tokens.alpha(0xFF0A0B0E, 0.94f * alpha));
    }

    // -------------------------------------------------------------- trains

    private static void drawTrains(PanelSurface surface, Rect viewport, RailMap network,
                                   MapView view, Scratch s, float lod) {
        // Positions come from the view's motion state rather than the snapshot, so a train with no
        // motion entry is not drawn or recorded.
        for (var state : network.snapshot().trains()) {
            var m = view.motion(state.id);
            if (m == null) continue;
            float x = view.screenX(m.x), y = view.screenY(m.y);
            if (!inside(viewport, x, y, 30f)) continue;
            // Trains on no line get index -1, which skips focus dimming and picks the fallback
            // colour in trainColor.
            int line = network.lineIndexOf(state.id);
            // focus on a selected line dims trains of other lines too
            float dim = line < 0 ? 1f : lineAlpha(view, line);
            if (dim < 0.05f) continue;
            int colour = trainColor(state, line);
            boolean selected = state.id.equals(view.selectedTrain());

            // The trail is drawn first so the marker paints over its newest end.
            if (view.animate() && state.moving()) drawTrail(surface, view, m, colour, dim);
            if (state.unhealthy()) {
                float pulse = 0.4f + 0.6f * (float) Math.sin(view.clock() * 4.5);
                Shapes.circle(surface, x, y, 11f, Tokens.alpha(0xFFFF5A47, 0.30f * pulse * dim));
            }
            // follow-cam: the camera is locked on this dot right now
            if (state.id.equals(view.followTrain())) drawFollowReticle(surface, x, y, view, dim);
            else if (selected) Shapes.circle(surface, x, y, 10f, Tokens.alpha(colour, 0.32f * dim));

            // dark disc, then a heading arrow while moving or a solid dot
            Shapes.circle(surface, x, y, 5.6f, Tokens.alpha(0xFF0A0B0E, 0.95f * dim));
            // The heading arrow appears only while moving and above 0.4 detail; otherwise a solid
            // dot.
            if (state.moving() && lod > 0.4f) drawHeading(surface, x, y, m.headingX, m.headingY, colour, dim);
            else Shapes.circle(surface, x, y, 3.6f, Tokens.alpha(colour, 0.98f * dim));
            // no valid position: hollow centre
            if (!state.positionValid) Shapes.circle(surface, x, y, 1.7f, Tokens.alpha(0xFF0A0B0E, 0.95f * dim));

            if (state.waitingForSignal) {
                Shapes.arc(surface, x, y, 7.4f, 1.5f, 0f, TAU, Tokens.alpha(0xFFFBBF24, 0.80f * dim));
            }
            // Only trains actually drawn are recorded, so drawTrainLabels never labels one that
            // was culled or dimmed away.
            s.trains.add(new TrainMark(state.id, x, y, colour, selected));
        }
    }

    /** A small solid forward arrow - the one shape in the marker language that carries direction. */
    private static void drawHeading(PanelSurface surface, float cx, float cy, float dx, float dy,
                                    int colour, float alpha) {
        // A zero heading falls back to a dot; otherwise the vector is normalised so arrow size
        // does not depend on speed.
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) {
            Shapes.circle(surface, cx, cy, 3.6f, Tokens.alpha(colour, 0.98f * alpha));
            return;
        }
        dx /= len;
        dy /= len;
        float px = -dy, py = dx;
        int tint = Tokens.alpha(colour, 0.98f * alpha);
        // Tip 5.2 px ahead, base 3.0 px behind and 3.1 px to either side.
        surface.tri(cx + dx * 5.2f, cy + dy * 5.2f, tint,
                cx - dx * 3.0f + px * 3.1f, cy - dy * 3.0f + py * 3.1f, tint,
                cx - dx * 3.0f - px * 3.1f, cy - dy * 3.0f - py * 3.1f, tint);
    }

    /** Positions, not ticks: the trail is where the dot actually has been. */
    private static void drawTrail(PanelSurface surface, MapView view, MapView.Motion m, int colour, float dim) {
        if (m.trailCount < 2) return;
        // t runs from 0 at the first segment to 1 at the last. Width grows from 1 to 3.2 px and
        // alpha with t squared, so the far end fades quickly.
        for (int i = 1; i < m.trailCount; i++) {
            float t = (float) i / (m.trailCount - 1);
            float ax = view.screenX(m.trailX(i - 1)), ay = view.screenY(m.trailY(i - 1));
            float bx = view.screenX(m.trailX(i)), by = view.screenY(m.trailY(i));
            // A segment longer than 200 px on screen (40000 squared) is skipped.
            if ((bx - ax) * (bx - ax) + (by - ay) * (by - ay) > 40000f) continue;   // never streak across a jump
            float width = 1.0f + t * 2.2f;
            Shapes.line(surface, ax, ay, bx, by, width, Tokens.alpha(colour, 0.30f * t * t * dim));
        }
    }

    private static void drawFollowReticle(PanelSurface surface, float cx, float cy, MapView view, float dim) {
        // Four arcs, each a tenth of a turn, spaced a quarter turn apart and rotating 0.8 rad per
        // clock unit.
        float spin = view.clock() * 0.8f;
        int tint = Tokens.alpha(0xFFFF5C90, 0.85f * dim);
        for (int i = 0; i < 4; i++) {
            Shapes.arc(surface, cx, cy, 11f, 1.6f, spin + i * (TAU / 4f), TAU / 10f, tint);
        }
        Shapes.circle(surface, cx, cy, 13.5f, Tokens.alpha(0xFFFF5C90, 0.10f * dim));
    }

    // -------------------------------------------------------------- stalls

    /**
     * The wait-for overlay, drawn only while some train has been waiting
     * at a signal for at least 600 ticks.
     */
    private static void drawStalls(PanelSurface surface, Rect viewport, RailMap network, MapView view) {
        var snapshot = network.snapshot();
        boolean any = false;
        // This scan of the snapshot's trains gates the TrainIntel.stalls call, so that call runs
        // only while some train meets the threshold.
        for (var t : snapshot.trains()) {
            if (t.waitingForSignal && t.ticksWaitingForSignal >= 600) {
                any = true;
                break;
            }
        }
        if (!any) return;
        var stalls = TrainIntel.stalls(snapshot);
        if (stalls.isEmpty()) return;
        // The lambda maps a train id to its current screen position, or to null when the view has
        // no motion for it.
        WaitForArt.draw(surface, viewport, stalls,
                id -> {
                    var m = view.motion(id);
                    return m == null ? null : new float[]{view.screenX(m.x), view.screenY(m.y)};
                },
                view.clock(), 1.25f, view.showLabels());
    }

    // -------------------------------------------------------------- labels

    /**
     * Greedy placement, most important first, never letting text land on
     * text. Stations first, then train labels on top - and only when there
     * is detail to spend.
     */
    private static void drawLabels(PanelSurface surface, Rect viewport, RailMap network,
                                   MapLayout layout, MapView view, Scratch s, float lod) {
        if (lod < 0.28f) return;
        float morph = view.morph();
        // Order is recomputed every frame because search hits and selection change ranks.
        Integer[] order = labelOrder(network, view);
        for (int idx : order) {
            var node = network.nodes().get(idx);
            float presence = layout.presence(idx, view.previousMode(), view.mode(), morph);
            // Labels appear only at half presence or more, so text pops in once rather than fading
            // through a mode crossfade.
            if (presence < 0.5f) continue;   // text never tweens across a crossfade
            float alpha = presence * nodeAlpha(view, node);
            if (alpha < 0.08f) continue;
            boolean important = node.isInterchange() || node.terminus || node.isGroup()
                    || idx == view.selectedNode() || view.matchesSearch(node.name);
            // at low detail only interchanges, termini, complexes, the
            // selection and search hits keep their labels
            if (!important && lod < 0.62f) continue;

            float x = view.screenX(layout.x(idx, view.previousMode(), view.mode(), morph));
            float y = view.screenY(layout.y(idx, view.previousMode(), view.mode(), morph));
            if (!inside(viewport, x, y, 20f)) continue;
            // Names are truncated to 118 px at scale 0.75 before measuring, so w matches the drawn
            // text.
            String text = Text.truncate(surface, node.name, 118f, 0.75f);
            float w = surface.textWidth(text, 0.75f);

            // The offset from the marker grows with marker size: 18 px for complexes, 11 for
            // interchanges, 8 otherwise.
            float inset = node.isGroup() ? 18f : node.isInterchange() ? 11f : 8f;
            // Candidates are tried right, left, below, above. The first that fits the viewport and
            // misses every earlier label wins; if none does, the station goes unlabelled.
            Rect[] candidates = {
                    new Rect(x + inset, y - 4.5f, w, 9f),
                    new Rect(x - inset - w, y - 4.5f, w, 9f),
                    new Rect(x - w * 0.5f, y + inset * 0.8f, w, 9f),
                    new Rect(x - w * 0.5f, y - inset * 0.8f - 9f, w, 9f)
            };
            Rect placed = null;
            for (Rect candidate : candidates) {
                if (candidate.x < viewport.x || candidate.right() > viewport.right()
                        || candidate.y < viewport.y || candidate.bottom() > viewport.bottom()) continue;
                if (collides(s.labels, candidate)) continue;
                placed = candidate;
                break;
            }
            if (placed == null) continue;
            // Placed rects are stored grown by 2 px so later labels keep a small gap from this
            // one.
            s.labels.add(placed.inset(-2f));

            // Search hits take the accent ink ahead of importance.
            int ink = view.matchesSearch(node.name) ? 0xFFFF5C90 : important ? 0xFFECEEF2 : 0xFF98A0AD;
            // complexes get a second row with their platform count at high detail
            boolean platformRow = node.isGroup() && lod > 0.75f
                    && placed.y + 18f <= viewport.bottom()
                    && !collides(s.labels.subList(0, s.labels.size() - 1),
                            new Rect(placed.x, placed.y + 9f, w, 9f));
            Rect badge = platformRow
                    ? new Rect(placed.x, placed.y, w, 18f) : placed;
            // The backing plate extends 3 px horizontally and 2 px vertically beyond the text
            // rect.
            surface.roundedRect(badge.inset(-3f, -2f, -3f, -2f), 3f,
                    Tokens.alpha(0xFF0A0B0E, 0.82f * alpha));
            surface.text(text, placed.x, placed.y, Tokens.alpha(ink, alpha), 0.75f);
            if (platformRow) {
                surface.text(node.members.size() + " platforms", placed.x, placed.y + 9f,
                        Tokens.alpha(0xFF5F6773, 0.9f * alpha), 0.75f);
                // reserve the second row so later labels avoid it
                s.labels.add(new Rect(placed.x, placed.y + 9f,
                        w, 9f).inset(-2f));
            }
        }
        // Train labels come last so they give way to every station label already placed.
        if (lod > 0.85f) drawTrainLabels(surface, viewport, network, view, s);
    }

    /** Train labels go on top of station labels and give way to them. */
    private static void drawTrainLabels(PanelSurface surface, Rect viewport, RailMap network,
                                        MapView view, Scratch s) {
        for (var mark : s.trains) {
            var st = network.snapshot().train(mark.train());
            if (st == null) continue;
            // Only selected, unhealthy or hovered trains are labelled.
            if (!mark.selected() && !st.unhealthy() && !st.id.equals(view.hoverTrain())) continue;
            String text = Text.truncate(surface, st.name, 96f, 0.75f);
            float w = surface.textWidth(text, 0.75f);
            Rect candidate = new Rect(mark.x() - w * 0.5f, mark.y() - 18f, w, 9f);
            // A label that collides or leaves the viewport horizontally is dropped; its vertical
            // position is not checked.
            if (collides(s.labels, candidate) || candidate.x < viewport.x || candidate.right() > viewport.right()) continue;
            s.labels.add(candidate.inset(-2f));
            // Unlike station labels, the plate and text here are not faded by focus or presence.
            surface.roundedRect(candidate.inset(-3f, -2f, -3f, -2f), 3f, Tokens.alpha(0xFF0A0B0E, 0.82f));
            surface.text(text, candidate.x, candidate.y, mark.color(), 0.75f);
        }
    }

    /**
     * Node indices sorted by descending labelRank. Arrays.sort on objects is stable, so equal
     * ranks keep index order; the boxed array is what lets a comparator be used.
     */
    private static Integer[] labelOrder(RailMap network, MapView view) {
        Integer[] order = new Integer[network.nodes().size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // highest rank first
        Arrays.sort(order, (l, r) -> Integer.compare(
                labelRank(network.nodes().get(r), r, view),
                labelRank(network.nodes().get(l), l, view)));
        return order;
    }

    /** Label priority: line count and platform count, boosted for search
     *  hits, the selected node, termini and complexes. */
    private static int labelRank(RailMap.Node node, int idx, MapView view) {
        // A three-line terminus with two platforms scores 3 * 4 + 2 + 40 = 54. A search hit adds
        // 1000 and the selection 500.
        int weight = node.lines.size() * 4 + node.members.size();
        if (view.matchesSearch(node.name)) weight += 1000;
        if (idx == view.selectedNode()) weight += 500;
        if (node.terminus) weight += 40;
        if (node.isGroup()) weight += 20;
        return weight;
    }

    /**
     * Strict comparisons mean rects that only share an edge do not collide.
     */
    private static boolean collides(List<Rect> placed, Rect candidate) {
        for (Rect other : placed) {
            if (candidate.x < other.right() && candidate.right() > other.x
                    && candidate.y < other.bottom() && candidate.bottom() > other.y) return true;
        }
        return false;
    }

    // --------------------------------------------------------- chrome bits

    /** A scale bar in round world distances. */
    private static void drawScaleBar(PanelSurface surface, Rect viewport, MapView view) {
        float scale = view.scale();
        if (scale <= 0f) return;
        // the bar only makes sense in a mostly geographic view; otherwise
        // the map is marked as not to scale
        float geo = view.geographicWeight();
        if (geo < 0.35f) {
            surface.text("not to scale", viewport.x + 8f, viewport.bottom() - 14f,
                    Tokens.alpha(0xFF5F6773, 0.8f), 0.75f);
            return;
        }
        // The bar targets about 84 px and snaps up to a round distance. At scale 0.5 that is
        // niceStep(168) = 200 units, a 100 px bar.
        double nice = niceStep(84.0 / scale);
        float bar = (float) (nice * scale);
        // Rounding up puts the bar between 84 and about 210 px, so the width limit can drop it in
        // narrow viewports; a 200 px bar needs a viewport over 364 px wide.
        if (bar < 12f || bar > viewport.w * 0.55f) return;
        float y = viewport.bottom() - 12f;
        int ink = Tokens.alpha(0xFF5F6773, geo);
        Shapes.rect(surface, viewport.x + 8f, y, bar, 1.5f, ink);
        Shapes.rect(surface, viewport.x + 8f, y - 3f, 1f, 7f, ink);
        Shapes.rect(surface, viewport.x + 8f + bar, y - 3f, 1f, 7f, ink);
        // The label sits 4 px right of the bar's end, formatted by TrainIntel.distance.
        surface.text(TrainIntel.distance(nice), viewport.x + 12f + bar, y - 6f, ink, 0.75f);
    }

    /** A compass rose in the top-right corner of the map; north is screen-up. */
    private static void drawCompass(PanelSurface surface, Rect viewport, MapView view) {
        float cx = viewport.right() - 22f, cy = viewport.y + 22f;
        // The compass is always drawn, only dimmed, unlike the scale bar and cursor readout.
        float geo = 0.5f + 0.5f * view.geographicWeight();   // half visible in a diagram, full in a world view
        Shapes.circle(surface, cx, cy, 13f, Tokens.alpha(0xFF0A0B0E, 0.55f * geo));
        Shapes.arc(surface, cx, cy, 11f, 1f, 0, TAU, Tokens.alpha(0xFF323844, geo));
        // the needle: red north, muted south
        int red = Tokens.alpha(0xFFFF5C90, 0.95f * geo);
        // Both needles share a base 2.4 px below centre, so the north needle is 12.4 px long and
        // the south one 7.6 px.
        surface.tri(cx, cy - 11f + 1f, red, cx - 3.4f, cy + 2.4f, red, cx + 3.4f, cy + 2.4f, red);
        int grey = Tokens.alpha(0xFF5F6773, 0.8f * geo);
        surface.tri(cx, cy + 11f - 1f, grey, cx - 3.4f, cy + 2.4f, grey, cx + 3.4f, cy + 2.4f, grey);
        surface.textCenter("N", cx, cy - 11f - 9f, Tokens.alpha(0xFF98A0AD, geo), 0.75f);
    }

    /**
     * Legend order as an index map: the selected line first, then by tier,
     * ties by train count (descending) then by index.
     */
    public static int[] legendOrder(RailMap network, MapView view) {
        // Tiers are computed once into an array so the comparator does not query the snapshot on
        // every comparison.
        var snapshot = network.snapshot();
        Integer[] idx = new Integer[network.lines().size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        int[] tier = new int[idx.length];
        for (int i = 0; i < tier.length; i++)
            tier[i] = i == view.selectedLine() ? -1 : network.lines().get(i).tier(snapshot);
        Arrays.sort(idx, (l, r) -> {
            int c = Integer.compare(tier[l], tier[r]);
            if (c != 0) return c;
            // Within a tier, lines with more scheduled trains come first (trains.size, not the
            // active count), then lower index.
            c = Integer.compare(network.lines().get(r).trains.size(), network.lines().get(l).trains.size());
            return c != 0 ? c : Integer.compare(l, r);
        });
        int[] out = new int[idx.length];
        for (int i = 0; i < out.length; i++) out[i] = idx[i];
        return out;
    }

    /**
     * Line legend with the default row height and text scale, in
     * {@link #legendOrder} order.
     */
    public static int[] drawLegend(PanelSurface surface, Rect rect, RailMap network, MapView view,
                                   List<Rect> rowTops) {
        // Always draws in legendOrder; callers that filter or reorder lines use the full overload
        // with their own order.
        return drawLegend(surface, rect, network, view, rowTops, LEGEND_ROW_H,
                0.75f, legendOrder(network, view));
    }

    /**
     * Renders as many legend rows as fit in the rect, top-down.
     *
     * @param rowTops receives one rect per drawn row (click/hover hit map)
     * @param order   line ids in draw order
     * @return the line ids drawn, in row order
     */
    public static int[] drawLegend(PanelSurface surface, Rect rect, RailMap network, MapView view,
                                   List<Rect> rowTops, float rowH, float tex, int[] order) {
        // rowTops is cleared first, so after the call its entries line up one-to-one with the
        // returned ids.
        rowTops.clear();
        if (rect.isEmpty()) return new int[0];
        var snapshot = network.snapshot();
        int[] shown = new int[order.length];
        int n = 0;
        float top = rect.y;
        for (int line : order) {
            // Stops at the first row that would overflow the rect: a 100 px rect with 26 px rows
            // fits 3.
            if (top + rowH > rect.bottom()) break;
            shown[n++] = line;
            var l = network.lines().get(line);
            // Rows are 2 px shorter than their pitch, leaving a gap between hit rects.
            Rect row = new Rect(rect.x, top, rect.w, rowH - 2f);
            rowTops.add(row);
            boolean top1 = line == view.selectedLine();
            if (top1) surface.roundedRect(row, 4f, 0xFF171A21);
            int colour = lineColor(line);
            float midY = row.centerY();
            // Unlike tierOf, this reads the tier fresh from the snapshot rather than the per-draw
            // cache, so the legend works without a draw in the same frame.
            int tier = !view.dimIdle() || line == view.selectedLine() ? 0 : l.tier(snapshot);
            // Idle lines get a thin grey swatch; tier 1 keeps its colour at 60% alpha.
            float swatch = tier == 2 ? 1.6f : 3.2f;
            Shapes.rect(surface, row.x + 6f, midY - swatch * 0.5f, 16f, swatch,
                    tier == 2 ? Tokens.alpha(0xFF5F6773, 0.70f)
                            : Tokens.alpha(colour, tier == 1 ? 0.6f : 1f));
            // name on the first line, stop count below it
            surface.text(Text.truncate(surface, l.label(network), row.w - 66f, tex),
                    row.x + 28f, row.y + 3f, top1 ? 0xFFECEEF2 : 0xFF98A0AD, tex);
            int fleet = l.activeTrains(snapshot);
            surface.text(Text.truncate(surface, l.nodes.size() + " stops" + (l.loop ? " . circular" : ""),
                            row.w - 66f, tex),
                    row.x + 28f, row.y + 3f + Text.lineHeight(tex), 0xFF5F6773, tex);
            // The count reads running/scheduled trains and turns green when any are running.
            surface.textRightV(fleet + "/" + l.trains.size(), row.right() - 8f, row.centerY(),
                    fleet > 0 ? 0xFF34D399 : 0xFF5F6773, tex);
            top += rowH;
        }
        // The message is chosen from the order array alone, not from how many rows fit.
        if (order.length == 0) {
            surface.textCenterV(network.lines().isEmpty() ? "No scheduled services" : "No match",
                    rect.centerX(), rect.y + 20f, 0xFF5F6773, tex);
        }
        // Trimmed to the rows actually drawn, so the result may be shorter than order.
        return Arrays.copyOf(shown, n);
    }

    /**
     * The selected train's schedule as stations along a rail. Completed
     * stops recede, the progress fill runs to where the train is on its
     * current leg, and the current stop shows the distance left (or
     * "here" when docked).
     */
    public static void drawRouteStrip(PanelSurface surface, Rect rect, RailMap network,
                                      RailSnapshot.TrainState state) {
        if (rect.isEmpty() || state == null) return;
        var stops = state.stops;
        if (stops.isEmpty()) {
            surface.textCenterV("No schedule on this train", rect.centerX(), rect.centerY(),
                    0xFF5F6773, 0.75f);
            return;
        }
        int colour = trainColor(state, network.lineIndexOf(state.id));
        float railY = rect.y + 26f;
        float left = rect.x + 16f, right = rect.right() - 16f;
        // Below 40 px of usable rail the strip draws nothing, not even its header.
        if (right - left < 40f) return;
        int n = stops.size();
        // floorMod keeps indices in range even if currentEntry is negative or past the end, and
        // prev wraps, so stop 0's previous is the last stop.
        int cur = Math.floorMod(state.currentEntry, n);
        int prev = Math.floorMod(cur - 1, n);
        // Docked trains show no leg progress.
        float progress = state.docked() ? 0f : state.legProgress();
        // Stops spread evenly along the rail; a single stop has zero step and is centred.
        float stepX = n > 1 ? (right - left) / (n - 1) : 0f;

        surface.text(Text.track("Route"), rect.x + 16f, rect.y + 4f,
                0xFF5F6773, 0.75f);
        surface.textRight(Text.truncate(surface, state.name, rect.w * 0.4f, 0.75f),
                rect.right() - 16f, rect.y + 4f,
                Tokens.alpha(colour, 0.9f), 0.75f);
        // the rail in grey, with the travelled part filled in the train colour
        Shapes.rect(surface, left, railY - 1.5f, right - left, 3f, Tokens.alpha(0xFF323844, 0.8f));
        // Train position in stop units is prev plus progress when cur directly follows prev. With
        // 5 stops, cur 2 and progress 0.5, trainAt = left + 1.5 * stepX. When cur is 0 the
        // condition fails and trainAt sits at prev, the last stop.
        float trainAt = n > 1
                ? left + (prev + (cur == prev + 1 ? progress : 0f)) * stepX
                : left;
        if (n > 1) {
            Shapes.rect(surface, left, railY - 1.5f, Math.max(0f, trainAt - left), 3f,
                    Tokens.alpha(colour, 0.45f));
        }

        for (int i = 0; i < n; i++) {
            float x = n > 1 ? left + i * stepX : (left + right) * 0.5f;
            // Past stops are those before cur in list order; the marker fill does not affect them.
            boolean past = i < cur;
            boolean current = i == cur;
            float alpha = past ? 0.42f : 1f;
            Shapes.circle(surface, x, railY, current ? 6.0f : 4.4f, Tokens.alpha(0xFF0A0B0E, 0.95f));
            Shapes.circle(surface, x, railY, current ? 4.6f : 3.2f,
                    Tokens.alpha(colour, alpha));
            if (!current) Shapes.circle(surface, x, railY, 1.6f, Tokens.alpha(0xFF0A0B0E, 0.9f));

            // names alternate below and above the rail
            String name = Text.truncate(surface, stops.get(i), n > 1 ? stepX * 1.85f : right - left, 0.75f);
            float w = surface.textWidth(name, 0.75f);
            float labelY = i % 2 == 0 ? railY + 10f : railY - 19f;
            // Label x is clamped so the text stays at least 2 px inside both sides of the rect.
            surface.text(name, Math.max(rect.x + 2f, Math.min(x - w * 0.5f, rect.right() - w - 2f)),
                    labelY, Tokens.alpha(current ? 0xFFECEEF2 : 0xFF98A0AD, alpha), 0.75f);
            if (current) {
                // The current stop shows "here" when docked, otherwise the distance left, placed
                // on the far side of its name from the rail.
                String when = state.docked() ? "here" : TrainIntel.distance(state.distanceToDestination);
                float hw = surface.textWidth(when, 0.75f);
                surface.text(when, Math.max(rect.x + 2f, Math.min(x - hw * 0.5f, rect.right() - hw - 2f)),
                        i % 2 == 0 ? labelY + 10f : labelY - 10f, colour, 0.75f);
            }
        }
        // the train itself, on the leg it is running
        if (!state.docked()) {
            int marker = Tokens.alpha(colour, 0.98f);
            surface.tri(trainAt + 5f, railY, marker,
                    trainAt - 3f, railY - 4.6f, marker,
                    trainAt - 3f, railY + 4.6f, marker);
        }
    }

    // ------------------------------------------------------------- colour

    /** 0xAARRGGBB swatches, cycled by line index. */
    private static final int[] LINE_SERIES = {
            0xFF3B82F6, 0xFFF0417A, 0xFFBC8309, 0xFF0FA97A,
            0xFF8B5CF6, 0xFFE4622A, 0xFF22B8CF, 0xFFD64FD0,
            0xFF8AA828, 0xFF4FAE45, 0xFF9C5A3C, 0xFF6E7BA8
    };

    public static int lineColor(int index) {
        if (index < 0) return 0xFF98A0AD;
        return LINE_SERIES[index % LINE_SERIES.length];
    }

    /**
     * Health outranks signal waits, which outrank docking. Only a healthy train that is neither
     * waiting nor docked takes its line colour, with a fixed accent for trains on no line.
     */
    public static int trainColor(RailSnapshot.TrainState t, int line) {
        if (t.unhealthy()) return 0xFFFF5A47;
        if (t.waitingForSignal) return 0xFFFBBF24;
        if (t.docked()) return 0xFF98A0AD;
        return line < 0 ? 0xFFFF5C90 : lineColor(line);
    }

    // -------------------------------------------------------- composition

    /** Other lines fade into the background while a line is selected, keyed to focus. */
    private static float lineAlpha(MapView view, int line) {
        // At full focus, lines other than the selected one drop to 18% alpha; with no selection
        // nothing dims.
        float focus = view.focus();
        if (focus < 0.01f || view.selectedLine() < 0) return 1f;
        return line == view.selectedLine() ? 1f : 1f - focus * 0.82f;
    }

    /**
     * Stations not on the selected line drop to 28% at full focus; stations on it stay full.
     */
    private static float nodeAlpha(MapView view, RailMap.Node node) {
        float focus = view.focus();
        if (focus < 0.01f || view.selectedLine() < 0) return 1f;
        return node.lines.contains(view.selectedLine()) ? 1f : 1f - focus * 0.72f;
    }

    /**
     * Average on-screen spacing between visible stations, as an LOD factor:
     * 1 means ample room, 0 means a blur of markers. Stations less than half
     * present in the current layout blend are not counted.
     */
    private static float detailScale(Rect viewport, RailMap network, MapLayout layout, MapView view) {
        // Uses the same blended positions and presence test as drawNodes, with a tighter 20 px
        // margin.
        float morph = view.morph();
        int counted = 0;
        for (int i = 0; i < network.nodes().size(); i++) {
            if (layout.presence(i, view.previousMode(), view.mode(), morph) < 0.5f) continue;
            if (!inside(viewport,
                    view.screenX(layout.x(i, view.previousMode(), view.mode(), morph)),
                    view.screenY(layout.y(i, view.previousMode(), view.mode(), morph)), 20f)) continue;
            counted++;
        }
        // No visible stations counts as full detail.
        if (counted == 0) return 1f;
        // Spacing is the side of a square cell if the viewport were shared equally: 100 stations
        // in 800 by 500 give 63.2 px.
        float spacing = (float) Math.sqrt(viewport.w * viewport.h / counted);
        // Continuous, deliberately not snapped to levels
        if (spacing <= LOD_LABELS) return Math.max(0f, spacing / LOD_LABELS * 0.34f);
        if (spacing >= LOD_DETAIL) return 1f;
        return 0.34f + (spacing - LOD_LABELS) / (LOD_DETAIL - LOD_LABELS) * 0.66f;
    }

    /**
     * Lines run from 2.16 px at lod 0 to 3.81 px at lod 1.
     */
    private static float strokeWidth(float lod) {
        return LINE_W * (0.72f + lod * 0.55f);
    }

    /**
     * Inclusive bounds grown by pad on every side, so markers centred just outside still draw.
     */
    private static boolean inside(Rect r, float x, float y, float pad) {
        return x >= r.x - pad && x <= r.right() + pad && y >= r.y - pad && y <= r.bottom() + pad;
    }

    /**
     * Grows holder[0] to at least floats entries, with a 32-float minimum; contents are not kept
     * when it grows.
     */
    private static float[] ensure(float[][] holder, int floats) {
        if (holder[0] == null || holder[0].length < floats) holder[0] = new float[Math.max(floats, 32)];
        return holder[0];
    }

    // Hover tooltips: a text card anchored at the cursor, kept inside the viewport.

    /** Station tooltip: platform occupancy plus a short departure board. */
    public static void drawNodeTooltip(PanelSurface surface, Rect viewport, RailMap network,
                                       RailMap.Node node, double mouseX, double mouseY) {
        List<String> rows = new ArrayList<>();
        if (node.isGroup()) rows.add(node.members.size() + " platforms . "
                + node.occupiedPlatforms() + " occupied");
        var snapshot = network.snapshot();
        int shown = 0;
        // Boards are read per platform, up to 3 each, but the labelled break caps the whole
        // tooltip at 4 departures.
        outer:
        for (var member : node.members) {
            for (var row : TrainIntel.board(snapshot, member, 3)) {
                if (shown >= 4) break outer;
                // The ETA is padded to seven characters before the train name.
                rows.add(pad(row.eta(), 7) + row.train);
                shown++;
            }
        }
        // The fallback row appears only when no platform yielded a departure.
        if (shown == 0) rows.add("nothing scheduled to call here");
        if (node.assembling()) rows.add("assembly platform");
        if (node.packagePorts() > 0) rows.add(node.packagePorts() + " package ports");
        // The accent is the first line's colour, neutral grey when the node has no lines.
        int accent = node.lines.isEmpty() ? 0xFF98A0AD : lineColor(node.lines.get(0));
        tooltip(surface, viewport, mouseX, mouseY, node.name, rows, accent);
    }

    /** Telemetry tooltip beside a train marker. */
    public static void drawTrainTooltip(PanelSurface surface, Rect viewport, RailMap network,
                                        RailSnapshot.TrainState state, double mouseX, double mouseY) {
        List<String> rows = new ArrayList<>();
        rows.add(TrainIntel.status(state));
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
        rows.add(String.format(Locale.ROOT, "%.1f m/s . %d carriages",
                state.metresPerSecond(), state.carriages));
        // The destination row is omitted when the destination name is empty.
        if (!state.destinationName.isEmpty()) {
            rows.add("to " + state.destinationName + " . "
                    + TrainIntel.distance(state.distanceToDestination) + " of track left");
        }
        String route = TrainIntel.route(state, 4);
        if (!route.isEmpty()) rows.add(route);
        int line = network.lineIndexOf(state.id);
        tooltip(surface, viewport, mouseX, mouseY, state.name, rows, trainColor(state, line));
    }

    /**
     * Right-pads with spaces up to width; longer strings come back unchanged.
     */
    private static String pad(String s, int width) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) b.append(' ');
        return b.toString();
    }

    /**
     * The card itself: shadow, rounded dark fill with a hairline border, a
     * line-colour tab as the only saturated mark, and truncated text. Flips
     * to the cursor's left and moves up when it would leave the viewport.
     */
    private static void tooltip(PanelSurface surface, Rect viewport, double mouseX, double mouseY,
                                String title, List<String> lines, int accent) {
        // Width fits the widest of the title at scale 1 and the rows at 0.75, plus 22 px of
        // padding, capped at 290 px; longer text is truncated.
        float width = surface.textWidth(title, 1.0f) + 22f;
        for (String line : lines) width = Math.max(width, surface.textWidth(line, 0.75f) + 22f);
        width = Math.min(width, 290f);
        // Height is a 22 px title band, 11 px per row and 8 px of bottom padding, so 3 rows give
        // 63 px.
        float height = 22f + lines.size() * 11f + 8f;
        float x = (float) mouseX + 14f;
        float y = (float) mouseY + 12f;
        // If the card would pass the right edge it flips to the cursor's left; if it would pass
        // the bottom it is pulled up flush.
        if (x + width > viewport.right()) x = (float) mouseX - 14f - width;
        if (y + height > viewport.bottom()) y = viewport.bottom() - height;
        // The top-left clamp comes last, so on a viewport smaller than the card the top-left
        // corner stays visible.
        x = Math.max(viewport.x, x);
        y = Math.max(viewport.y, y);
        Rect box = new Rect(x, y, width, height);

        surface.shadow(box.inset(-2f), 8f, 10f, 0x90000000);
        surface.card(box, 8f, 0xFF1E222B, 0xFF323844);
        // accent tab, not an accent border
        Shapes.roundedRect(surface, new Rect(box.x + 7f, box.y + 8f, 3f, 10f), 1.5f, accent);

        surface.text(Text.truncate(surface, title, width - 24f, 1.0f),
                box.x + 15f, box.y + 7f, 0xFFECEEF2, 1.0f);
        float rowY = box.y + 22f;
        for (String line : lines) {
            surface.text(Text.truncate(surface, line, width - 20f, 0.75f),
                    box.x + 11f, rowY, 0xFF5F6773, 0.75f);
            rowY += 11f;
        }
    }
}
