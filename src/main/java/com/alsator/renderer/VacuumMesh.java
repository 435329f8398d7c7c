/*
 * Builds textured quads for block-entity models measured in pixels, where a block is 16 units and
 * each texture is a 16-pixel tile on a 128-pixel atlas of eight columns. Box, prism, disc and tube
 * all reduce to quad, which writes four vertices with one shared normal, colour, light and overlay
 * under the given pose. Prism and disc share cap and the world/dir helpers, which map a local (a,
 * b, along-axis) frame onto the model axes. Tube builds a rotation-minimising frame per path point
 * from tangent, perp and project, then stitches consecutive eight-vertex rings.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.PoseStack.Pose;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Geometry primitives in model pixels, textured with tiles from a shared
 * atlas sheet.
 */
public final class VacuumMesh {
    public static final int WHITE = 0xFFFFFFFF;
    public static final int SHEET = 128;
    /**
     * Side of one tile and also the largest UV span any face gets, so faces longer than 16 pixels
     * stretch one tile instead of repeating it.
     */
    public static final int TILE = 16;

    private VacuumMesh() {
    }

    /**
     * Atlas tiles, laid out eight to a row on the sheet.
     */
    public enum Tile {
        /**
         * Tile positions come from declaration order, so inserting or reordering constants moves
         * every later tile on the sheet; these 34 fill rows 0 to 4.
         */
        IRON, IRON_MID, IRON_DARK, BRASS,
        BRASS_PLATE, STEEL, STEEL_DARK, ENAMEL,
        ENAMEL_FINS, YELLOW, YELLOW_DARK, HAZARD,
        RUBBER, FLUID, GREEN_FINS, GREEN_DARK,
        LAMP_GREEN, LAMP_AMBER, LAMP_RED, LAMP_OFF,
        XP, RING_ON, RING_OFF, MOUTH,
        FAN, GRILLE, SCALE, IVORY,
        PORTHOLE, CLAMP, NAMEPLATE, PAD,
        GLASS, SIGHT;

        /**
         * Column is ordinal mod 8, so FLUID (ordinal 13) is in column 5 and u(0) = 80 / 128 =
         * 0.625; offsets above 16 run into the next tile.
         */
        public float u(double px) {
            return (float) ((ordinal() % 8 * TILE + px) / SHEET);
        }

        /**
         * Row is ordinal divided by 8, so FLUID is in row 1 and v(0) = 16 / 128 = 0.125; a
         * 128-pixel sheet has room for 8 rows.
         */
        public float v(double px) {
            return (float) ((ordinal() / 8 * TILE + px) / SHEET);
        }
    }

