/*
 * Builds the Mob Repeller model from textured quads written directly to a VertexConsumer. Every
 * shape helper (box, prism with caps, disc, horn and strip) ends in quad, which writes four
 * vertices with white color, the caller's light and overlay values and one shared normal. Texture
 * coordinates come from Tile, which turns a tile plus a pixel offset into UVs on the 128×48 sheet.
 * Geometry sizes are used directly as texture pixels, usually capped at one 16-pixel tile. Prisms,
 * caps and discs lie in planes chosen by an axis char: 'z' puts the plane on z, and any other char
 * puts it on y.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

/**
 * Geometry helpers for the Mob Repeller model. Every part is textured from
 * tiles of the {@link #PARTS} sheet and drawn in white vertex color.
 */
public final class RepellerMesh {

    public static final ResourceLocation PARTS = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/mob_repeller_parts.png");
    public static final int WHITE = 0xFFFFFFFF;
    /**
     * With 16-pixel tiles this sheet holds 8 columns × 3 rows, so all 19 tiles fit in its 24
     * slots.
     */
    private static final int SHEET_W = 128;
    private static final int SHEET_H = 48;
    private static final int TILE = 16;

    /** Tiles of the 8-column parts sheet: {@code u} adds the column ({@code ordinal % 8}),
     *  {@code v} the row ({@code ordinal / 8}) in pixels. */
    public enum Tile {
        IRON_MID, IRON_DARK, BRASS, BRASS_PLATE, KNURL, GREEN, GREEN_LIP,
        HORN_MOUTH, TWEETER, SCOPE_ON, SCOPE_OFF, TRACE, NEEDLE, POINTER,
        LAMP_GREEN, LAMP_AMBER, LAMP_RED, LAMP_OFF, BEZEL;

        /**
         * BEZEL (ordinal 18) is in column 2 and row 2, so u(0)=32/128=0.25 and v(0)=32/48≈0.667.
         * px is not limited, so offsets beyond 16 reach into the next tile.
         */
        public float u(double px) {
            return (float) ((ordinal() % 8 * TILE + px) / SHEET_W);
        }

        public float v(double px) {
            return (float) ((ordinal() / 8 * TILE + px) / SHEET_H);
        }
    }

    private RepellerMesh() {
    }

