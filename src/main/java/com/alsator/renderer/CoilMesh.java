/*
 * Builds textured quads into the VertexConsumer given at construction, stamping every vertex with
 * the same overlay value, and composes boxes, prisms, discs, beams, tori, spheres and a segmented
 * ring from them. Each shape method works out corner positions and UVs in 0 to 16 sprite units,
 * then sends them either to quad, which keeps the given corner order, or to quadFacing, which
 * reverses the corners when their winding disagrees with a requested normal. In emissive mode,
 * full-bright light and an up normal replace the given light and normal. ring places boxes under
 * rotations pushed onto a PoseStack. Static helpers fetch block-atlas sprites and pack grey
 * colours.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Quad-mesh submission helpers for coil rendering. */
final class CoilMesh {
  /**
   * All bits set, so 0xFFFFFFFF: opaque white, which leaves the sprite colours unchanged when used
   * as the ARGB tint.
   */
  static final int WHITE = -1;
  private final VertexConsumer vc;
  private final int overlay;

  CoilMesh(VertexConsumer vc, int overlay) {
    this.vc = vc;
    this.overlay = overlay;
  }

  static TextureAtlasSprite sprite(ResourceLocation id) {
    return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
  }

  /**
   * Clamps x to [0, 1], scales it to 0..255 and rounds, then copies that byte into red, green and
   * blue under full alpha. For example, 0.5 gives round(127.5) = 128, which is 0xFF808080; -3
   * gives black.
   */
  static int grey(double x) {
    int c = (int) Math.round(255 * Math.max(0, Math.min(1, x)));
    return 0xFF000000 | (c << 16) | (c << 8) | c;
  }

  /**
   * Corners map to UVs in order (u1,v2), (u2,v2), (u2,v1), (u1,v1), so p[0] and p[1] take the v2
   * edge. UVs are divided by 16 before getU/getV, so 16 spans the whole sprite.
   */
  void quad(PoseStack.Pose pose, float[][] p, TextureAtlasSprite s, float u1, float v1, float u2,
      float v2, float nx, float ny, float nz, int light, int tint, boolean emissive) {
    float[][] uv = {{u1, v2}, {u2, v2}, {u2, v1}, {u1, v1}};
    int lt = emissive ? LightTexture.FULL_BRIGHT : light;
    // An emissive quad always gets the normal (0, 1, 0), whatever nx, ny and nz are passed in.
    float en = emissive ? 0F : nx, ey = emissive ? 1F : ny, ez = emissive ? 0F : nz;
    for (int i = 0; i < 4; i++) {
      vc.addVertex(pose, p[i][0], p[i][1], p[i][2]).setColor(tint)
          .setUv(s.getU(uv[i][0] / 16F), s.getV(uv[i][1] / 16F))
          .setOverlay(overlay).setLight(lt).setNormal(pose, en, ey, ez);
    }
  }

  /**
   * Unlike quad, each corner has its own UV pair here, so fans and trapezoids can be mapped
   * freely. Only p[0], p[1] and p[2] decide the winding, so a triangle passed as a quad whose last
   * corner repeats p[2] still works.
   */
  void quadFacing(PoseStack.Pose pose, float[][] p, TextureAtlasSprite s, float[][] uv,
      float nx, float ny, float nz, int light, int tint, boolean emissive) {
    float e1x = p[1][0] - p[0][0], e1y = p[1][1] - p[0][1], e1z = p[1][2] - p[0][2];
    float e2x = p[2][0] - p[0][0], e2y = p[2][1] - p[0][1], e2z = p[2][2] - p[0][2];
    // reverse the winding when the quad's geometric normal points away from the given normal
    boolean flip = (e1y * e2z - e1z * e2y) * nx + (e1z * e2x - e1x * e2z) * ny
        + (e1x * e2y - e1y * e2x) * nz < 0;
    int lt = emissive ? LightTexture.FULL_BRIGHT : light;
    for (int i = 0; i < 4; i++) {
      // Flipping emits the corners as 3, 2, 1, 0, and each corner keeps its own UV, so the texture
      // stays where it is on the surface.
      int k = flip ? 3 - i : i;
      vc.addVertex(pose, p[k][0], p[k][1], p[k][2]).setColor(tint)
          .setUv(s.getU(uv[k][0] / 16F), s.getV(uv[k][1] / 16F)).setOverlay(overlay)
          .setLight(lt)
          .setNormal(pose, emissive ? 0F : nx, emissive ? 1F : ny, emissive ? 0F : nz);
    }
  }