    /** One textured quad from four (position, uv) corners sharing one normal. */
    public static void quad(VertexConsumer vc, Pose pose, float[][] pos, float[][] uv,
            float nx, float ny, float nz, int color, int light, int overlay) {
        // pos and uv must each hold at least four corners in the same order; the single normal
        // goes on every vertex, so the face is shaded flat.
        for (int i = 0; i < 4; i++) {
            vc.addVertex(pose, pos[i][0], pos[i][1], pos[i][2])
                    .setColor(color)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    /** Axis-aligned cube UV-mapped per face in model pixels. */
    public static void box(VertexConsumer vc, Pose pose, double x0, double y0, double z0,
            double x1, double y1, double z1, Tile tile, int light, int overlay) {
        box(vc, pose, x0, y0, z0, x1, y1, z1, tile, WHITE, light, overlay);
    }

    public static void box(VertexConsumer vc, Pose pose, double x0d, double y0d, double z0d,
            double x1d, double y1d, double z1d, Tile tile, int color, int light, int overlay) {
        // Narrowing to float once means all six faces share identical corner values.
        float x0 = (float) x0d, y0 = (float) y0d, z0 = (float) z0d;
        float x1 = (float) x1d, y1 = (float) y1d, z1 = (float) z1d;
        // Every face samples from the tile's top-left corner: a 1.5 x 3.75 x 2.5 yoke arm gets w =
        // 1.5, h = 3.75, d = 2.5.
        float w = Math.min(TILE, x1 - x0); // UV span capped at one tile
        float h = Math.min(TILE, y1 - y0);
        float d = Math.min(TILE, z1 - z0);
        // -z face
        quad(vc, pose, new float[][] { { x1, y0, z0 }, { x0, y0, z0 }, { x0, y1, z0 }, { x1, y1, z0 } },
                uvs(tile, w, h), 0, 0, -1, color, light, overlay);
        // +z face
        quad(vc, pose, new float[][] { { x0, y0, z1 }, { x1, y0, z1 }, { x1, y1, z1 }, { x0, y1, z1 } },
                uvs(tile, w, h), 0, 0, 1, color, light, overlay);
        // -x face
        quad(vc, pose, new float[][] { { x0, y0, z0 }, { x0, y0, z1 }, { x0, y1, z1 }, { x0, y1, z0 } },
                uvs(tile, d, h), -1, 0, 0, color, light, overlay);
        // +x face
        quad(vc, pose, new float[][] { { x1, y0, z1 }, { x1, y0, z0 }, { x1, y1, z0 }, { x1, y1, z1 } },
                uvs(tile, d, h), 1, 0, 0, color, light, overlay);
        // +y face
        quad(vc, pose, new float[][] { { x0, y1, z1 }, { x1, y1, z1 }, { x1, y1, z0 }, { x0, y1, z0 } },
                uvs(tile, w, d), 0, 1, 0, color, light, overlay);
        // -y face
        quad(vc, pose, new float[][] { { x0, y0, z0 }, { x1, y0, z0 }, { x1, y0, z1 }, { x0, y0, z1 } },
                uvs(tile, w, d), 0, -1, 0, color, light, overlay);
    }

    /**
     * Corners come out bottom-left, bottom-right, top-right, top-left with v = h on the bottom,
     * matching box's corner order, where the first two corners of each side face lie on y0.
     */
    private static float[][] uvs(Tile tile, float w, float h) {
        float u0 = tile.u(0), u1 = tile.u(w);
        float v0 = tile.v(0), v1 = tile.v(h);
        return new float[][] { { u0, v1 }, { u1, v1 }, { u1, v0 }, { u0, v0 } };
    }

    /**
     * A prism around an axis with a {@code sides}-gon cross-section, from
     * {@code lo} to {@code hi}, with optional end caps that may have a hole.
     */
    public static void prism(VertexConsumer vc, Pose pose, char axis, double ca, double cb,
            double r, double lo, double hi, int sides, Tile wall, Tile cap, boolean loCap,
            boolean hiCap, double loHole, double hiHole, int color, int light, int overlay) {
        // Despite the name this is the corner radius: dividing r by cos(pi / sides) puts each flat
        // facet at distance r from the axis, e.g. 4.25 with 16 sides gives about 4.33.
        double apothem = r / Math.cos(Math.PI / sides);
        // How many facets share one tile width before the wall texture repeats.
        int reps = Math.max(1, (int) Math.round(TILE / (2.0 * r * Math.tan(Math.PI / sides))));
        // 2 r tan(pi / sides) is one facet's width; for r = 4.25 and 16 sides it is about 1.69, 16
        // / 1.69 rounds to 9 reps and span is about 1.78 pixels of tile per facet. Facets wider
        // than a tile clamp reps to 1.
        double span = (TILE / (double) reps);
        double length = Math.min(TILE, hi - lo);
        if (wall != null)
            for (int j = 0; j < sides; j++) {
                // Facet j is centred on angle a0 and spans a0 ± pi / sides, so its outward normal
                // is just (cos a0, sin a0) in the axis-local frame.
                double a0 = 2 * Math.PI * j / sides;
                float[][] pos = {
                        world(axis, ca, cb, apothem * Math.cos(a0 + Math.PI / sides), apothem * Math.sin(a0 + Math.PI / sides), lo),
                        world(axis, ca, cb, apothem * Math.cos(a0 - Math.PI / sides), apothem * Math.sin(a0 - Math.PI / sides), lo),
                        world(axis, ca, cb, apothem * Math.cos(a0 - Math.PI / sides), apothem * Math.sin(a0 - Math.PI / sides), hi),
                        world(axis, ca, cb, apothem * Math.cos(a0 + Math.PI / sides), apothem * Math.sin(a0 + Math.PI / sides), hi) };
                // Facets are counted backwards, wrapped with floorMod, then cycled every reps
                // facets; with reps = 9, facet 1 gives 15 % 9 = 6 spans in.
                double uc = Math.floorMod(-j, sides) % reps * span;
                float[][] uv = { { wall.u(uc), wall.v(length) }, { wall.u(uc + span), wall.v(length) },
                        { wall.u(uc + span), wall.v(0) }, { wall.u(uc), wall.v(0) } };
                float[] n = dir(axis, Math.cos(a0), Math.sin(a0), 0);
                quad(vc, pose, pos, uv, n[0], n[1], n[2], color, light, overlay);
            }
        // Caps sit exactly at lo and hi and face away from the prism; a null cap tile reuses the
        // wall tile.
        if (loCap)
            cap(vc, pose, axis, ca, cb, apothem, sides, lo, -1, loHole, cap == null ? wall : cap, color, light, overlay);
        if (hiCap)
            cap(vc, pose, axis, ca, cb, apothem, sides, hi, 1, hiHole, cap == null ? wall : cap, color, light, overlay);
    }

    /** A disc (fan/ring) at {@code coord} on {@code axis}. */
    private static void cap(VertexConsumer vc, Pose pose, char axis, double ca, double cb,
            double apothem, int sides, double coord, int dir, double inner, Tile tile,
            int color, int light, int overlay) {
        // The hole size is also a flat-to-axis distance and is converted the same way; 0 puts the
        // inner edge on the axis, so each quad collapses to a triangle and the cap is solid.
        double ri = inner > 0 ? inner / Math.cos(Math.PI / sides) : 0;
        float[] n = dir(axis, 0, 0, dir);
        for (int j = 0; j < sides; j++) {
            // Corners at 2pi(j + 0.5) / sides coincide with the wall corners at a0 ± pi / sides,
            // so caps close the prism without slivers.
            double a0 = 2 * Math.PI * (j + 0.5) / sides, a1 = 2 * Math.PI * (j + 1.5) / sides;
            double[][] pts = { { ri * Math.cos(a0), ri * Math.sin(a0) }, { apothem * Math.cos(a0), apothem * Math.sin(a0) },
                    { apothem * Math.cos(a1), apothem * Math.sin(a1) }, { ri * Math.cos(a1), ri * Math.sin(a1) } };
            // Reverse the winding where it would face against dir; the x and y frames are mirrored.
            if ((dir < 0) == (axis == 'z')) {
                double[][] flip = { pts[3], pts[2], pts[1], pts[0] };
                pts = flip;
            }
            float[][] pos = new float[4][], uv = new float[4][];
            for (int k = 0; k < 4; k++) {
                pos[k] = world(axis, ca, cb, pts[k][0], pts[k][1], coord);
                // Planar mapping: local offsets plus 8 put the axis at the tile centre, clamped to
                // ±8 so points past radius 8 stay on this tile.
                uv[k] = new float[] { tile.u(8 + clamp(pts[k][0])), tile.v(8 + clamp(pts[k][1])) };
            }
            quad(vc, pose, pos, uv, n[0], n[1], n[2], color, light, overlay);
        }
    }

    private static double clamp(double v) { return Math.max(-8, Math.min(8, v)); }

    /** A solid disc at {@code coord} facing {@code dir} along the axis. */
    public static void disc(VertexConsumer vc, Pose pose, char axis, double ca, double cb,
            double apothem, double coord, int dir, int sides, Tile tile, int color, int light, int overlay) {
        // disc takes a flat-to-axis radius like prism's r and converts it, because cap expects the
        // corner radius.
        cap(vc, pose, axis, ca, cb, apothem / Math.cos(Math.PI / sides), sides, coord, dir, 0, tile, color, light, overlay);
    }

    /**
     * Along 'z', a and b become x and y; along 'x', a becomes z and b stays y; any other character
     * acts as 'y', with a on x and b on z. dir uses the same mapping for normals.
     */
    private static float[] world(char axis, double ca, double cb, double a, double b, double coord) {
        return switch (axis) {
            case 'z' -> new float[] { (float) (ca + a), (float) (cb + b), (float) coord };
            case 'x' -> new float[] { (float) coord, (float) (cb + b), (float) (ca + a) };
            default -> new float[] { (float) (ca + a), (float) coord, (float) (cb + b) };
        };
    }

    private static float[] dir(char axis, double a, double b, double along) {
        return switch (axis) {
            case 'z' -> new float[] { (float) a, (float) b, (float) along };
            case 'x' -> new float[] { (float) along, (float) b, (float) a };
            default -> new float[] { (float) a, (float) along, (float) b };
        };
    }

    /**
     * An 8-gon tube along a polyline with parallel-transported frames.
     */
    public static void tube(VertexConsumer vc, Pose pose, double[][] path, double r,
            Tile tile, int light, int overlay) {
        // Fewer than two points form no segment, so nothing is emitted.
        if (path.length < 2) return;
        double[] prevN = null;
        double[] n0, b0;
        double along = 0;
        float[][] prevRing = null, prevNormals = null;
        for (int i = 0; i < path.length; i++) {
            double[] t = tangent(path, i);
            // Later frames carry the previous normal forward by removing its component along the
            // new tangent, which keeps rings from twisting around bends.
            n0 = prevN == null ? perp(t) : project(prevN, t);
            b0 = cross(n0, t);
            prevN = n0;
            float[][] ring = new float[8][], normals = new float[8][];
            for (int k = 0; k < 8; k++) {
                double a = Math.PI * 2 * k / 8;
                double ux = n0[0] * Math.cos(a) + b0[0] * Math.sin(a);
                double uy = n0[1] * Math.cos(a) + b0[1] * Math.sin(a);
                double uz = n0[2] * Math.cos(a) + b0[2] * Math.sin(a);
                normals[k] = new float[] { (float) ux, (float) uy, (float) uz };
                ring[k] = new float[] { (float) (path[i][0] + ux * r), (float) (path[i][1] + uy * r), (float) (path[i][2] + uz * r) };
            }
            if (prevRing != null) {
                double segLen = dist(path[i - 1], path[i]);
                // V restarts each whole tile and a segment is cut at the tile's end: with along =
                // 12 and segLen = 6, v0 = 12 and v1 = 16, squeezing 6 pixels of hose into 4 of
                // texture; the next segment starts at 18 % 16 = 2.
                double v0 = along % TILE, v1 = v0 + Math.min(segLen, TILE - v0);
                for (int k = 0; k < 8; k++) {
                    int k2 = (k + 1) % 8;
                    // Each of the eight sides takes a 2-pixel column, so the ring wraps the
                    // 16-pixel tile width once.
                    float u0 = tile.u(k * 2.0), u1 = tile.u(k * 2.0 + 2.0);
                    // The face normal averages the radial directions of two diagonally opposite
                    // corners of the quad.
                    float nx = (prevNormals[k][0] + normals[k2][0]) * 0.5f;
                    float ny = (prevNormals[k][1] + normals[k2][1]) * 0.5f;
                    float nz = (prevNormals[k][2] + normals[k2][2]) * 0.5f;
                    quad(vc, pose, new float[][] { prevRing[k], prevRing[k2], ring[k2], ring[k] },
                            new float[][] { { u0, tile.v(v0) }, { u1, tile.v(v0) }, { u1, tile.v(v1) }, { u0, tile.v(v1) } },
                            nx, ny, nz, WHITE, light, overlay);
                }
                along += segLen;
            }
            prevRing = ring;
            prevNormals = normals;
        }
    }

    private static double[] tangent(double[][] path, int i) {
        // Clamped neighbour indices give one-sided differences at the ends and a central
        // difference elsewhere, e.g. i = 0 uses path[0] to path[1].
        double[] a = path[Math.max(0, i - 1)], b = path[Math.min(path.length - 1, i + 1)];
        return norm(new double[] { b[0] - a[0], b[1] - a[1], b[2] - a[2] });
    }

    private static double[] perp(double[] t) {
        // A near-vertical tangent would give a near-zero cross product with the y axis, so the x
        // axis is used as reference instead.
        double[] up = Math.abs(t[1]) > 0.9 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 };
        return norm(cross(up, t));
    }

    /**
     * Expects to to be unit length; when from is parallel to it the remainder vanishes and a fresh
     * perpendicular is chosen.
     */
    private static double[] project(double[] from, double[] to) {
        double dot = from[0] * to[0] + from[1] * to[1] + from[2] * to[2];
        double[] p = { from[0] - to[0] * dot, from[1] - to[1] * dot, from[2] - to[2] * dot };
        double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        return len < 1e-9 ? perp(to) : new double[] { p[0] / len, p[1] / len, p[2] / len };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static double[] norm(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero vector, as from two coincident path points, falls back to +y rather than dividing
        // by zero.
        return len < 1e-9 ? new double[] { 0, 1, 0 } : new double[] { v[0] / len, v[1] / len, v[2] / len };
    }

    private static double dist(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