    /** One quad (four vertices) with a texture rect and a uniform normal applied. */
    public static void quad(VertexConsumer consumer, PoseStack.Pose pose, float[][] corners, float[][] uvs,
                            float nx, float ny, float nz, int light, int overlay) {
        // Corner i is paired with UV i, and both the positions and the normal are transformed by
        // the pose.
        for (int i = 0; i < 4; i++) {
            consumer.addVertex(pose, corners[i][0], corners[i][1], corners[i][2])
                    .setColor(WHITE).setUv(uvs[i][0], uvs[i][1])
                    .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /** Six-sided box with each face's texture rect in its own pixel units. */
    public static void box(VertexConsumer consumer, PoseStack.Pose pose, double bx, double by, double bz,
                           double ex, double ey, double ez, Tile tile, int light, int overlay) {
        float x0 = (float) bx, y0 = (float) by, z0 = (float) bz, x1 = (float) ex, y1 = (float) ey, z1 = (float) ez;
        // Each face maps its true size in pixels, capped at 16. A 4-unit-wide face uses the tile's
        // first 4 pixel columns, and a 20-unit face stretches the full 16-pixel tile across it.
        float faceX = Math.min(16f, x1 - x0), faceY = Math.min(16f, y1 - y0), faceZ = Math.min(16f, z1 - z0);
        // Faces in order: -z, +z, -x, +x, +y, -y. Each corner list matches uvs() order:
        // bottom-left, bottom-right, top-right, top-left.
        quad(consumer, pose, new float[][]{
                        {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}},
                uvs(tile, faceX, faceY), 0, 0, -1, light, overlay);
        quad(consumer, pose, new float[][]{
                        {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}},
                uvs(tile, faceX, faceY), 0, 0, 1, light, overlay);
        quad(consumer, pose, new float[][]{
                        {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}},
                uvs(tile, faceZ, faceY), -1, 0, 0, light, overlay);
        quad(consumer, pose, new float[][]{
                        {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}},
                uvs(tile, faceZ, faceY), 1, 0, 0, light, overlay);
        quad(consumer, pose, new float[][]{
                        {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}},
                uvs(tile, faceX, faceZ), 0, 1, 0, light, overlay);
        quad(consumer, pose, new float[][]{
                        {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}},
                uvs(tile, faceX, faceZ), 0, -1, 0, light, overlay);
    }

    private static float[][] uvs(Tile tile, float u1, float v1) {
        // Pixel row 0 (the tile's top) goes to the last two corners, which are the y1 corners on
        // the side faces, so the tile stands upright on them.
        float left = tile.u(0), right = tile.u(u1), top = tile.v(0), bottom = tile.v(v1);
        return new float[][]{{left, bottom}, {right, bottom}, {right, top}, {left, top}};
    }

    /** Prism along the world axis {@code axis}; texture wraps around the side. */
    public static void prism(VertexConsumer consumer, PoseStack.Pose pose, char axis,
                             double centerU, double centerV, double radius, double fromRim, double toRim,
                             int sides, Tile sideTile, Tile capTile, boolean fromCap, boolean toCap,
                             double fromTipRadius, double toTipRadius, int light, int overlay) {
        // The vertex radius is the circumradius, so the flat faces lie at distance radius from the
        // centre. For example, 8 sides with radius 4 gives 4/cos(22.5°)≈4.33.
        double corner = radius / Math.cos(Math.PI / sides);
        // Face width is 2·radius·tan(π/sides). With radius 4 and 8 sides that is ≈3.31, and
        // 16/3.31≈4.83 rounds to 5 slices of 3.2 pixels across one tile width; at least one slice
        // is used.
        int tiles = Math.max(1, (int) Math.round(16.0 / (2.0 * radius * Math.tan(Math.PI / sides))));
        double tileWidth = 16.0 / tiles;
        double vSpan = Math.min(16.0, toRim - fromRim);
        if (sideTile != null) {
            for (int face = 0; face < sides; face++) {
                // mid is the face's centre angle and gives its outward normal; a0 and a1 are the
                // face's two edges, half a step to either side.
                double mid = face * 2 * Math.PI / sides;
                double a0 = face * 2 * Math.PI / sides + (axis == 'z' ? -1 : 1) * Math.PI / sides;
                double a1 = face * 2 * Math.PI / sides - (axis == 'z' ? -1 : 1) * Math.PI / sides;
                float[][] ring = {
                        world(axis, centerU, centerV, corner * Math.cos(a0), corner * Math.sin(a0), fromRim),
                        world(axis, centerU, centerV, corner * Math.cos(a1), corner * Math.sin(a1), fromRim),
                        world(axis, centerU, centerV, corner * Math.cos(a1), corner * Math.sin(a1), toRim),
                        world(axis, centerU, centerV, corner * Math.cos(a0), corner * Math.sin(a0), toRim)};
                // Chooses which slice this face uses: with 8 sides and 5 slices, face 1 gives
                // floorMod(-1,8)=7, 7%5=2, u0=6.4.
                double u0 = Math.floorMod(-face, sides) % tiles * tileWidth;
                float[][] u = {
                        {sideTile.u(u0), sideTile.v(vSpan)}, {sideTile.u(u0 + tileWidth), sideTile.v(vSpan)},
                        {sideTile.u(u0 + tileWidth), sideTile.v(0)}, {sideTile.u(u0), sideTile.v(0)}};
                float[] out = dir(axis, Math.cos(mid), Math.sin(mid), 0);
                quad(consumer, pose, ring, u, out[0], out[1], out[2], light, overlay);
            }
        }
        // Caps fall back to the side tile; with both tiles null, no caps are drawn.
        Tile any = capTile == null ? sideTile : capTile;
        if (fromCap && any != null)
            cap(consumer, pose, axis, centerU, centerV, corner, sides, fromRim, -1, fromTipRadius, any, light, overlay);
        if (toCap && any != null)
            cap(consumer, pose, axis, centerU, centerV, corner, sides, toRim, 1, toTipRadius, any, light, overlay);
    }

    private static void cap(VertexConsumer consumer, PoseStack.Pose pose, char axis, double centerU, double centerV,
                            double radius, int sides, double rim, int faceDir, double tipRadius, Tile tile, int light, int overlay) {
        // All cap vertices lie in one plane, so a positive tipRadius leaves a central hole of that
        // inner radius. At 0 the two inner vertices meet at the centre and each quad collapses to
        // a triangle.
        double r0 = tipRadius > 0 ? tipRadius / Math.cos(Math.PI / sides) : 0;
        float[] face = dir(axis, 0, 0, faceDir);
        for (int tri = 0; tri < sides; tri++) {
            // Using angles (tri+0.5) and (tri+1.5) steps puts cap corners at the same angles as
            // the side-face edges, so the cap edge meets the sides exactly.
            double a0 = 2.0 * Math.PI * (tri + 0.5) / sides;
            double a1 = 2.0 * Math.PI * (tri + 1.5) / sides;
            double[][] tuv = {
                    {r0 * Math.cos(a0), r0 * Math.sin(a0)}, {radius * Math.cos(a0), radius * Math.sin(a0)},
                    {radius * Math.cos(a1), radius * Math.sin(a1)}, {r0 * Math.cos(a1), r0 * Math.sin(a1)}};
            if ((faceDir < 0) == (axis == 'z')) {    // reversed winding so the cap faces outward
                tuv = new double[][]{tuv[3], tuv[2], tuv[1], tuv[0]};
            }
            float[][] corners = new float[4][];
            float[][] uv = new float[4][];
            for (int i = 0; i < 4; i++) {
                corners[i] = world(axis, centerU, centerV, tuv[i][0], tuv[i][1], rim);
                // Projects the cap flat onto the tile around its centre pixel (8, 8). Offsets are
                // limited to ±8, so points beyond radius 8 are pinned to the tile edge instead of
                // reading neighbouring tiles.
                uv[i] = new float[]{tile.u(8 + clamp(tuv[i][0])), tile.v(8 + clamp(tuv[i][1]))};
            }
            quad(consumer, pose, corners, uv, face[0], face[1], face[2], light, overlay);
        }
    }

    /** Flat polygon in plane {@code plane}; the sign of {@code n} picks the side it faces. */
    public static void disc(VertexConsumer consumer, PoseStack.Pose pose, char axis,
                            double centerU, double centerV, double radius, double plane, int n, int sides,
                            Tile tile, int light, int overlay) {
        // radius is converted to the circumradius the same way prism does, and n is passed on as
        // the face direction, so -1 and 1 give unit normals facing opposite ways.
        cap(consumer, pose, axis, centerU, centerV, radius / Math.cos(Math.PI / sides), sides, plane, n, 0, tile, light, overlay);
    }

    /** Four-walled horn from the mouth plane to the throat plane, with a face over the throat and a frame around it. */
    public static void horn(VertexConsumer consumer, PoseStack.Pose pose,
                            double cu, double cv, double outerPlane, double throatPlane,
                            double outerWidth, double outerHeight, double throatWidth, double throatHeight,
                            Tile side, Tile rim, Tile throat, int light, int overlay) {
        // Both rectangles use the corner order from corners(), so index i on the mouth matches
        // index i on the throat.
        double[][] outer = corners(cu, cv, outerWidth, outerHeight, outerPlane);
        double[][] inner = corners(cu, cv, throatWidth, throatHeight, throatPlane);
        double depth = Math.abs(outerPlane - throatPlane);
        for (int i = 0; i < 4; i++) {
            // Wall i joins throat edge i→i+1 to the same mouth edge.
            double[] o0 = outer[i], o1 = outer[(i + 1) % 4], i0 = inner[i], i1 = inner[(i + 1) % 4];
            double[] along = {i1[0] - i0[0], i1[1] - i0[1], i1[2] - i0[2]};
            double[] across = {o0[0] - i0[0], o0[1] - i0[1], o0[2] - i0[2]};
            // Normal of the wall plane, from across × along. It is flipped when it points toward
            // the horn axis, tested only in the u/v plane against the throat edge midpoint.
            double[] n = normalize(cross(across, along));
            // point the wall normal away from the horn axis
            if (n[0] * ((i0[0] + i1[0]) / 2 - cu) + n[1] * ((i0[1] + i1[1]) / 2 - cv) < 0) {
                n = new double[]{-n[0], -n[1], -n[2]};
            }
            // Throat edges are axis-aligned, so this is the edge length. The wall texture is
            // centred on pixel 8: a 6-unit edge spans pixels 5 to 11, and depth is mapped the same
            // way on v.
            double nominalLen = Math.max(Math.abs(along[0]), Math.abs(along[1]));
            float u1 = side.u(8 - nominalLen / 2), u2 = side.u(8 + nominalLen / 2);
            float v1 = side.v(8 - depth / 2), v2 = side.v(8 + depth / 2);
            quad(consumer, pose, new float[][]{toFloats(i0), toFloats(i1), toFloats(o1), toFloats(o0)},
                    new float[][]{{u1, v2}, {u2, v2}, {u2, v1}, {u1, v1}},
                    (float) n[0], (float) n[1], (float) n[2], light, overlay);
        }
        // The face covering the throat uses the full 16×16 rim tile and faces -z.
        quad(consumer, pose, new float[][]{toFloats(inner[0]), toFloats(inner[1]), toFloats(inner[2]), toFloats(inner[3])},
                new float[][]{{rim.u(0), rim.v(16)}, {rim.u(16), rim.v(16)}, {rim.u(16), rim.v(0)}, {rim.u(0), rim.v(0)}},
                0, 0, -1, light, overlay);
        // The frame reaches 0.01 toward lower z and 0.35 toward higher z from the throat plane,
        // with bars 0.30 wide.
        double thick = throatPlane - 0.01, top = throatPlane + 0.35;
        double lx = cu - throatWidth / 2 - 0.30, rxPos = cu + throatWidth / 2 + 0.30;
        double topY = cv - throatHeight / 2 - 0.30, bottomY = cv + throatHeight / 2 + 0.30;
        // The top and bottom bars span the full frame width including the corners, while the side
        // bars cover only the throat height, so the boxes do not overlap.
        box(consumer, pose, lx, topY, thick, rxPos, cv - throatHeight / 2, top, throat, light, overlay);
        box(consumer, pose, lx, cv + throatHeight / 2, thick, rxPos, bottomY, top, throat, light, overlay);
        box(consumer, pose, lx, cv - throatHeight / 2, thick, cu - throatWidth / 2, cv + throatHeight / 2, top, throat, light, overlay);
        box(consumer, pose, cu + throatWidth / 2, cv - throatHeight / 2, thick, rxPos, cv + throatHeight / 2, top, throat, light, overlay);
    }

    /** Flat quad along a straight run; used for wire-like trims/traces. */
    public static void strip(VertexConsumer consumer, PoseStack.Pose pose,
                             double fromU, double fromV, double toU, double toV,
                             double plane, double halfWidth, Tile tile, int light, int overlay) {
        double dx = toU - fromU, dv = toV - fromV;
        // A minimum length prevents division by zero when both ends coincide; the strip then
        // collapses to a point.
        double length = Math.max(1e-6, Math.hypot(dx, dv));
        // A perpendicular of length halfWidth, so the strip is 2·halfWidth wide.
        double px = dv / length * halfWidth, pv = -dx / length * halfWidth;
        // Every vertex samples pixel (1, 1) of the tile, so the strip shows one solid texel color.
        float u = tile.u(1), v = tile.v(1);
        quad(consumer, pose, new float[][]{
                        {(float) (fromU - px), (float) (fromV - pv), (float) plane},
                        {(float) (toU - px), (float) (toV - pv), (float) plane},
                        {(float) (toU + px), (float) (toV + pv), (float) plane},
                        {(float) (fromU + px), (float) (fromV + pv), (float) plane}},
                new float[][]{{u, v}, {u, v}, {u, v}, {u, v}}, 0, 0, -1, light, overlay);
    }

    // -- internals -------------------------------------------------------

    private static double[][] corners(double cu, double cv, double width, double height, double plane) {
        // Corner order: (+u, -v), (-u, -v), (-u, +v), (+u, +v), all at the given plane.
        return new double[][]{{cu + width / 2, cv - height / 2, plane}, {cu - width / 2, cv - height / 2, plane},
                {cu - width / 2, cv + height / 2, plane}, {cu + width / 2, cv + height / 2, plane}};
    }

    private static float[] toFloats(double[] xyz) {
        return new float[]{(float) xyz[0], (float) xyz[1], (float) xyz[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] normalize(double[] v) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero vector falls back to (0, 0, -1) instead of dividing by almost nothing.
        return length < 1e-9 ? new double[]{0, 0, -1} : new double[]{v[0] / length, v[1] / length, v[2] / length};
    }

    private static double clamp(double v) {
        return Math.max(-8.0, Math.min(8.0, v));
    }

    /**
     * 'z' maps u, v and plane to x, y and z; any other char maps u to x, plane to y and v to z.
     */
    private static float[] world(char axis, double cu, double cv, double du, double dv, double plane) {
        return switch (axis) {
            case 'z' -> new float[]{(float) (cu + du), (float) (cv + dv), (float) plane};
            default -> new float[]{(float) (cu + du), (float) plane, (float) (cv + dv)};
        };
    }

    /**
     * Uses the same axis mapping as world, so normals turn with the positions they belong to.
     */
    private static float[] dir(char axis, double u, double v, double side) {
        return switch (axis) {
            case 'z' -> new float[]{(float) u, (float) v, (float) side};
            default -> new float[]{(float) u, (float) side, (float) v};
        };
    }
}