  /**
   * Draws the side walls of a vertical n-gon prism around (cx, cz) so that they face its axis. The
   * normal at each side's mid-angle is (-cos, 0, -sin). If disc is non-null, it also draws an
   * up-facing floor at y0 as a fan of triangles, each passed as a quad with a repeated last
   * corner.
   */
  void prismInside(PoseStack.Pose pose, double cx, double cz, double y0, double y1, double r,
      int sides, TextureAtlasSprite side, TextureAtlasSprite disc, int light, int tint,
      boolean emissive) {
    // v0 caps the wall's texture height at 16. Walls from y0 = 0 to y1 = 24 still span v 16 to 0,
    // which stretches the sprite, while a 4-high wall uses v 16 to 12.
    float fy0 = (float) y0, fy1 = (float) y1, v0 = (float) Math.min(16, y1 - y0);
    for (int i = 0; i < sides; i++) {
      double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
      float x0 = (float) (cx + r * Math.cos(a0)), z0 = (float) (cz + r * Math.sin(a0));
      float x1 = (float) (cx + r * Math.cos(a1)), z1 = (float) (cz + r * Math.sin(a1));
      double am = (a0 + a1) / 2;
      // Each side takes an equal slice of the sprite's width. With sides = 8, side 3 covers u 6 to
      // 8.
      float u0 = (16F * i / sides) % 16F;
      quadFacing(pose,
          new float[][]{{x0, fy0, z0}, {x1, fy0, z1}, {x1, fy1, z1}, {x0, fy1, z0}},
          side, new float[][]{{u0, 16F}, {u0 + 16F / sides, 16F},
              {u0 + 16F / sides, 16F - v0}, {u0, 16F - v0}},
          (float) -Math.cos(am), 0, (float) -Math.sin(am), light, tint, emissive);
      if (disc != null) {
        float dr = (float) Math.min(8, r);
        quadFacing(pose,
            new float[][]{{(float) cx, fy0, (float) cz}, {x0, fy0, z0}, {x1, fy0, z1},
                {x1, fy0, z1}},
            disc, new float[][]{{8, 8}, {8 + dr, 8 - dr}, {8 + dr, 8 + dr}, {8 + dr, 8 + dr}},
            0, 1, 0, light, tint, emissive);
      }
    }
  }

  /**
   * Has the same latitude and longitude layout as sphere, but the normals are negated so every
   * face points at the centre. quadFacing reverses each quad to match. Bands run from the bottom
   * pole (t = -pi/2) to the top pole.
   */
  void sphereInside(PoseStack.Pose pose, double cx, double cy, double cz, double r, int lat,
      int lon, TextureAtlasSprite s, int light, int tint, boolean emissive) {
    for (int pz = 0; pz < lat; pz++) {
      double t0 = -Math.PI / 2 + Math.PI * pz / lat;
      double t1 = -Math.PI / 2 + Math.PI * (pz + 1) / lat;
      // At a pole, cos(t) is 0, so the ring radius there collapses to zero and that band's quads
      // become triangles with two coincident corners.
      float y0 = (float) (cy + r * Math.sin(t0)), y1 = (float) (cy + r * Math.sin(t1));
      double rr0 = r * Math.cos(t0), rr1 = r * Math.cos(t1);
      for (int py = 0; py < lon; py++) {
        double a0 = Math.PI * 2 * py / lon, a1 = Math.PI * 2 * (py + 1) / lon;
        float[][] v = {
            {(float) (cx + rr0 * Math.cos(a0)), y0, (float) (cz + rr0 * Math.sin(a0))},
            {(float) (cx + rr0 * Math.cos(a1)), y0, (float) (cz + rr0 * Math.sin(a1))},
            {(float) (cx + rr1 * Math.cos(a1)), y1, (float) (cz + rr1 * Math.sin(a1))},
            {(float) (cx + rr1 * Math.cos(a0)), y1, (float) (cz + rr1 * Math.sin(a0))}};
        double tm = (t0 + t1) / 2, pm = (a0 + a1) / 2;
        float u0 = 16F * py / lon, vv0 = 16F * pz / lat;
        quadFacing(pose, v, s,
            new float[][]{{u0, vv0 + 16F / lat}, {u0 + 16F / lon, vv0 + 16F / lat},
                {u0 + 16F / lon, vv0}, {u0, vv0}},
            (float) (-Math.cos(tm) * Math.cos(pm)), (float) -Math.sin(tm),
            (float) (-Math.cos(tm) * Math.sin(pm)), light, tint, emissive);
      }
    }
  }

