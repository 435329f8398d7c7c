/*
 * Renders a three-dimensional survey scene onto a flat panel surface: a bounding room, the relief
 * grid, bowl rings and wave fronts, the cached point cloud of veins, caverns and liquids, and then
 * marks, rig labels, callouts and a compass. Every drawing step works through one ScanCamera,
 * which scan builds from a Scan settings object. pick rebuilds the same camera so cursor hits
 * match what was drawn. The point cloud is built once per scene and content settings and kept in a
 * small static cache that drawing and picking share. Overlays that place text register their
 * rectangles in Scan.labels so later labels can avoid them, which makes the call order inside scan
 * matter.
 */
package com.alsator.statsmk3.page;

import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.archive.ArchiveBlow;
import com.alsator.seismic.archive.ScanCamera;
import com.alsator.seismic.archive.SurveyFinds;
import com.alsator.seismic.archive.SurveyScene;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws a survey scene (vein points, bowls, the relief and overlays) through one shared camera.
 */
@OnlyIn(Dist.CLIENT)
public final class SurveyKit {

    /**
     * Holds only static members and is never instantiated.
     */
    private SurveyKit() {
    }

    /** Point classes: ore, caverns, water and lava. */
    static final int ORE = 0, VOID = 1, WATER = 2, LAVA = 3;

    /** Most focus glows drawn in one scan. */
    static final int MAX_GLOWS = 64;

    static final int MAX_LIP_SEGMENTS = 192;

    /** Line budget for the relief grid; the grid step doubles until it fits. */
    static final int MAX_TERRAIN_LINES = 300;

    /** The cavern tint. */
    public static final int VOID_HAZE = 0xFFC3C8D0;

    /**
     * The colour an entry is drawn in: a haze for caverns, the catalogue colour, made opaque,
     * for everything else.
     */
    public static int colour(String target, int kind) {
        // Cavern entries ignore kind and the catalogue and always get the fixed haze.
        if ("create_stats:voids".equals(target)) return VOID_HAZE;
        // OR-ing in the top byte forces full alpha whatever alpha the catalogue colour carries, so
        // later alpha scaling always starts from 255.
        return 0xFF000000 | SeismicCatalog.colour(target, kind);
    }

    /** A legend chip for one entry, in the same language the scope draws it. */
    public static void swatch(PanelSurface surface, Rect r, String target, int kind) {
        // Each branch mirrors how classOf sorts the target, so the chip matches the point class
        // drawn in the scan.
        if ("create_stats:voids".equals(target)) {
            Shapes.roundedRectOutline(surface, r, 1f, Math.max(1f, r.w * 0.18f), VOID_HAZE);
        } else if ("create_stats:liquids".equals(target)) {
            // Liquids get a two-tone chip whatever kind is passed: kind 0 on the left and kind 1
            // on the right, the two overlapping near the middle.
            Shapes.roundedRect(surface, new Rect(r.x, r.y, r.w * 0.6f, r.h), 1f, colour(target, 0));
            Shapes.roundedRect(surface, new Rect(r.x + r.w * 0.5f, r.y, r.w * 0.5f, r.h), 1f, colour(target, 1));
        } else {
            Shapes.roundedRect(surface, r, 1f, colour(target, kind));
        }
    }

    /**
     * Only the cavern and liquid targets are special; every other target counts as ore. For
     * liquids, kind 0 is lava and any other kind is water, so kind 1 and kind 7 both give WATER.
     */
    static int classOf(String target, int kind) {
        if ("create_stats:voids".equals(target)) return VOID;
        if ("create_stats:liquids".equals(target)) return kind == 0 ? LAVA : WATER;
        return ORE;
    }

    /**
     * What any caller may vary when drawing a scan.
     */
    public static final class Scan {
        /* view */
        public double yaw = 32, pitch = 30, zoom = 1.0;
        /* content */
        /** Most ore cells drawn. */
        public int budget = 2400;
        /** Most cloud cells for caverns and liquids before their grain coarsens. */
        public int cloud = 1400;
        /**
         * Switches for the optional overlays that scan draws. ruler also needs room and a pitch
         * under 75 degrees, and callouts also need a reference point.
         */
        public boolean room = true, bowls = true, rigs = true, compass = true, ruler = true,
                callouts = true;
        /**
         * Upper bound on callouts per scan, counting the selected vein's callout.
         */
        public int maxCallouts = 4;
        /** Right-rail width reserved for callouts; zero places callouts beside their points. */
        public float rail = 0;
        /**
         * Targets left out of the point cloud, bowls and callouts. It is part of the point cache
         * key, so changing it builds a new point set.
         */
        public Set<String> hidden = Set.of();
        /**
         * An empty string means nothing is focused. While it is set, other targets are dimmed, and
         * only an ore target gets glows.
         */
        public String focus = "";
        /**
         * A NaN sliceLo turns slicing off; the point tests in pick and finds accept heights up to
         * sliceHi + 1.
         */
        public double sliceLo = Double.NaN, sliceHi = Double.NaN;
        /** The selected vein; other bodies are dimmed and this one is ringed. */
        public SurveyScene.Body selected;
        /* motion */
        /** The scan clock in ticks; {@code Long.MIN_VALUE} turns animation off. */
        public long now = Long.MIN_VALUE;
        /* reference */
        /** The reference point; NaN in {@code refX} means there is none. */
        public double refX = Double.NaN, refY, refZ;
        /* style */
        public float micro = 0.75f, label = 0.75f;
        /** Colour distant ore points fade toward. */
        public int ground = 0xff111318;
        /**
         * Ore point size is the camera scale times pointFill, never below minPoint pixels; cloud
         * points use 1.5 times minPoint as their floor.
         */
        public float pointFill = 0.86f, minPoint = 1.8f;
        public boolean terrain = true;
        /**
         * The starting grid step for the relief. terrain doubles it further when the grid would
         * exceed MAX_TERRAIN_LINES, and values below 1 act as 1.
         */
        public int terrainStep = 1;
        /* geometry */
        /** The camera frame; null frames the computed scene box. */
        public double[] frame;
        /** Pins the orbit centre instead of deriving it from the frame. */
        public double[] centre;
        /** A bowl drawn as a dome, if any. */
        public SurveyScene.Bowl dome;
        /* overlays */
        public boolean glow = true;
        /**
         * A world point (x, y, z) that the reference mark draws a faint line toward; null draws
         * none.
         */
        public double[] toward;
        /**
         * Rig label numbers keyed by ArchiveBlow.key of the rig position. Rigs missing from the
         * map fall back to their 1-based order in the scene.
         */
        public Map<Long, Integer> rigNumbers = Map.of();
        /**
         * Enables the reference mark, which also needs a finite refX.
         */
        public boolean here = true;
        /** A dig target: a dashed column from the ground down to this block. */
        public int[] dig;
        /** Label rectangles placed this frame; cleared at the start of each scan. */
        final List<Rect> labels = new ArrayList<>();
    }

    /* ------------------------------------------------------------ points, cached */

    /** The point cloud of one scene: cavern and liquid cloud cells first, then ore cells. */
    static final class Points {
        /**
         * Count of filled entries. The arrays can be longer, and only indices below n are valid.
         */
        int n;
        /**
         * Point centres in world coordinates, offset half a block or half a lattice block from the
         * integer corner.
         */
        float[] x, y, z;
        /**
         * Point class per entry (ORE, VOID, WATER or LAVA), stored as a byte.
         */
        byte[] cls;
        /**
         * Edge length in blocks: the cloud grain for cavern and liquid points, 1 for ore.
         */
        float[] size;
        /**
         * Opaque draw colour per point, and an index into bodies.
         */
        int[] colour, body;
        /**
         * ores counts the ore points actually stored; cloudGrain is the lattice size the cloud
         * ended with, from 2 to 16.
         */
        int ores, cloudGrain;
        /** Bodies in index order; {@code body[k]} resolves through here. */
        final List<SurveyScene.Body> bodies = new ArrayList<>();
    }