  /**
   * Draws a square tube from point a to point b with half-width r: four faces, no end caps. If the
   * two points are less than 1e-6 apart, nothing is drawn, which also avoids dividing by a zero
   * length.
   */
  void beam(PoseStack.Pose pose, double[] a, double[] b, double r, TextureAtlasSprite s,
      int light, int tint, boolean emissive) {
    double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (len < 1.0e-6) {
      return;
    }
    double ux = dx / len, uy = dy / len, uz = dz / len;
    // Picks a vector at right angles to the axis u. If the axis is not near vertical, it uses the
    // horizontal (-uz, 0, ux), whose length is sqrt(1 - uy^2) > 0.43. Otherwise it uses (0, uz,
    // -uy), whose length is at least 0.9. So the normalisation below never divides by a near-zero
    // length.
    double vx = Math.abs(uy) < 0.9 ? -uz : 0, vy = Math.abs(uy) < 0.9 ? 0 : uz,
        vz = Math.abs(uy) < 0.9 ? ux : -uy;
    double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
    vx /= vl;
    vy /= vl;
    vz /= vl;
    // w = u x v completes a right-handed frame. For a = origin and b = (0, 4, 0), u is (0, 1, 0),
    // v is (0, 0, -1) and w is (-1, 0, 0).
    double wx = uy * vz - uz * vy, wy = uz * vx - ux * vz, wz = ux * vy - uy * vx;
    double[][] n = {{vx, vy, vz}, {wx, wy, wz}, {-vx, -vy, -vz}, {-wx, -wy, -wz}};
    float vlen = (float) Math.min(16, len);
    for (int i = 0; i < 4; i++) {
      double[] na = n[i], nb = n[(i + 1) % 4];
      // For face normal na, the edge corners lie at r*na minus and plus r*nb. So the face sits r
      // from the axis and is 2r wide, and the cross-section is a square with side 2r.
      double ax = (na[0] - nb[0]) * r, ay = (na[1] - nb[1]) * r, az = (na[2] - nb[2]) * r;
      double bx = (na[0] + nb[0]) * r, by = (na[1] + nb[1]) * r, bz = (na[2] + nb[2]) * r;
      quad(pose, new float[][]{
              {(float) (a[0] + ax), (float) (a[1] + ay), (float) (a[2] + az)},
              {(float) (a[0] + bx), (float) (a[1] + by), (float) (a[2] + bz)},
              {(float) (b[0] + bx), (float) (b[1] + by), (float) (b[2] + bz)},
              {(float) (b[0] + ax), (float) (b[1] + ay), (float) (b[2] + az)}},
          s, 0, 0, 2, vlen, (float) na[0], (float) na[1], (float) na[2], light, tint, emissive);
    }
  }

  void disc(PoseStack.Pose pose, double cx, double y, double cz, double r, int sides,
      TextureAtlasSprite s, int light, int tint, boolean emissive, boolean up) {
    float fy = (float) y;
    // Scales the radius onto 8 UV units around the centre (8, 8), so a disc of radius 4 has su = 2
    // and its rim lands on the edge of the sprite's inscribed circle.
    double su = 8.0 / r;
    for (int i = 0; i < sides; i++) {
      double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
      double x0 = r * Math.cos(a0), z0 = r * Math.sin(a0), x1 = r * Math.cos(a1), z1 = r * Math.sin(a1);
      quadFacing(pose,
          new float[][]{{(float) cx, fy, (float) cz}, {(float) (cx + x0), fy, (float) (cz + z0)},
              {(float) (cx + x1), fy, (float) (cz + z1)}, {(float) (cx + x1), fy, (float) (cz + z1)}},
          s,
          new float[][]{{8, 8}, {(float) (8 + x0 * su), (float) (8 + z0 * su)},
              {(float) (8 + x1 * su), (float) (8 + z1 * su)},
              {(float) (8 + x1 * su), (float) (8 + z1 * su)}},
          0, up ? 1 : -1, 0, light, tint, emissive);
    }
  }

  void box(PoseStack.Pose pose, double x1, double y1, double z1, double x2, double y2, double z2,
      TextureAtlasSprite s, int light, int tint, boolean emissive, int faces) {
    box(pose, x1, y1, z1, x2, y2, z2, s, light, tint, emissive, faces, 0f);
  }

  /**
   * Bits of faces choose the sides: 1 is -y, 2 is +y, 4 is -z, 8 is +z, 16 is -x and 32 is +x.
   * Each face's UVs start at uv0 and extend by the box size along the matching axes, capped at 16
   * - uv0. For example, x from 0 to 4 with uv0 = 2 gives u1 = min(14, 6) = 6.
   */
  void box(PoseStack.Pose pose, double x1, double y1, double z1, double x2, double y2, double z2,
      TextureAtlasSprite s, int light, int tint, boolean emissive, int faces, float uv0) {
    float ax = (float) x1, ay = (float) y1, az = (float) z1;
    float bx = (float) x2, by = (float) y2, bz = (float) z2;
    float u0 = uv0, u1 = Math.min(16 - uv0, uv0 + bx - ax),
        v1 = Math.min(16 - uv0, uv0 + by - ay), w1 = Math.min(16 - uv0, uv0 + bz - az);
    if ((faces & 1) != 0) {
      quad(pose, new float[][]{{ax, ay, az}, {bx, ay, az}, {bx, ay, bz}, {ax, ay, bz}}, s, u0, u0,
          u1, w1, 0, -1, 0, light, tint, emissive);
    }
    if ((faces & 2) != 0) {
      quad(pose, new float[][]{{ax, by, bz}, {bx, by, bz}, {bx, by, az}, {ax, by, az}}, s, u0, u0,
          u1, w1, 0, 1, 0, light, tint, emissive);
    }
    if ((faces & 4) != 0) {
      quad(pose, new float[][]{{bx, ay, az}, {ax, ay, az}, {ax, by, az}, {bx, by, az}}, s, u0, u0,
          u1, v1, 0, 0, -1, light, tint, emissive);
    }
    if ((faces & 8) != 0) {
      quad(pose, new float[][]{{ax, ay, bz}, {bx, ay, bz}, {bx, by, bz}, {ax, by, bz}}, s, u0, u0,
          u1, v1, 0, 0, 1, light, tint, emissive);
    }
    if ((faces & 16) != 0) {
      quad(pose, new float[][]{{ax, ay, az}, {ax, ay, bz}, {ax, by, bz}, {ax, by, az}}, s, u0, u0,
          w1, v1, -1, 0, 0, light, tint, emissive);
    }
    if ((faces & 32) != 0) {
      quad(pose, new float[][]{{bx, ay, bz}, {bx, ay, az}, {bx, by, az}, {bx, by, bz}}, s, u0, u0,
          w1, v1, 1, 0, 0, light, tint, emissive);
    }
  }

  void box(PoseStack.Pose pose, double x1, double y1, double z1, double x2, double y2, double z2,
      TextureAtlasSprite s, int light) {
    // 63 sets all six face bits, with a white tint and no emissive lighting.
    box(pose, x1, y1, z1, x2, y2, z2, s, light, WHITE, false, 63);
  }