    /** Access-ordered; keeps the point sets of the four most recently used scenes. */
    private static final Map<SurveyScene, Map<String, Points>> CACHE = new LinkedHashMap<>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SurveyScene, Map<String, Points>> eldest) {
            // An access-ordered LinkedHashMap counts get and computeIfAbsent as use, so adding a
            // fifth scene evicts the one used longest ago.
            return size() > 4;
        }
    };

    /**
     * Returns the cached point set for a scene and its content settings, building it on a miss. It
     * is synchronized because the cache is static and shared. finds and pick pass the same budget,
     * cloud and hidden values, so both see the same Points and the same body indices.
     */
    static synchronized Points points(SurveyScene scene, int budget, int cloud, Set<String> hidden) {
        Map<String, Points> byWorld = CACHE.computeIfAbsent(scene, key -> new HashMap<>());
        // TreeSet sorts the hidden targets, so the key does not depend on set iteration order:
        // budget 2400, cloud 1400 and hidden {b, a} give "2400/1400/[a, b]".
        String key = budget + "/" + cloud + "/" + new TreeSet<>(hidden);
        Points cached = byWorld.get(key);
        if (cached == null) {
            cached = build(scene, budget, cloud, hidden);
            // Caps the variants per scene. Once more than 16 keys are stored, all are dropped
            // before the new one goes in, so the map then holds just this one.
            if (byWorld.size() > 16) byWorld.clear();
            byWorld.put(key, cached);
        }
        return cached;
    }

    /**
     * Builds the point arrays in two passes. Cavern and liquid bodies become cloud points on a
     * coarsened lattice, then ore cells fill the remaining room in catalogue rank order. The ore
     * count is capped at budget, while every cloud lattice block is kept.
     */
    private static Points build(SurveyScene scene, int budget, int cloud, Set<String> hidden) {
        Points p = new Points();

        /* Count ore cells; caverns and liquids go to the cloud. */
        int ores = 0;
        List<SurveyScene.Body> cavern = new ArrayList<>();
        for (SurveyScene.Layer layer : scene.layers) {
            if (hidden.contains(layer.target)) continue;
            for (SurveyScene.Body body : layer.bodies) {
                // Only the count matters for ore here; non-ore bodies are collected so fold can
                // work on them as a list.
                if (classOf(body.target, body.kind) == ORE) ores += body.cells.length;
                else cavern.add(body);
            }
        }
        int[] grain = new int[1];
        grain[0] = 2;

        /* Coarsen the cloud grain until it fits the cloud budget, up to 16. */
        List<int[]> cells = fold(cavern, grain[0]);
        // Doubles the lattice size through 2, 4, 8 and 16 until the folded block count fits the
        // cloud budget, and stops at 16 even if still over. If grain 2 gives 5000 blocks and grain
        // 4 gives 900, with cloud 1400 the loop stops at 4.
        while (count(cells) > cloud && grain[0] < 16) {
            grain[0] *= 2;
            cells = fold(cavern, grain[0]);
        }

        p.cloudGrain = grain[0];
        // Room for every cloud block plus at most budget ore points. The size is at least 1, so
        // the arrays exist even for an empty scene, in which case n stays 0.
        p.x = new float[Math.max(1, Math.min(ores, budget) + count(cells))];
        p.y = new float[p.x.length];
        p.z = new float[p.x.length];
        p.cls = new byte[p.x.length];
        p.size = new float[p.x.length];
        p.colour = new int[p.x.length];
        p.body = new int[p.x.length];

        // cells.get(b) lines up with cavern.get(b) because fold emits one entry per body in list
        // order. Cloud bodies take the first indices in bodies.
        for (int b = 0; b < cavern.size(); b++) {
            SurveyScene.Body body = cavern.get(b);
            int bodyIndex = p.bodies.size();
            p.bodies.add(body);
            int cls = classOf(body.target, body.kind);
            int[] cell = cells.get(b);
            // Each folded entry is a flat run of x, y, z triples.
            for (int i = 0; i + 2 < cell.length; i += 3) {
                int k = p.n++;
                // Shifts from the lattice corner to the block centre: a block at x = -4 with grain
                // 4 is drawn at -2.
                p.x[k] = cell[i] + grain[0] * 0.5f;
                p.y[k] = cell[i + 1] + grain[0] * 0.5f;
                p.z[k] = cell[i + 2] + grain[0] * 0.5f;
                p.cls[k] = (byte) cls;
                p.size[k] = grain[0];
                p.colour[k] = colour(body.target, body.kind);
                p.body[k] = bodyIndex;
            }
        }

        /* Ore by catalogue rank, until the arrays are full. */
        List<SurveyScene.Layer> ranked = new ArrayList<>(scene.layers);
        // The arguments are swapped, so layers run in descending catalogue order and higher-ranked
        // ores claim the budget first.
        ranked.sort((l, r) -> SeismicCatalog.compare(r.target, l.target));
        for (SurveyScene.Layer layer : ranked) {
            // Liquid layers classify as LAVA with kind 0 and caverns as VOID, so only visible ore
            // layers pass.
            if (hidden.contains(layer.target) || classOf(layer.target, 0) != ORE) continue;
            for (SurveyScene.Body body : layer.bodies) {
                // Every ore body of a visible layer is registered in bodies, even if the arrays
                // filled before any of its cells fit.
                int bodyIndex = p.bodies.size();
                p.bodies.add(body);
                for (int cell : body.cells) {
                    // Once the arrays are full, the remaining cells of lower-ranked ores are
                    // dropped.
                    if (p.n >= p.x.length) break;
                    int k = p.n++;
                    // Ore cells are single blocks, so +0.5 puts the point at the block centre.
                    p.x[k] = body.cellX(cell) + 0.5f;
                    p.y[k] = body.cellY(cell) + 0.5f;
                    p.z[k] = body.cellZ(cell) + 0.5f;
                    p.cls[k] = 0;
                    p.size[k] = 1f;
                    p.colour[k] = colour(body.target, body.kind);
                    p.body[k] = bodyIndex;
                    p.ores++;
                }
            }
        }
        return p;
    }

    /** Snaps each body's cells onto a world-aligned lattice of the given grain, keeping one
    entry (x, y, z triple) per occupied lattice block. */
    private static List<int[]> fold(List<SurveyScene.Body> cavern, int grain) {
        // Emits one list entry per body, even an empty one, so indices stay aligned with the input
        // list.
        List<int[]> out = new ArrayList<>(cavern.size());
        for (SurveyScene.Body body : cavern) {
            // Duplicates are removed within a body only; two bodies sharing a lattice block both
            // keep it.
            Set<Long> seen = new HashSet<>();
            int[] buf = new int[body.cells.length * 3];
            int n = 0;
            for (int cell : body.cells) {
                // floorDiv rounds toward negative infinity, so negative coordinates snap down:
                // with grain 4, x = -3 gives -1 * 4 = -4 rather than 0.
                int cx = Math.floorDiv(body.cellX(cell), grain) * grain;
                int cy = Math.floorDiv(body.cellY(cell), grain) * grain;
                int cz = Math.floorDiv(body.cellZ(cell), grain) * grain;
                // Packs the snapped x into the upper bits and the low 20 bits of y and z below it.
                // set.add returns false for a block already seen.
                if (seen.add(((long) cx << 40) ^ ((long) (cy & 0xFFFFF) << 20) ^ (long) (cz & 0xFFFFF))) {
                    buf[n++] = cx;
                    buf[n++] = cy;
                    buf[n++] = cz;
                }
            }
            // Trims the buffer, which was sized for one triple per cell, to the triples actually
            // written.
            out.add(Arrays.copyOf(buf, n));
        }
        return out;
    }

    /**
     * Counts triples, not ints.
     */
    private static int count(List<int[]> sets) {
        int n = 0;
        for (int[] s : sets) n += s.length / 3;
        return n;
    }

    /** The scene extent with a small margin on every side. */
    public static double[] box(SurveyScene scene) {
        int[] e = scene.extent();
        // Treats e[0..2] as the low corner and e[3..5] as the high one and pads them unevenly: 2
        // blocks before the minimum x and z and 3 after the maximum, 1 below the minimum y and 2
        // above the maximum.
        return new double[] {e[0] - 2.0, e[1] - 1.0, e[2] - 2.0, e[3] + 3.0, e[4] + 2.0, e[5] + 3.0};
    }

    /** The camera fitted to the frame (or scene box), optionally pinned to {@code centre}. */
    public static ScanCamera camera(SurveyScene scene, Rect body, Scan c) {
        // A caller frame replaces the scene box entirely.
        double[] b = c.frame != null ? c.frame : box(scene);
        // The fitted camera also supplies the scale that a pinned camera reuses.
        ScanCamera cam = ScanCamera.fit(c.yaw, c.pitch, b[0], b[1], b[2], b[3], b[4], b[5],
                body.x, body.y, body.w, body.h, 0.06, c.zoom);
        // Only a full, finite centre pins the orbit; otherwise the fitted camera is returned. The
        // pinned camera keeps the fitted scale and puts the centre in the middle of the given
        // rect, so the zoom stays the same while the view point moves.
        if (c.centre != null && c.centre.length >= 3
                && Double.isFinite(c.centre[0]) && Double.isFinite(c.centre[1]) && Double.isFinite(c.centre[2])) {
            return new ScanCamera(c.yaw, c.pitch, cam.scale, c.centre[0], c.centre[1], c.centre[2], body.centerX(), body.centerY());
        }
        return cam;
    }

    /** Which vein is under the cursor, judged by the projected points within {@code radius}.
     * Once an ore point is in range, cloud points are ignored; otherwise the nearest wins. */
    public static SurveyScene.Body pick(SurveyScene scene, Rect body, Scan c, double px, double py, double radius) {
        // Shrinks the rect by the rail exactly as scan does, so the picking camera matches the
        // drawn one.
        ScanCamera camera = camera(scene, c.rail > 0 ? new Rect(body.x, body.y, body.w - c.rail, body.h) : body, c);
        Points cloud = points(scene, c.budget, c.cloud, c.hidden);
        double[] at = new double[3];
        SurveyScene.Body best = null;
        // Squared pixel distances avoid square roots; only points within radius can win.
        double bestD = radius * radius;
        boolean kept = false;
        for (int i = 0; i < cloud.n; i++) {
            boolean ore = cloud.cls[i] == ORE;
            // Once an ore point has won, cloud points can no longer replace it.
            if (kept && !ore) continue;
            // Points outside the slice are skipped, with the same bounds finds uses for dimming.
            if (!Double.isNaN(c.sliceLo) && (cloud.y[i] < c.sliceLo || cloud.y[i] > c.sliceHi + 1)) continue;
            // Points that finds leaves undrawn, outside the caller frame or awaiting their echo,
            // cannot be picked.
            if (c.frame != null && (cloud.x[i] < c.frame[0] || cloud.x[i] > c.frame[3]
                    || cloud.y[i] < c.frame[1] || cloud.y[i] > c.frame[4]
                    || cloud.z[i] < c.frame[2] || cloud.z[i] > c.frame[5])) continue;
            SurveyScene.Body mine = cloud.bodies.get(cloud.body[i]);
            if (c.now != Long.MIN_VALUE && mine.newest != Long.MIN_VALUE
                    && c.now - (mine.newest + mine.echo) < 0 && c.now >= mine.newest
                    && mine.oldest == mine.newest) continue;
            camera.project(cloud.x[i], cloud.y[i], cloud.z[i], at);
            double dx = at[0] - px, dy = at[1] - py, d = dx * dx + dy * dy;
            // The first ore point within radius takes over even if a cloud point was closer; after
            // that, ore points compete by distance. With radius 6, a cloud point at 2 px wins
            // first, an ore point at 5 px then replaces it, and a later ore point at 3 px replaces
            // that.
            if (d <= bestD || (ore && !kept && d <= radius * radius)) {
                bestD = d;
                best = cloud.bodies.get(cloud.body[i]);
                kept = ore;
            }
        }
        return best;
    }

    /** A frame around a bowl: its recorded radius (at least 4) around it, down to the floor at most. */
    public static double[] boxOf(SurveyScene.Bowl bowl) {
        // The radius is at least 4 blocks. A bowl at (10, 64, 20) with recorded 2 and floor 50
        // gets r = 4 and a frame spanning 6.5..14.5, 60..65 and 16.5..24.5.
        double r = Math.max(4, bowl.recorded);
        return new double[] {
            bowl.x + 0.5 - r, Math.max(bowl.floor, bowl.y - r), bowl.z + 0.5 - r,
            bowl.x + 0.5 + r, bowl.y + 1, bowl.z + 0.5 + r
        };
    }

    /**
     * Draw the scan figure into {@code body} and return the camera it was drawn with.
     */
    public static ScanCamera scan(PanelSurface surface, Rect body, SurveyScene scene, Scan c) {
        // Labels must be cleared first, because here, rigs and callouts read and extend this list
        // during one scan.
        c.labels.clear();
        /* The field leaves the right rail free for callouts. */
        Rect field = c.rail > 0
                ? new Rect(body.x, body.y, body.w - c.rail, body.h)
                : body;
        // The camera is fitted to the field without the rail. room, terrain, bowls, finds, ruler
        // and callouts clip to the full body, while the reference mark, dig column and compass use
        // the field.
        ScanCamera camera = camera(scene, field, c);
        double[] b = c.frame != null ? c.frame : box(scene);
        if (c.room) room(surface, body, camera, b, c);
        // advanceLayer is called between the room, the ground features, the point cloud and the
        // overlays, and the groups run in that order.
        surface.advanceLayer();
        if (c.terrain) terrain(surface, body, camera, scene.surface, c);
        if (c.dome != null) dome(surface, body, camera, c.dome, c);
        if (c.bowls) bowls(surface, body, camera, scene, c);
        surface.advanceLayer();
        finds(surface, body, camera, scene, c);
        surface.advanceLayer();
        // Rigs run before here and callouts, so the rectangles they register are already in
        // c.labels when those place text.
        if (c.rigs) rigs(surface, body, camera, scene, c);
        if (c.here) here(surface, field, camera, c);
        if (c.dig != null) dig(surface, field, camera, scene.surface, c);
        /* No ruler when looking nearly straight down. */
        if (c.ruler && c.room && camera.pitch < 75) ruler(surface, body, camera, b, c);
        // Callouts run after rigs and the reference mark, so their placement can avoid those
        // labels.
        if (c.callouts) callouts(surface, body, camera, scene, c);
        if (c.compass) compass(surface, field, camera, c);
        return camera;
    }

    /* ------------------------------------------------------------------ room */

    static void room(PanelSurface surface, Rect body, ScanCamera camera, double[] b, Scan c) {
        double x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4], z1 = b[5];
        /* The back corner as seen from the camera's yaw, and the opposite sides. */
        double yawRad = Math.toRadians(camera.yaw);
        // Picks the back corner from the yaw. With yaw 32, sin is positive so ex = x1, and -cos is
        // negative so ez = z0; the back corner is (x1, z0), and fx, fz are the opposite sides.
        double ex = Math.sin(yawRad) >= 0 ? x1 : x0;
        double ez = -Math.cos(yawRad) <= 0 ? z0 : z1;
        double fx = ex == x1 ? x0 : x1;
        double fz = ez == z0 ? z1 : z0;

        // Two strengths of one colour: the stronger for edges, the fainter for grid lines.
        int ink = Tokens.alpha(-13486012, 0.85f), hint = Tokens.alpha(-13486012, 0.30f);
        float w = hairWidth(c);

        // The floor grid and outline are drawn only when the camera reports looking from above.
        if (camera.fromAbove()) {
            // Grid lines fall on 16-block boundaries, starting at the first multiple of 16 inside
            // the box.
            for (int x = ceil16(x0); x <= x1; x += 16) hair(surface, body, camera, x, y0, z0, x, y0, z1, w, hint);
            for (int z = ceil16(z0); z <= z1; z += 16) hair(surface, body, camera, x0, y0, z, x1, y0, z, w, hint);
            hair(surface, body, camera, x0, y0, z0, x1, y0, z0, w, ink);
            hair(surface, body, camera, x0, y0, z1, x1, y0, z1, w, ink);
            hair(surface, body, camera, x0, y0, z0, x0, y0, z1, w, ink);
            hair(surface, body, camera, x1, y0, z0, x1, y0, z1, w, ink);
        }

        /* Height lines every 16 blocks on the two back walls, then their vertical edges. */
        for (int y = ceil16(y0); y <= y1; y += 16) {
            hair(surface, body, camera, ex, y, z0, ex, y, z1, w, hint);
            hair(surface, body, camera, x0, y, ez, x1, y, ez, w, hint);
        }
        // The back corner's vertical edge is inked; the two other vertical back-wall edges are
        // faint.
        hair(surface, body, camera, ex, y0, ez, ex, y1, ez, w, ink);
        hair(surface, body, camera, ex, y0, fz, ex, y1, fz, w, hint);
        hair(surface, body, camera, fx, y0, ez, fx, y1, ez, w, hint);
    }

    /**
     * Rounds up to a multiple of 16: -20 gives ceil(-1.25) = -1, so -16, and 17 gives 32.
     */
    private static int ceil16(double v) {
        return (int) Math.ceil(v / 16) * 16;
    }

    /**
     * Never thinner than 0.6 pixels; micro 0.75 gives 0.6375.
     */
    static float hairWidth(Scan c) {
        return Math.max(0.6f, c.micro * 0.85f);
    }

    /** Height labels every 16 blocks, left of whichever back-wall side edge projects further left. */
    static void ruler(PanelSurface surface, Rect body, ScanCamera camera, double[] b, Scan c) {
        // Makes the same back-corner choice as room, so the labels sit on a wall that room drew.
        double yawRad = Math.toRadians(camera.yaw);
        double ex = Math.sin(yawRad) >= 0 ? b[3] : b[0];
        double ez = -Math.cos(yawRad) <= 0 ? b[2] : b[5];
        double fx = ex == b[3] ? b[0] : b[3];
        double fz = ez == b[2] ? b[5] : b[2];

        double[] pa = new double[3];
        double[] pb = new double[3];
        camera.project(ex, b[1], fz, pa);
        camera.project(fx, b[1], ez, pb);
        // Of the two back-wall side edges, the one whose foot projects further left gets the
        // labels, keeping them on the left of the figure.
        boolean onXWalls = pa[0] < pb[0];
        double wx = onXWalls ? ex : fx;
        double wz = onXWalls ? fz : ez;
        float lineH = Text.lineHeight(c.micro);
        // Starts far below any real position, so the first label never counts as overlapping.
        float lastY = -Float.MAX_VALUE;
        for (int y = ceil16(b[1]); y <= b[4]; y += 16) {
            camera.project(wx, y, wz, pa);
            String text = "Y " + y;
            float tw = surface.textWidth(text, c.micro);
            float tx = (float) pa[0] - tw - 4;
            float ty = (float) pa[1] - lineH * 0.5f;
            // Labels that would leave the body at the left, top or bottom are dropped, not moved.
            if (tx < body.x || ty < body.y || ty + lineH > body.bottom()) continue;
            /* Skip a label that would overlap the previous one. */
            if (Math.abs(ty - lastY) < lineH + 1) continue;
            surface.text(text, tx, ty, -10524813, c.micro);
            lastY = ty;
        }
    }

    /**
     * Draws one dashed ring per bowl position following the relief. While animation is on, it then
     * draws the expanding wave front of each recent bowl.
     */
    static void bowls(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene scene, Scan c) {
        /* One ring per position, at the largest recorded radius. */
        Map<String, Float> richest = new HashMap<>();
        Map<String, SurveyScene.Bowl> kept = new HashMap<>();
        for (SurveyScene.Bowl bowl : scene.bowls) {
            if (c.hidden.contains(bowl.target) || bowl.recorded < 1) continue;
            // Bowls at the same block position share one ring.
            String key = bowl.x + "," + bowl.y + "," + bowl.z;
            // The comparison is strict, so the first bowl at a position wins ties. Bowls with
            // recorded below 1 never reach this point.
            if (bowl.recorded > richest.getOrDefault(key, 0f)) {
                richest.put(key, bowl.recorded);
                kept.put(key, bowl);
            }
        }
        float w = hairWidth(c);
        double[] at = new double[3], edge = new double[3];
        double elev = Math.sin(Math.toRadians(camera.pitch));
        int ink = Tokens.alpha(-6774611, 0.4f);
        /* The side count shares a total budget across all rings. */
        int maxSides = Math.max(12, 384 / Math.max(1, kept.size()));
        for (var entry : kept.entrySet()) {
            SurveyScene.Bowl best = entry.getValue();
            double r = richest.get(entry.getKey());
            // Uses about half a segment per pixel of radius, clamped to 24..96 and then to the
            // shared limit. Radius 8 at scale 4 gives 16, which is raised to 24 and kept, since 24
            // is at most 38.
            int sides = Math.min(maxSides, Math.max(24, Math.min(96, (int) (r * camera.scale * 0.5))));
            double px = Double.NaN, py = Double.NaN;
            // Runs to i = sides, so the last point returns to angle 2π and closes the ring.
            for (int i = 0; i <= sides; i++) {
                double t = 2 * Math.PI * i / sides;
                double wx = best.x + 0.5 + Math.cos(t) * r;
                double wz = best.z + 0.5 + Math.sin(t) * r;
                /* The ring follows the relief. */
                double wy = groundAt(scene.surface, wx, wz, best.y) + 0.5;
                camera.project(wx, wy, wz, edge);
                // Draws segment 1, then pairs 4–5, 8–9 and so on, which gives a dashed ring.
                if (i > 0 && (i / 2) % 2 == 0) hairLine(surface, body, (float) px, (float) py, (float) edge[0], (float) edge[1], w, ink);
                px = edge[0];
                py = edge[1];
            }
        }

        if (c.now != Long.MIN_VALUE) {
            for (SurveyScene.Bowl b : scene.bowls) {
                // age is in scan ticks since the bowl's recorded time.
                long age = c.now - b.at;
                int reach = SeismicWave.listenTicks(b.reach);
                // Skips bowls not yet fired, bowls more than 30 ticks past their listen window,
                // and hidden targets.
                if (age < 0 || age > reach + 30 || c.hidden.contains(b.target)) continue;
                // The front never draws past the bowl's reach. fade stays 1 until age passes
                // scanTicks, then falls linearly to 0 at listenTicks + 30; with scanTicks 40 and
                // listenTicks 100, age 100 gives 1 - 60/90 ≈ 0.33.
                double r = Math.min(b.reach, SeismicWave.frontAt(age));
                /* Full strength while scanning, fading out over the rest of the listen window. */
                float fade = (float) Math.max(0, 1 - Math.max(0, age - (double) SeismicWave.scanTicks(b.reach)) / (reach + 30.0 - SeismicWave.scanTicks(b.reach)));
                camera.project(b.x + 0.5, b.y, b.z + 0.5, at);
                /* The wave front: a ground ellipse and an upper half-circle. */
                double rx = r * camera.scale;
                // The ground ellipse is flattened by sin(pitch), so it is a full circle from
                // straight above and a line from the side.
                ellipse(surface, body, at[0], at[1], rx, rx * elev, 0, 2 * Math.PI, hairWidth(c) * 1.5f, Tokens.alpha(-1249550, 0.7f * fade), 0);
                ellipse(surface, body, at[0], at[1], rx, rx, 0, Math.PI, hairWidth(c) * 1.2f, Tokens.alpha(-1249550, 0.32f * fade), 0);
            }
        }
    }

    /* ---------------------------------------------------------------- relief */

    /** The relief as a grid of hairlines between neighbouring surface samples; -32768 marks a
     * sample with no reading. */
    static void terrain(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene.Surface relief, Scan c) {
        // An empty relief draws nothing.
        if (relief.isEmpty()) return;
        // Each node counts as two lines. A 64×64 grid needs 8192 lines at step 1, 2048 at 2, 512
        // at 4 and 128 at 8, so the loop below ends at step 8; the product is computed in long.
        int step = Math.max(1, c.terrainStep);
        /* Two lines per grid node; coarsen the step until the grid fits the budget. */
        while (2L * ((relief.nx() + step - 1) / step) * ((relief.nz() + step - 1) / step) > MAX_TERRAIN_LINES) step *= 2;
        float w = hairWidth(c);
        double[] at = new double[3], next = new double[3];
        int ink = Tokens.alpha(-7574977, 0.42f);
        for (int z = 0; z < relief.nz(); z += step) {
            for (int x = 0; x < relief.nx(); x += step) {
                int h = relief.at(x, z);
                // Missing samples draw no lines from their node, and a missing neighbour draws no
                // line to it.
                if (h == -32768) continue;
                camera.project(relief.worldX(x), h, relief.worldZ(z), at);
                int hx = relief.at(x + step, z);
                if (hx != -32768) {
                    camera.project(relief.worldX(x + step), hx, relief.worldZ(z), next);
                    hairLine(surface, body, (float) at[0], (float) at[1], (float) next[0], (float) next[1], w, ink);
                }
                int hz = relief.at(x, z + step);
                if (hz != -32768) {
                    camera.project(relief.worldX(x), hz, relief.worldZ(z + step), next);
                    hairLine(surface, body, (float) at[0], (float) at[1], (float) next[0], (float) next[1], w, ink);
                }
            }
        }
    }

    /**
     * Draws a bowl as a hemisphere: an equator flattened by sin(pitch), an upper outline as a full
     * half-circle, and dashed, labelled bands every 16 blocks below the centre.
     */
    static void dome(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene.Bowl dome, Scan c) {
        float w = hairWidth(c);
        double[] at = new double[3];
        double elev = Math.sin(Math.toRadians(camera.pitch));
        // The radius is at least 1 block.
        double radius = Math.max(1, dome.recorded);
        /* Equator and upper outline, centred on the bowl. */
        camera.project(dome.x + 0.5, dome.y, dome.z + 0.5, at);
        ellipse(surface, body, at[0], at[1], radius * camera.scale, radius * camera.scale * elev,
                0, 2 * Math.PI, w * 1.2f, Tokens.alpha(-6774611, 0.55f), 0);
        ellipse(surface, body, at[0], at[1], radius * camera.scale, radius * camera.scale,
                0, Math.PI, w, Tokens.alpha(-10524813, 0.5f), 0);
        /* Dashed bands every 16 blocks below the centre, each labelled with its height. */
        for (int dy = 16; dy < radius; dy += 16) {
            // The band radius is the sphere's cross-section at depth dy: radius 40 at dy 16 gives
            // sqrt(1600 - 256) ≈ 36.7.
            double r = Math.sqrt(radius * radius - (double) dy * dy);
            camera.project(dome.x + 0.5, dome.y - dy, dome.z + 0.5, at);
            ellipse(surface, body, at[0], at[1], r * camera.scale, r * camera.scale * elev,
                    0, 2 * Math.PI, w, Tokens.alpha(-10524813, 0.32f), 2);
            String level = "Y " + (dome.y - dy);
            float lx = (float) (at[0] + r * camera.scale) + 3;
            float ly = (float) at[1] - Text.lineHeight(c.micro) * 0.5f;
            // The level label goes to the right of its band and is skipped if it would leave the
            // body.
            if (lx + surface.textWidth(level, c.micro) < body.right()
                    && ly > body.y && ly + Text.lineHeight(c.micro) < body.bottom()) {
                surface.text(level, lx, ly, -10524813, c.micro);
            }
        }
    }

    /** The relief height under {@code (x, z)}, bilinear from the surrounding samples, skipping
     * holes; {@code fallback} where there is nothing to interpolate. */
    static double groundAt(SurveyScene.Surface relief, double x, double z, double fallback) {
        // An empty relief returns the fallback at once.
        if (relief.isEmpty()) return fallback;
        // Samples are 8 blocks apart, and relief.x0() is in sample units: x = 100 with x0 = 10
        // gives rx = 2.5, so gx = 2 and fx = 0.5.
        double rx = x / 8.0 - relief.x0();
        double rz = z / 8.0 - relief.z0();
        int gx = (int) Math.floor(rx);
        int gz = (int) Math.floor(rz);
        double fx = rx - gx, fz = rz - gz;

        double sum = 0.0, weight = 0.0;
        for (int[] c : new int[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
            int h = relief.at(gx + c[0], gz + c[1]);
            if (h == -32768) continue;
            // Standard bilinear weights. Missing corners are left out, and the result is
            // renormalised by dividing by the weight that remains.
            double wgt = (c[0] == 0 ? 1 - fx : fx) * (c[1] == 0 ? 1 - fz : fz);
            sum += h * wgt;
            weight += wgt;
        }
        // If all four corners are missing, the weight stays 0 and the fallback is returned.
        return weight < 1e-6 ? fallback : sum / weight;
    }

    /** An elliptical arc from {@code a0} to {@code a1}; a non-zero {@code dash} draws every other
     * run of that many segments. */
    static void ellipse(PanelSurface surface, Rect body, double cx, double cy, double rx, double ry,
                         double a0, double a1, float width, int colour, int dash) {
        // The default allows at most 96 segments.
        ellipse(surface, body, cx, cy, rx, ry, a0, a1, width, colour, dash, 96);
    }

    static void ellipse(PanelSurface surface, Rect body, double cx, double cy, double rx, double ry,
                         double a0, double a1, float width, int colour, int dash, int maxSegments) {
        // Uses about 0.6 segments per pixel of the larger radius, clamped to 16..96 and never
        // above maxSegments: rx 100 gives 60 and rx 10 gives 16.
        int segments = Math.max(Math.min(16, maxSegments), Math.min(Math.min(96, maxSegments), (int) (Math.max(rx, ry) * 0.6)));
        double px = cx + Math.cos(a0) * rx, py = cy + Math.sin(a0) * ry;
        for (int i = 1; i <= segments; i++) {
            double a = a0 + (a1 - a0) * i / segments;
            double nx = cx + Math.cos(a) * rx, ny = cy + Math.sin(a) * ry;
            // With dash 2, segments 1–2 draw, 3–4 are skipped and 5–6 draw.
            if (dash == 0 || ((i - 1) / dash) % 2 == 0) hairLine(surface, body, (float) px, (float) py, (float) nx, (float) ny, width, colour);
            px = nx;
            py = ny;
        }
    }

    /* ------------------------------------------------------------------ finds */

    /** Draws the point cloud back to front, with focus glows, slice, selection and flash
     * emphasis. */
    static void finds(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene scene, Scan c) {
        // Uses the same cache entry as pick, so body indices agree between them.
        Points cloud = points(scene, c.budget, c.cloud, c.hidden);
        if (cloud.n == 0) return;

        // Screen x, y and depth per point, reused by the sort and by the draw loop.
        float[] sx = new float[cloud.n], sy = new float[cloud.n], sz = new float[cloud.n];
        long[] order = new long[cloud.n];
        double[] at = new double[3];
        // The depth range of the whole cloud, used to bring t into 0..1.
        double nearZ = Double.MAX_VALUE, farZ = -Double.MAX_VALUE;
        for (int i = 0; i < cloud.n; i++) {
            camera.project(cloud.x[i], cloud.y[i], cloud.z[i], at);
            sx[i] = (float) at[0];
            sy[i] = (float) at[1];
            sz[i] = (float) at[2];
            nearZ = Math.min(nearZ, at[2]);
            farZ = Math.max(farZ, at[2]);
        }
        /* Sort keys: sortable depth in the high half, point index in the low half. */
        for (int i = 0; i < cloud.n; i++) order[i] = ((long) sortable(-sz[i]) << 32) | i;
        // The point index sits in the low 32 bits, so each sorted key casts back to its index; the
        // depth part in the high bits decides the order.
        Arrays.sort(order);

        /* A soft glow behind each body of the focused ore. */
        if (c.glow && c.focus != null && !c.focus.isEmpty() && classOf(c.focus, 0) == ORE) {
            // Glows appear only for an ore focus; a cavern or liquid focus skips this block.
            double[] e = new double[3];
            int rings = 0;
            for (SurveyScene.Body vein : cloud.bodies) {
                if (!vein.target.equals(c.focus)) continue;
                // Stops after MAX_GLOWS glows have been drawn; skipped veins don't count.
                if (rings >= MAX_GLOWS) break;
                if (c.frame != null && (vein.cx < c.frame[0] || vein.cx > c.frame[3]
                        || vein.cy < c.frame[1] || vein.cy > c.frame[4]
                        || vein.cz < c.frame[2] || vein.cz > c.frame[5])) continue;
                if (!Double.isNaN(c.sliceLo) && (vein.maxY < c.sliceLo || vein.minY > c.sliceHi)) continue;
                camera.project(vein.cx, vein.cy, vein.cz, e);
                // The radius grows with the cube root of the cell count, clamped to 3..28 pixels:
                // 27 cells at scale 2 give 3 * 2 * 1.5 + 3 = 12.
                float radius = (float) Math.max(3, Math.min(28, Math.cbrt(vein.count) * camera.scale * 1.5 + 3));
                float cx = (float) e[0], cy = (float) e[1];
                // Glows that would cross the body edge are skipped rather than clipped.
                if (cx - radius < body.x || cy - radius < body.y
                        || cx + radius > body.right() || cy + radius > body.bottom()) continue;
                rings++;
                int roseTint = SurveyKit.colour(vein.target, vein.kind);
                int rim = Tokens.alpha(roseTint, 0.22f), centre = Tokens.alpha(roseTint, 0.0f);
                // Four triangles fan from the centre, drawn at 0.22 alpha, to the square's corners
                // at alpha 0, which gives a soft square glow.
                surface.tri(cx, cy, rim, cx - radius, cy - radius, centre, cx + radius, cy - radius, centre);
                surface.tri(cx, cy, rim, cx + radius, cy - radius, centre, cx + radius, cy + radius, centre);
                surface.tri(cx, cy, rim, cx + radius, cy + radius, centre, cx - radius, cy + radius, centre);
                surface.tri(cx, cy, rim, cx - radius, cy + radius, centre, cx - radius, cy - radius, centre);
            }
        }

        // The floor avoids division by zero when all points share one depth. Above 60 degrees of
        // pitch, groundFade falls linearly to 0.45 at 90; pitch 75 gives 1 - 0.55 * 0.5 = 0.725.
        double depth = Math.max(1e-6, farZ - nearZ);
        boolean sliced = !Double.isNaN(c.sliceLo);
        /* The cloud thins as the view approaches straight down. */
        float groundFade = camera.pitch > 60 ? (float) (1 - 0.55 * (camera.pitch - 60) / 30) : 1f;
        // Is -1 when nothing is selected or the selected body is not in this point set, which
        // turns off both the selection dimming and the ring.
        int selectedI = c.selected == null ? -1 : cloud.bodies.indexOf(c.selected);
        boolean reading = c.focus != null && !c.focus.isEmpty();
        double[] frame = c.frame;
        for (long key : order) {
            int i = (int) key;
            // Points outside the caller frame are skipped entirely.
            if (frame != null && (cloud.x[i] < frame[0] || cloud.x[i] > frame[3]
                    || cloud.y[i] < frame[1] || cloud.y[i] > frame[4]
                    || cloud.z[i] < frame[2] || cloud.z[i] > frame[5])) continue;
            // t is 0 at the smallest depth and 1 at the largest.
            float t = (float) ((sz[i] - nearZ) / depth);
            float base, s;
            byte cls = cloud.cls[i];
            SurveyScene.Body mine = cloud.bodies.get(cloud.body[i]);
            int colour = cloud.colour[i];
            if (cls == ORE) {
                base = 1f;
                s = (float) Math.max(c.minPoint, camera.scale * c.pointFill);
                // Ore keeps full opacity and instead blends toward the ground colour, by up to 55%
                // at the largest depth.
                colour = Tokens.mix(colour, c.ground, 0.55f * t);
            } else {
                // Base opacity per cloud class: lava strongest, water faintest, caverns in
                // between.
                base = switch (cls) {
                    case LAVA -> 0.26f;
                    case WATER -> 0.065f;
                    default -> 0.075f;
                };
                s = (float) Math.max(c.minPoint * 1.5f, cloud.size[i] * camera.scale * 1.08f);
                // Past zoom 4, cloud opacity falls further: zoom 7 gives 1 - 3/6 = 0.5, and from
                // zoom 8.5 on the floor of 0.25 applies.
                base *= (1f - 0.45f * t) * groundFade;
                /* Cloud fades further when zoomed in close. */
                if (c.zoom > 4) base *= (float) Math.max(0.25, 1 - (c.zoom - 4) / 6);
            }
            /* Other targets dim while one is focused; focused ore grows slightly. */
            if (reading) {
                if (!mine.target.equals(c.focus)) {
                    base *= cls == ORE ? 0.30f : 0.38f;
                    if (cls == ORE) s *= 0.8f;
                } else if (cls == ORE) {
                    s *= 1.12f;
                }
            }
            // Slice and selection dimming multiply, so a point both outside the slice and off the
            // selection keeps 4% of its base.
            if (sliced && (cloud.y[i] < c.sliceLo || cloud.y[i] > c.sliceHi + 1)) base *= 0.08f;
            if (selectedI >= 0 && cloud.body[i] != selectedI) base *= 0.5f;
            if (c.now != Long.MIN_VALUE && mine.newest != Long.MIN_VALUE) {
                // dt counts ticks since the body's echo time, which is its newest time plus its
                // echo delay. Only bodies whose oldest and newest times are equal are hidden
                // before the echo, and only once the clock has reached their newest time.
                long dt = c.now - (mine.newest + mine.echo);
                /* A body first found by this scan stays hidden until its echo arrives. */
                if (dt < 0 && c.now >= mine.newest && mine.oldest == mine.newest) continue;
                /* Ore flashes larger and brighter for 12 ticks after the echo. */
                if (dt >= 0 && dt < 12 && cls == ORE) {
                    float k = dt / 12f;
                    // The size boost is 1.9 times at dt 0 and eases out: dt 6 gives k = 0.5 and 1
                    // + 0.9 * 0.25 = 1.225.
                    s *= 1 + 0.9f * (1 - k) * (1 - k);
                    // Blends between a fixed flash colour and the point's colour by k.
                    colour = Tokens.mix(-1249550, colour, k);
                }
            }
            // Faint cloud points are dropped; ore is drawn however dim it is.
            if (cls != ORE && base < 0.02f) continue;
            float size = s * 0.5f;
            float qx = sx[i] - size, qy = sy[i] - size;
            // A square that would cross the body edge is skipped, not clipped.
            if (qx < body.x || qy < body.y || qx + s > body.right() || qy + s > body.bottom())
                continue;
            // The final alpha is base times the colour's own alpha.
            int a = Tokens.alpha(colour, base * ((colour >>> 24) / 255f));
            // Two triangles form the axis-aligned square of side s centred on the point.
            surface.tri(qx, qy, a, qx + s, qy, a, qx + s, qy + s, a);
            surface.tri(qx, qy, a, qx + s, qy + s, a, qx, qy + s, a);
        }

        if (selectedI >= 0) {
            SurveyScene.Body p = c.selected;
            camera.project(p.cx, p.cy, p.cz, at);
            // The ring radius comes from the larger horizontal span and is at least 5 pixels.
            float radius = (float) Math.max(5, Math.max(p.maxX - p.minX, p.maxZ - p.minZ) * camera.scale * 0.7 + 4);
            ellipse(surface, body, at[0], at[1], radius, radius, 0, 2 * Math.PI,
                    Math.max(0.8f, c.micro), Tokens.alpha(-1249550, 0.85f), 0);
        }
    }

    /** Maps a float onto an int whose signed order matches the float's order. */
    private static int sortable(float d) {
        int bits = Float.floatToIntBits(d);
        return bits ^ ((bits >> 31) & 0x7fffffff);
    }

    /* ----------------------------------------------------------------- marks */

    static void dig(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene.Surface relief, Scan c) {
        // The column stands on the target block's centre in x and z.
        double wx = c.dig[0] + 0.5, wz = c.dig[2] + 0.5;
        // Takes the ground height from the relief; with no reading it falls back to one block
        // above the target.
        double ground = groundAt(relief, wx, wz, c.dig[1] + 1.0);
        double[] top = new double[3], foot = new double[3];
        camera.project(wx, ground, wz, top);
        camera.project(wx, c.dig[1] + 0.5, wz, foot);

        /* A dashed column from the ground down to the target. */
        float w = Math.max(1f, hairWidth(c) * 1.2f);
        // Uses one segment per 6 pixels: a 30-pixel column gives 5 segments, of which 0, 2 and 4
        // are drawn.
        int segments = Math.max(1, (int) (Math.hypot(foot[0] - top[0], foot[1] - top[1]) / 6));
        for (int i = 0; i < segments; i += 2) {
            // t1 is capped at 1, so the last dash stops at the target.
            double t0 = (double) i / segments, t1 = Math.min(1, (double) (i + 1) / segments);
            hairLine(surface, body, (float) (top[0] + (foot[0] - top[0]) * t0), (float) (top[1] + (foot[1] - top[1]) * t0),
                    (float) (top[0] + (foot[0] - top[0]) * t1), (float) (top[1] + (foot[1] - top[1]) * t1),
                    w, Tokens.alpha(-1249550, 0.75f));
        }
        /* A tick where the column meets the ground. */
        if (body.inset(3).contains(top[0], top[1]))
            Shapes.rect(surface, (float) top[0] - 3, (float) top[1] - 0.5f, 6, Math.max(1f, w), -1249550);
        // The height label goes to the right of the target point, only when it fits inside the
        // body.
        String y = "Y " + c.dig[1];
        float lx = (float) foot[0] + 4, ly = (float) foot[1] - Text.lineHeight(c.micro) * 0.5f;
        if (body.contains(lx, ly) && lx + surface.textWidth(y, c.micro) < body.right() && ly + Text.lineHeight(c.micro) < body.bottom())
            surface.text(y, lx, ly, -1249550, c.micro);
    }

    /** Marks the reference point, with an optional line toward {@code toward} and a label when
     * it has room. */
    static void here(PanelSurface surface, Rect body, ScanCamera camera, Scan c) {
        // With no reference point there is no mark.
        if (Double.isNaN(c.refX)) return;
        double[] at = new double[3];
        camera.project(c.refX, c.refY, c.refZ, at);
        // The whole mark, including the line toward, is skipped when the point projects outside
        // the body or within 4 pixels of its edge.
        if (!body.inset(4).contains(at[0], at[1])) return;

        if (c.toward != null) {
            double[] dst = new double[3];
            camera.project(c.toward[0], c.toward[1], c.toward[2], dst);
            // The line is drawn before the ring, so the ring sits on top.
            hairLine(surface, body, (float) at[0], (float) at[1], (float) dst[0], (float) dst[1], hairWidth(c),
                    Tokens.alpha(-41840, 0.35f));
        }
        ellipse(surface, body, at[0], at[1], 3, 3, 0, 2 * Math.PI, Math.max(1f, hairWidth(c)),
                -41840, 0);
        /* The label is drawn only if it clears the labels already placed. */
        float lx = (float) at[0] + 5;
        float ly = (float) at[1] - Text.lineHeight(c.micro) - 2;
        // The label rect sits to the upper right of the mark.
        Rect wanted = new Rect(lx, ly, surface.textWidth("this panel", c.micro), Text.lineHeight(c.micro));
        boolean ok = lx + wanted.w < body.right() && ly > body.y;
        // Each placed label is compared against the wanted rect grown by 2 pixels on every side.
        for (Rect taken : c.labels) ok &= taken.intersect(wanted.inset(-2)).isEmpty();
        if (ok) {
            surface.text("this panel", lx, ly, Tokens.alpha(-41840, 0.9f), c.micro);
            // Registering the label lets callouts avoid it.
            c.labels.add(wanted);
        }
    }

    static void rigs(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene scene, Scan c) {
        double[] at = new double[3];
        // The mast is at least 7 pixels tall; the square head is about a third of that, at least
        // 2.5.
        float lineH = Math.max(7f, Text.lineHeight(c.micro) * 1.3f);
        float tick = Math.max(2.5f, lineH * 0.36f);
        /* Rigs close together on screen share one label row. */
        List<float[]> cols = new ArrayList<>();
        List<StringBuilder> stacks = new ArrayList<>();
        List<Boolean> driven = new ArrayList<>();
        int ordinal = 0;
        for (SurveyScene.Rig rig : scene.rigs) {
            // Counted before the visibility test, so fallback numbers don't shift when rigs leave
            // the view.
            ordinal++;
            camera.project(rig.x + 0.5, rig.y, rig.z + 0.5, at);
            float cx = (float) at[0], cy = (float) at[1];
            // Linked rigs use the bright ink.
            int ink = rig.linked ? -1249550 : -10524813;
            // Rigs whose mast and head would leave the body are neither drawn nor labelled.
            if (cx - tick < body.x || cx + tick > body.right()
                    || cy - lineH - tick < body.y || cy + 2 > body.bottom()) continue;
            Shapes.rect(surface, cx - 0.5f * hairWidth(c), cy - lineH, hairWidth(c), lineH, ink);
            Shapes.rect(surface, cx - tick * 0.5f, cy - lineH - tick * 0.5f, tick, tick, ink);
            // A number from rigNumbers wins; otherwise the rig gets its 1-based position in
            // scene.rigs.
            int number = c.rigNumbers.getOrDefault(ArchiveBlow.key(rig.x, rig.y, rig.z), ordinal);
            boolean wrote = false;
            for (int i = 0; i < cols.size(); i++) {
                float[] column = cols.get(i);
                // A rig joins the first group within the width of "R0 " plus the head size
                // horizontally and one mast height vertically; R3 landing near R1 makes the text
                // "R1 R3".
                if (Math.abs(column[0] - cx) < surface.textWidth("R0 ", c.micro) + tick && Math.abs(column[1] - cy) < lineH) {
                    stacks.get(i).append(' ').append('R').append(number);
                    driven.set(i, driven.get(i) || rig.linked);
                    // The anchor moves to the rightmost member, so the text starts past every mast
                    // in the group; its y stays the first rig's.
                    column[0] = Math.max(column[0], cx);
                    wrote = true;
                    break;
                }
            }
            if (!wrote) {
                cols.add(new float[] {cx, cy});
                stacks.add(new StringBuilder("R").append(number));
                driven.add(rig.linked);
            }
        }
        for (int i = 0; i < cols.size(); i++) {
            float[] column = cols.get(i);
            String text = stacks.get(i).toString();
            float w = surface.textWidth(text, c.micro);
            float tx = column[0] + tick * 0.5f + 2, ty = column[1] - lineH - Text.lineHeight(c.micro) * 0.5f;
            // Rows that would leave the body at the right or top are dropped.
            if (tx + w > body.right() || ty < body.y) continue;
            surface.text(text, tx, ty, Tokens.alpha(driven.get(i) ? -1249550 : -10524813, 0.9f), c.micro);
            // The registered rect spans from the head's left edge to the end of the text and down
            // to the base point, so callouts keep off the whole mark.
            c.labels.add(new Rect(column[0] - tick, ty, tx + w - column[0] + tick, column[1] - ty));
        }
    }

    /* ------------------------------------------------------------- callouts */

    /** The find for the layer's body nearest the reference that reaches into the slice, or null. */
    static SurveyFinds.Find nearestInBand(SurveyScene.Layer layer, Scan c) {
        // Expects a slice to be set; with NaN bounds no body passes and null is returned.
        SurveyScene.Body best = null;
        // Bodies overlapping the band compete by their stored nearDist, and ties keep the first.
        for (SurveyScene.Body candidate : layer.bodies) {
            if (candidate.maxY >= c.sliceLo && candidate.minY <= c.sliceHi
                    && (best == null || candidate.nearDist < best.nearDist)) {
                best = candidate;
            }
        }
        return best == null ? null : inBand(best, c.sliceLo, c.sliceHi, c.refX, c.refY, c.refZ);
    }

    /** The body's block within {@code [lo, hi]} nearest the reference point, falling back to its
     * overall nearest block when none lies in the band. */
    static SurveyFinds.Find inBand(SurveyScene.Body vein, double lo, double hi, double refX, double refY, double refZ) {
        // Starts from the body's stored nearest block, which is kept when no block lies in the
        // band.
        int nearX = vein.nearX;
        int nearY = vein.nearY;
        int nearZ = vein.nearZ;
        double bestD = Double.MAX_VALUE;
        for (int cell : vein.cells) {
            // Each cell covers grain blocks vertically, and every one inside the inclusive band is
            // a candidate.
            for (int dy = 0; dy < vein.grain; dy++) {
                int y = vein.cellY(cell) + dy;
                if (y < lo || y > hi) continue;
                // Candidates use the cell's middle in x and z: grain 4 at (8, 20, 12) tries (10,
                // 20..23, 14).
                int x = vein.cellX(cell) + vein.grain / 2;
                int z = vein.cellZ(cell) + vein.grain / 2;
                // Measures squared distance from the block centre to the reference. A candidate
                // must be strictly nearer to win, so the first of equal candidates stays.
                double dx = x + 0.5 - refX, ddy = y + 0.5 - refY, dz = z + 0.5 - refZ;
                double d = dx * dx + ddy * ddy + dz * dz;
                if (d < bestD) {
                    bestD = d;
                    nearX = x;
                    nearY = y;
                    nearZ = z;
                }
            }
        }
        return SurveyFinds.place(vein, nearX, nearY, nearZ, refX, refZ);
    }

    /** A find to label, with its projected screen position. */
    record Callout(String target, SurveyFinds.Find find, float px, float py) {
    }

    /**
     * Collects up to maxCallouts finds near the reference point, the selected vein first and then
     * layers in catalogue rank, and lays them out either stacked in the right rail or beside their
     * points.
     */
    static void callouts(PanelSurface surface, Rect body, ScanCamera camera, SurveyScene scene, Scan c) {
        if (Double.isNaN(c.refX)) return;
        List<SurveyScene.Layer> ranked = new ArrayList<>(scene.layers);
        // Descending catalogue order, the same order the ore points use.
        ranked.sort((l, r) -> SeismicCatalog.compare(r.target, l.target));

        List<Callout> todo = new ArrayList<>();
        double[] at = new double[3];

        /* The selected vein comes first. */
        if (c.selected != null && !c.hidden.contains(c.selected.target)) {
            // The selected vein is placed at its stored nearest block, ignoring any slice.
            SurveyScene.Body dig = c.selected;
            SurveyFinds.Find stand = SurveyFinds.place(dig, dig.nearX, dig.nearY, dig.nearZ, c.refX, c.refZ);
            camera.project(dig.nearX + 0.5, dig.nearY + 0.5, dig.nearZ + 0.5, at);
            // A callout whose point projects outside the body is dropped.
            if (body.contains(at[0], at[1]))
                todo.add(new Callout(dig.target, stand, (float) at[0], (float) at[1]));
        }

        for (SurveyScene.Layer layer : ranked) {
            // Cavern layers never get callouts. Once the list is full the loop keeps running but
            // adds nothing.
            if (todo.size() >= c.maxCallouts || c.hidden.contains(layer.target)
                    || classOf(layer.target, 0) == VOID) continue;
            // While a focus is set, other layers can only fill the list up to maxCallouts - 2, at
            // least 1. With 4, they stop at 2, and the remaining slots are left for the focused
            // layer.
            if (!c.focus.isEmpty() && !c.focus.equals(layer.target) && todo.size() >= Math.max(1, c.maxCallouts - 2)) continue;
            // Whenever a vein is selected, a layer with the same target as the first callout is
            // skipped, which avoids a second label for the selected vein's layer.
            if (!todo.isEmpty() && todo.get(0).target().equals(layer.target) && c.selected != null) continue;

            // Without a slice, the nearest find comes from SurveyFinds; with one, it comes from
            // the band search.
            SurveyFinds.Find stand = Double.isNaN(c.sliceLo)
                    ? SurveyFinds.nearest(scene, layer.target, -1, c.refX, c.refZ)
                    : nearestInBand(layer, c);
            if (stand == null) continue;
            camera.project(stand.x() + 0.5, stand.y() + 0.5, stand.z() + 0.5, at);
            if (!body.contains(at[0], at[1])) continue;
            todo.add(new Callout(layer.target, stand, (float) at[0], (float) at[1]));
        }
        if (todo.isEmpty()) return;

        float lineH = Text.lineHeight(c.label);
        // A row holds the name line, one micro line and 5 pixels of padding.
        float rowH = lineH + Text.lineHeight(c.micro) + 5;
        if (c.rail > 0) {
            /* Stacked in the rail, top to bottom in screen order. */
            todo.sort((l, r) -> Float.compare(l.py(), r.py()));
            // Stack height with 4-pixel gaps: 3 rows of 20 give 68.
            float stack = todo.size() * rowH + (todo.size() - 1) * 4;
            // The stack starts level with the topmost point, centred on its first row, then is
            // clamped to stay 2 pixels inside the body.
            float py = Math.max(body.y + 2, Math.min(body.bottom() - stack - 2, todo.get(0).py() - rowH * 0.5f));
            // Rows span the rail, less 6 pixels on the left and 2 on the right.
            float lx = body.right() - c.rail + 6, rw = c.rail - 8;
            for (Callout row : todo) {
                label(surface, body, row, new Rect(lx, py, rw, rowH), c);
                py += rowH + 4;
            }
        } else {
            /* Beside each point, at the first candidate spot that fits and overlaps nothing. */
            List<Rect> placed = new ArrayList<>(c.labels);
            // placed is seeded with the rig and reference labels. New callout rects go only into
            // this copy, not into c.labels.
            for (Callout row : todo) {
                // The box fits the longer of the two text lines plus padding and the colour dot.
                float w = Math.max(surface.textWidth(SeismicCatalog.veinLabel(row.target(), row.find().body().kind), c.label),
                        surface.textWidth(row.find().where(), c.micro)) + 12 + Math.max(3, lineH * 0.55f);
                Rect chosen = null;
                // Tries above-right, below-right, above-left, below-left, then level right and
                // level left, 14 or 22 pixels from the point.
                for (float[] off : new float[][] {{14, -rowH - 10}, {14, 10}, {-w - 14, -rowH - 10}, {-w - 14, 10}, {22, -rowH * 0.5f}, {-w - 22, -rowH * 0.5f}}) {
                    Rect r = new Rect(row.px() + off[0], row.py() + off[1], w, rowH);
                    // Each candidate must stay 2 pixels inside the body.
                    if (r.x < body.x + 2 || r.y < body.y + 2
                            || r.right() > body.right() - 2 || r.bottom() > body.bottom() - 2) continue;
                    boolean free = true;
                    // A candidate must also keep at least 3 pixels from every rect already placed.
                    for (Rect p : placed) if (!p.intersect(r.inset(-3)).isEmpty()) {
                        free = false;
                        break;
                    }
                    if (free) {
                        chosen = r;
                        break;
                    }
                }
                // A callout with no free spot is dropped.
                if (chosen == null) continue;
                placed.add(chosen);
                label(surface, body, row, chosen, c);
            }
        }
    }

    private static void label(PanelSurface surface, Rect body, Callout row, Rect rect, Scan c) {
        int swatch = SurveyKit.colour(row.target(), row.find().body().kind);
        float lineH = Text.lineHeight(c.label);
        // The leader ends at mid-height on the box side facing the point: the left edge when the
        // box is to its right, otherwise the right edge.
        float anchorX = rect.x > row.px() ? rect.x : rect.right(), anchorY = rect.y + rect.h * 0.5f;
        if (c.rail > 0) {
            // In the rail, the leader runs diagonally to a bend at least 6 pixels right of the
            // point and 10 pixels short of the box, then flat into it.
            float bend = Math.max(row.px() + 6, anchorX - 10);
            hairLine(surface, body, row.px(), row.py(), bend, anchorY, hairWidth(c), Tokens.alpha(-6774611, 0.6f));
            hairLine(surface, body, bend, anchorY, anchorX, anchorY, hairWidth(c), Tokens.alpha(-6774611, 0.6f));
        } else {
            hairLine(surface, body, row.px(), row.py(), anchorX, anchorY, hairWidth(c), Tokens.alpha(-6774611, 0.6f));
        }
        // Dark background first; the dot below has the same size callouts allowed for in the box
        // width.
        Shapes.roundedRect(surface, rect, 2f, Tokens.alpha(-16119026, 0.88f));

        float dot = Math.max(3, lineH * 0.55f);
        Shapes.roundedRect(surface, new Rect(rect.x + 3, rect.y + 2.5f + (lineH - dot) * 0.5f, dot, dot), 1f, swatch);
        String name = SeismicCatalog.veinLabel(row.target(), row.find().body().kind);
        // The text area runs from after the dot to 3 pixels short of the right edge, and both
        // lines are truncated to it.
        float tx = rect.x + 6 + dot, tw = rect.right() - tx - 3;
        surface.text(Text.truncate(surface, name, tw, c.label), tx, rect.y + 2.5f, -1249550, c.label);
        surface.text(Text.truncate(surface, row.find().where(), tw, c.micro), tx, rect.y + 3 + lineH, -6774611, c.micro);

        // A small ring marks the find's point itself.
        ellipse(surface, body, row.px(), row.py(), 2.6, 2.6, 0, 2 * Math.PI, hairWidth(c), Tokens.alpha(-1249550, 0.9f), 0);
    }

    /* ------------------------------------------------------------------ compass */

    static void compass(PanelSurface surface, Rect body, ScanCamera camera, Scan c) {
        /* The screen direction of north. */
        double[] premultiplied = camera.groundDirection(0);
        // The radius is at least 6 pixels.
        float r = Math.max(6, Text.lineHeight(c.micro) * 1.15f);
        // Sits in the top-right corner of the field, one micro line down.
        float cx = body.right() - r - 4;
        float cy = body.y + r + 4 + Text.lineHeight(c.micro);
        ellipse(surface, body, cx, cy, r, r, 0, 2 * Math.PI, hairWidth(c), Tokens.alpha(-13486012, 0.9f), 0);
        // A zero direction gets no needle, just N inside the ring.
        if (premultiplied[0] == 0 && premultiplied[1] == 0) {
            surface.textCenterV("N", cx, cy, -6774611, c.micro);
            return;
        }
        /* A two-tone needle pointing north. */
        float tipX = cx + (float) premultiplied[0] * r * 0.8f, tipY = cy + (float) premultiplied[1] * r * 0.8f;
        // The needle runs 0.8 r toward north and 0.55 r back past the centre, 0.3 r to each side
        // at the tail. The two triangles on either side of the axis take different inks.
        float tailX = cx - (float) premultiplied[0] * r * 0.55f, tailY = cy - (float) premultiplied[1] * r * 0.55f;
        float perpX = -(float) premultiplied[1] * r * 0.3f, perpY = (float) premultiplied[0] * r * 0.3f;
        surface.tri(tipX, tipY, -1249550, tailX + perpX, tailY + perpY, -1249550, cx, cy, -1249550);
        surface.tri(tipX, tipY, -10524813, cx, cy, -10524813, tailX - perpX, tailY - perpY, -10524813);
        // N sits just outside the ring in the north direction, and only when a 6×8 box around it
        // lies inside the body.
        float lx = cx + (float) premultiplied[0] * (r + Text.lineHeight(c.micro) * 0.7f);
        float ly = cy + (float) premultiplied[1] * (r + Text.lineHeight(c.micro) * 0.7f);
        if (body.contains(lx - 3, ly - 4) && body.contains(lx + 3, ly + 4))
            surface.textCenterV("N", lx, ly, -6774611, c.micro);
    }

    /* ---------------------------------------------------------------- helpers */

    private static void hair(PanelSurface surface, Rect body, ScanCamera camera,
                              double x0, double y0, double z0, double x1, double y1, double z1, float width, int colour) {
        // Projects both world ends and hands the screen segment to hairLine.
        double[] premultiplied = new double[3], daylight = new double[3];
        camera.project(x0, y0, z0, premultiplied);
        camera.project(x1, y1, z1, daylight);
        hairLine(surface, body, (float) premultiplied[0], (float) premultiplied[1],
                (float) daylight[0], (float) daylight[1], width, colour);
    }

    /** A line drawn as two triangles, clipped to {@code body} shrunk by its width. */
    static void hairLine(PanelSurface surface, Rect body, float x0, float y0, float x1, float y1, float width, int colour) {
        // Clipping insets the body by the full width, so the thickened line stays inside the edge.
        float[] clipped = clip(body, width, x0, y0, x1, y1);
        if (clipped == null) return;
        float dx = clipped[2] - clipped[0], dy = clipped[3] - clipped[1];
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A degenerate segment would divide by zero below.
        if (length < 1e-4f) return;
        // The unit normal times half the width: a horizontal line of width 2 is offset by ±1 pixel
        // vertically.
        float nx = -dy / length * width * 0.5f, ny = dx / length * width * 0.5f;
        surface.tri(clipped[0] + nx, clipped[1] + ny, colour, clipped[2] + nx, clipped[3] + ny, colour, clipped[2] - nx, clipped[3] - ny, colour);
        surface.tri(clipped[0] + nx, clipped[1] + ny, colour, clipped[2] - nx, clipped[3] - ny, colour, clipped[0] - nx, clipped[1] - ny, colour);
    }

    /** A {@link Shapes#line} clipped to {@code body}, allowing for the line's width and feather. */
    static void clippedLine(PanelSurface surface, Rect body, float x0, float y0, float x1, float y1, float width, int colour) {
        // Adds the surface feather to the inset, so the soft edge stays inside too.
        float[] c = clip(body, width + surface.feather(), x0, y0, x1, y1);
        if (c != null) Shapes.line(surface, c[0], c[1], c[2], c[3], width, colour);
    }

    /** Liang-Barsky against {@code bounds} shrunk by {@code inset}; null when nothing remains. */
    private static float[] clip(Rect bounds, float inset, float x0, float y0, float x1, float y1) {
        float left = bounds.x + inset, top = bounds.y + inset;
        float right = bounds.right() - inset, bottom = bounds.bottom() - inset;
        float dx = x1 - x0, dy = y1 - y0;
        // p and q for the left, right, top and bottom edges; each q is the signed distance from
        // the start point to that edge.
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - left, right - x0, y0 - top, bottom - y0};
        float t0 = 0, t1 = 1;
        for (int i = 0; i < 4; i++) {
            // A line parallel to an edge and outside it is rejected.
            if (p[i] == 0) {
                if (q[i] < 0) return null;
            } else {
                float t = q[i] / p[i];
                // Entering edges raise t0 and leaving edges lower t1; if they cross, the segment
                // misses. With bounds 0..100 and a line from (-50, 10) to (50, 10), the left edge
                // gives t0 = 0.5 and the result is (0, 10) to (50, 10).
                if (p[i] < 0) {
                    if (t > t1) return null;
                    t0 = Math.max(t0, t);
                } else {
                    if (t < t0) return null;
                    t1 = Math.min(t1, t);
                }
            }
        }
        // The endpoints of the part that remains visible.
        return new float[] {x0 + t0 * dx, y0 + t0 * dy, x0 + t1 * dx, y0 + t1 * dy};
    }

    static String groupedThousands(long value) {
        // Groups thousands with the root locale, so the output is the same in every user locale:
        // 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }
}