  /**
   * Draws an outward-facing vertical prism. Each side's normal points out at its mid-angle. With a
   * non-null disc, it adds a fan cap on top (normal up) and on the bottom (normal down). The two
   * caps list their corners in opposite orders, because quad keeps the order it is given.
   */
  void prism(PoseStack.Pose pose, double cx, double cz, double y0, double y1, double r, int sides,
      TextureAtlasSprite side, TextureAtlasSprite disc, int light, int tint, boolean emissive) {
    float fy0 = (float) y0, fy1 = (float) y1, v0 = (float) Math.min(16, y1 - y0);
    for (int i = 0; i < sides; i++) {
      double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
      float x0 = (float) (cx + r * Math.cos(a0)), z0 = (float) (cz + r * Math.sin(a0));
      float x1 = (float) (cx + r * Math.cos(a1)), z1 = (float) (cz + r * Math.sin(a1));
      double am = (a0 + a1) / 2;
      float u0 = (16F * i / sides) % 16F;
      quad(pose, new float[][]{{x0, fy0, z0}, {x1, fy0, z1}, {x1, fy1, z1}, {x0, fy1, z0}}, side,
          u0, 16 - v0, u0 + 16F / sides, 16, (float) Math.cos(am), 0, (float) Math.sin(am),
          light, tint, emissive);
      if (disc != null) {
        float dr = (float) Math.min(8, r);
        quad(pose, new float[][]{{(float) cx, fy1, (float) cz}, {x1, fy1, z1}, {x0, fy1, z0},
            {x0, fy1, z0}}, disc, 8 - dr, 8 - dr, 8 + dr, 8 + dr, 0, 1, 0, light, tint, emissive);
        quad(pose, new float[][]{{(float) cx, fy0, (float) cz}, {x0, fy0, z0}, {x1, fy0, z1},
            {x1, fy0, z1}}, disc, 8 - dr, 8 - dr, 8 + dr, 8 + dr, 0, -1, 0, light, tint, emissive);
      }
    }
  }

  void torus(PoseStack.Pose pose, double cx, double cy, double cz, double major, double minor,
      int majorSides, int minorSides, TextureAtlasSprite s, int light, int tint, boolean emissive) {
    torus(pose, cx, cy, cz, major, minor, majorSides, minorSides, s, light, tint, emissive, 1);
  }

  void torus(PoseStack.Pose pose, double cx, double cy, double cz, double major, double minor,
      int majorSides, int minorSides, TextureAtlasSprite s, int light, int tint, boolean emissive,
      int uRepeats) {
    // ur is the number of major segments per texture repeat, with both divisions kept at 1 or
    // more. For majorSides = 24 and uRepeats = 3, ur = 8, so u wraps every 8 segments and each
    // segment covers 2 units.
    int ur = Math.max(1, majorSides / Math.max(1, uRepeats));
    for (int i = 0; i < majorSides; i++) {
      double a0 = Math.PI * 2 * i / majorSides, a1 = Math.PI * 2 * (i + 1) / majorSides;
      for (int j = 0; j < minorSides; j++) {
        double b0 = Math.PI * 2 * j / minorSides, b1 = Math.PI * 2 * (j + 1) / minorSides;
        float[][] v = {torusPoint(cx, cy, cz, major, minor, a0, b0),
            torusPoint(cx, cy, cz, major, minor, a1, b0), torusPoint(cx, cy, cz, major, minor, a1, b1),
            torusPoint(cx, cy, cz, major, minor, a0, b1)};
        double am = (a0 + a1) / 2, bm = (b0 + b1) / 2;
        float u0 = 16F * (i % ur) / ur, u1 = u0 + 16F / ur;
        float vv0 = 16F * j / minorSides, vv1 = vv0 + 16F / minorSides;
        // The normal points out from the tube's centre line at the patch's mid-angles, so it does
        // not point out from the torus centre.
        quad(pose, v, s, u0, vv0, u1, vv1, (float) (Math.cos(bm) * Math.cos(am)),
            (float) Math.sin(bm), (float) (Math.cos(bm) * Math.sin(am)), light, tint, emissive);
      }
    }
  }

  private static float[] torusPoint(double cx, double cy, double cz, double major, double minor,
      double a, double b) {
    // b moves around the tube and a moves around the major circle in the xz-plane. rr is the
    // point's distance from the vertical axis, and minor*sin(b) lifts the point above or below cy.
    double rr = major + minor * Math.cos(b);
    return new float[]{(float) (cx + rr * Math.cos(a)), (float) (cy + minor * Math.sin(b)),
        (float) (cz + rr * Math.sin(a))};
  }

  void sphere(PoseStack.Pose pose, double cx, double cy, double cz, double r, int lat, int lon,
      TextureAtlasSprite s, int light, int tint, boolean emissive) {
    for (int pz = 0; pz < lat; pz++) {
      double t0 = -Math.PI / 2 + Math.PI * pz / lat;
      double t1 = -Math.PI / 2 + Math.PI * (pz + 1) / lat;
      float y0 = (float) (cy + r * Math.sin(t0)), y1 = (float) (cy + r * Math.sin(t1));
      double rr0 = r * Math.cos(t0), rr1 = r * Math.cos(t1);
      for (int py = 0; py < lon; py++) {
        double a0 = Math.PI * 2 * py / lon, a1 = Math.PI * 2 * (py + 1) / lon;
        float[][] v = {
            {(float) (cx + rr0 * Math.cos(a0)), y0, (float) (cz + rr0 * Math.sin(a0))},
            {(float) (cx + rr0 * Math.cos(a1)), y0, (float) (cz + rr0 * Math.sin(a1))},
            {(float) (cx + rr1 * Math.cos(a1)), y1, (float) (cz + rr1 * Math.sin(a1))},
            {(float) (cx + rr1 * Math.cos(a0)), y1, (float) (cz + rr1 * Math.sin(a0))}};
        double tm = (t0 + t1) / 2, pm = (a0 + a1) / 2;
        float u0 = 16F * py / lon, u1 = u0 + 16F / lon;
        float vv0 = 16F * pz / lat, vv1 = vv0 + 16F / lat;
        // The outward normal is the unit direction from the centre at the mid-latitude and
        // mid-longitude of the quad.
        quad(pose, v, s, u0, vv0, u1, vv1, (float) (Math.cos(tm) * Math.cos(pm)),
            (float) Math.sin(tm), (float) (Math.cos(tm) * Math.sin(pm)), light, tint, emissive);
      }
    }
  }

  void ring(PoseStack ps, double radius, double height, double depth, int segments,
      TextureAtlasSprite stone, TextureAtlasSprite glass, int glassTint, TextureAtlasSprite gold,
      int spokes, int light) {
    // Each box is as long as the arc one segment spans, plus 0.35. For radius 10 and 16 segments,
    // that is 3.93 + 0.35 = 4.28.
    double chord = 2 * Math.PI * radius / segments + 0.35;
    for (int i = 0; i < segments; i++) {
      // Each push is paired with a pop, so every segment and spoke rotates from the incoming pose
      // instead of piling up turns.
      ps.pushPose();
      ps.mulPose(Axis.YP.rotationDegrees(360F * i / segments));
      box(ps.last(), radius - depth / 2, -height / 2, -chord / 2, radius + depth / 2, height / 2,
          chord / 2, stone, light);
      if (glass != null) {
        // A strip 0.25 deep and half as tall as the ring, set against the segment's inner face. 16
        // | 2 | 1 draws its -x face, which faces the axis in the rotated frame, plus its top and
        // bottom. It is always emissive.
        box(ps.last(), radius - depth / 2 - 0.25, -height / 4, -chord / 2, radius - depth / 2,
            height / 4, chord / 2, glass, light, glassTint, true, 16 | 2 | 1);
      }
      ps.popPose();
    }
    for (int i = 0; i < spokes; i++) {
      ps.pushPose();
      // The spokes are turned 45 degrees more than the segment angles. Each one is a gold box 1
      // deep and 2 wide on the ring's outer face, reaching 0.4 above and below the ring.
      ps.mulPose(Axis.YP.rotationDegrees(360F * i / spokes + 45F));
      box(ps.last(), radius + depth / 2, -height / 2 - 0.4, -1, radius + depth / 2 + 1,
          height / 2 + 0.4, 1, gold, light);
      ps.popPose();
    }
  }
}
