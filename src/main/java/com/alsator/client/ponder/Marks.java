/*
 * Builds timed callouts for Ponder scenes. Each factory returns a KitInstruction. Its begin
 * creates one Outline subclass and registers it with the scene's outliner under the caller's id.
 * Its step recomputes that outline's current fields from the caller's per-tick driver functions.
 * Each outline's tick copies its current fields into prev fields, and render blends prev and
 * current by the partial tick pt, so motion stays smooth between steps. Steps call keep(id) when
 * head is false, and every mark is registered with lineWidth 1/32, which width() and Body treat as
 * the unscaled reference.
 */
package com.alsator.client.ponder;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Reusable ponder callouts, each a small ticking outline:
 *   {@link #dashes}     dashes at a driven height, spreading out from the middle of a range;
 *   {@link #arrow}      a solid straight 3D arrow, live-tracking its moving ends;
 *   {@link #ring}       an expanding horizontal 3D ring;
 *   {@link #airflow}    animated streaks driven by a {@code flow} field;
 *   {@link #gas}        a translucent gas body whose height and offset are driven by fill/lift.
 * Built on Catnip's {@link Outline} + {@link PonderRenderTypes#outlineSolid} /
 * {@link PonderRenderTypes#outlineTranslucent}.
 */
public final class Marks {

    public static final int HELD = 0xFFFF55;
    public static final int CEILING = 0xFF5555;
    public static final int PUSH = 0x55FF55;
    public static final int AQUA = 0x55FFFF;
    public static final int GOLD = 0xFFAA00;
    public static final int WEIGHT = 0xE8E8E8;
    public static final int AIR = 0xF0F4F8;
    public static final int HOT_AIR = 0xFF9E2C;
    /**
     * Plain white texture for the translucent gas faces, so the vertex colour alone sets their
     * tint and alpha.
     */
    private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    private Marks() {
    }

    /** World-space eye direction matching Ponder's transform X/Y rotations. */
    static Vec3 eye(PonderScene scene) {
        // Pitch and yaw come from the scene transform in degrees. Pitch 0 and yaw 0 give (0, 0,
        // 1); pitch 90 gives (0, -1, 0).
        double pitch = Math.toRadians(scene.getTransform().xRotation.getValue());
        double yaw = Math.toRadians(scene.getTransform().yRotation.getValue());
        return new Vec3(-Math.cos(pitch) * Math.sin(yaw), -Math.sin(pitch), Math.cos(pitch) * Math.cos(yaw));
    }

    /** Outline that interpolates between its previous and current tick state and draws solid lines. */
    abstract static class Lerped extends Outline {
        /**
         * Base thickness in blocks before width() scales it by the outline's line width.
         */
        float width = 1 / 16f;

        static Vector3d lerp(Vec3 a, Vec3 b, float pt) {
            return new Vector3d(Mth.lerp(pt, a.x, b.x), Mth.lerp(pt, a.y, b.y), Mth.lerp(pt, a.z, b.z));
        }

        /** Draw one solid world-space line at full brightness. */
        void line(PoseStack ms, VertexConsumer vc, Vector3d from, Vector3d to,
                float thickness, Vector4f color) {
            // The camera offset is Vec3.ZERO, so from and to are used as given, and 0xF000F0 is
            // the packed full-brightness light value.
            bufferCuboidLine(ms, vc, Vec3.ZERO, from, to, thickness, color, 0xF000F0, false);
        }

        Vector4f colour() {
            // Fills and returns the outline's shared colorTemp, so each call overwrites the vector
            // an earlier call returned.
            params.loadColor(colorTemp);
            return colorTemp;
        }

        /** Base width scaled by the outline's line width relative to 1/32; zero or less hides the mark. */
        float width() {
            // At lineWidth 1/32 this returns width unchanged, and at 1/16 it doubles it. A line
            // width of zero therefore hides every Lerped mark.
            return params.getLineWidth() <= 0 ? 0 : width * params.getLineWidth() / (1 / 32f);
        }
    }

    /** Horizontal dashes at a fixed height/depth, covering more of {@code [x0, x1]} as {@code reach} grows. */
    static final class Dashes extends Lerped {
        /**
         * reach is a 0..1 fraction of the half-span shown either side of the midpoint; dash and
         * gap are lengths in blocks along X.
         */
        double x0, x1, z, y, prevY, reach, prevReach, dash = .50, gap = .35;

        @Override
        public void tick() {
            // Only the animated values need a previous copy; x0, x1 and z stay fixed after begin.
            prevY = y;
            prevReach = reach;
        }

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffers, Vec3 cam, float pt) {
            float width = width();
            if (width <= 0)
                return;
            VertexConsumer vc = buffers.getBuffer(PonderRenderTypes.outlineSolid());
            Vector4f color = colour();
            double y = Mth.lerp(pt, prevY, this.y);
            double r = Mth.lerp(pt, prevReach, reach);
            // Span grows outward from the midpoint rather than from x0 towards x1.
            double mid = .5 * (x0 + x1);
            // Example: x0=0, x1=4, reach 0.5 gives mid 2 and half 1, so only [1, 3] is visible.
            // The dash starting at 0 clips to a=1, b=0.5 and is skipped. The dash starting at 0.85
            // clips to [1, 1.35].
            double half = .5 * (x1 - x0) * r;
            for (double s = x0; s < x1; s += dash + gap) {
                double a = Math.max(s, mid - half);
                double b = Math.min(Math.min(s + dash, x1), mid + half);
                // Skips dashes clipped away entirely (b below a) and slivers under 0.02 blocks,
                // which would render as specks.
                if (b - a < .02)
                    continue;
                line(ms, vc, new Vector3d(a, y, z), new Vector3d(b, y, z), width, color);
            }
        }
    }

    /** Solid straight 3D arrow from {@code from} to {@code to}, its head turned towards {@code eye}. */
    static final class Arrow extends Lerped {
        Vec3 from = Vec3.ZERO, to = Vec3.ZERO, prevFrom = Vec3.ZERO, prevTo = Vec3.ZERO;
        /**
         * Default view direction, which arrow() replaces on every step with the live camera
         * direction.
         */
        Vec3 eye = new Vec3(-.47, .574, -.671);
        double head = .45;

        @Override
        public void tick() {
            prevFrom = from;
            prevTo = to;
        }

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffers, Vec3 cam, float pt) {
            float width = width();
            if (width <= 0)
                return;
            Vector3d a = lerp(prevFrom, from, pt);
            Vector3d c = lerp(prevTo, to, pt);
            Vec3 v = new Vec3(c.x - a.x, c.y - a.y, c.z - a.z);
            double len = v.length();
            // Arrows under 0.05 blocks draw nothing, which also keeps the division by len below
            // away from zero.
            if (len < .05)
                return;
            Vec3 u = v.scale(1 / len);
            // The head is at most 0.45 blocks long and never over 60% of the arrow; its half-width
            // is 55% of that. Example: len 0.5 gives hl 0.3 and hw 0.165.
            double hl = Math.min(head, len * .6), hw = hl * .55;
            // Crossing the shaft with the view direction spreads the head across the screen. When
            // the two are parallel, world up is tried and then the X axis.
            Vec3 side = u.cross(eye);
            if (side.lengthSqr() < 1e-6)
                side = u.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1e-6)
                side = new Vec3(1, 0, 0);
            side = side.normalize().scale(hw);
            VertexConsumer vc = buffers.getBuffer(PonderRenderTypes.outlineSolid());
            Vector4f color = colour();
            // The shaft ends 0.55·hl short of the tip, inside the head, so its thick end does not
            // poke past the point.
            line(ms, vc, a, new Vector3d(c.x - u.x * hl * .55, c.y - u.y * hl * .55,
                    c.z - u.z * hl * .55), width, color);
            // The two barbs from the tip and the bar across base±side close the head into a
            // triangle.
            Vector3d base = new Vector3d(c.x - u.x * hl, c.y - u.y * hl, c.z - u.z * hl);
            line(ms, vc, c, new Vector3d(base.x + side.x, base.y + side.y, base.z + side.z),
                    width, color);
            line(ms, vc, c, new Vector3d(base.x - side.x, base.y - side.y, base.z - side.z),
                    width, color);
            line(ms, vc, new Vector3d(base.x + side.x, base.y + side.y, base.z + side.z),
                    new Vector3d(base.x - side.x, base.y - side.y, base.z - side.z), width, color);
        }
    }

    /** Horizontal 3D ring on the plane perpendicular to Y. */
    static final class Ring extends Lerped {
        Vec3 centre = Vec3.ZERO, prevCentre = Vec3.ZERO;
        double radius, prevRadius;
        /**
         * Number of straight chords approximating the circle.
         */
        int segments = 48;

        @Override
        public void tick() {
            prevCentre = centre;
            prevRadius = radius;
        }

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffers, Vec3 cam, float pt) {
            float width = width();
            double radius = Mth.lerp(pt, prevRadius, this.radius);
            // Rings whose interpolated radius is under 0.05 are skipped, as are hidden marks.
            if (width <= 0 || radius < .05)
                return;
            Vector3d centre = lerp(prevCentre, this.centre, pt);
            VertexConsumer vc = buffers.getBuffer(PonderRenderTypes.outlineSolid());
            Vector4f color = colour();
            for (int i = 0; i < segments; i++) {
                // Consecutive angles share an endpoint, and the last segment ends at 2π, closing
                // the ring on the first point.
                double a0 = 2 * Math.PI * i / segments, a1 = 2 * Math.PI * (i + 1) / segments;
                line(ms, vc, new Vector3d(centre.x + radius * Math.cos(a0), centre.y,
                        centre.z + radius * Math.sin(a0)), new Vector3d(centre.x + radius * Math.cos(a1),
                                centre.y, centre.z + radius * Math.sin(a1)), width, color);
            }
        }
    }

    /** A set of independent line segments {@code a[i] → b[i]}, each interpolated from its previous tick. */
    static final class Streaks extends Lerped {
        /**
         * Parallel arrays of current start, current end and their previous-tick copies; index i is
         * one streak, and the count is fixed at construction.
         */
        final Vec3[] a, b, pa, pb;
        Streaks(int n) {
            a = new Vec3[n]; b = new Vec3[n]; pa = new Vec3[n]; pb = new Vec3[n];
            // Every slot starts at the origin, so an unset streak has zero length and render skips
            // it.
            for (int i = 0; i < n; i++) a[i] = b[i] = pa[i] = pb[i] = Vec3.ZERO;
        }
        @Override
        public void tick() {
            // Copies references only; the previous copies stay valid because Vec3 values are
            // immutable.
            System.arraycopy(a, 0, pa, 0, a.length);
            System.arraycopy(b, 0, pb, 0, b.length);
        }
        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffers, Vec3 cam, float pt) {
            float width = width();
            if (width <= 0)
                return;
            VertexConsumer vc = buffers.getBuffer(PonderRenderTypes.outlineSolid());
            Vector4f color = colour();
            for (int i = 0; i < a.length; i++) {
                Vector3d p = lerp(pa[i], a[i], pt), q = lerp(pb[i], b[i], pt);
                // Segments shorter than 0.01 blocks, including collapsed streaks, are not drawn.
                if (p.distanceSquared(q) < 1e-4)
                    continue;
                line(ms, vc, p, q, width, color);
            }
        }
    }

    /** A translucent axis-aligned box drawn as six filled faces. Its alpha comes from {@code argb}, scaled
     *  by the outline's line width; a box less than 0.01 high is not drawn. */
    static final class Body extends Outline {
        Vec3 min = Vec3.ZERO, max = Vec3.ZERO, prevMin = Vec3.ZERO, prevMax = Vec3.ZERO;
        int argb; // 0xAARRGGBB

        @Override
        public void tick() {
            prevMin = min;
            prevMax = max;
        }

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffers, Vec3 cam, float pt) {
            Vector3d min = Lerped.lerp(prevMin, this.min, pt);
            Vector3d max = Lerped.lerp(prevMax, this.max, pt);
            // Empty body = no quads.
            if (max.y - min.y < .01)
                return;
            // The alpha byte is scaled by line width relative to 1/32 and clamped to [0, 1]. An
            // alpha byte of 128 gives about 0.5 at 1/32, and a line width of zero makes the body
            // invisible.
            float a = (argb >>> 24) / 255f * params.getLineWidth() / (1 / 32f);
            Vector4f c = new Vector4f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                    (argb & 0xFF) / 255f, Mth.clamp(a, 0, 1));
            VertexConsumer vc = buffers.getBuffer(PonderRenderTypes.outlineTranslucent(WHITE, false));
            PoseStack.Pose pose = ms.last();
            Vector3f a0 = new Vector3f((float) min.x, (float) min.y, (float) min.z);
            Vector3f b0 = new Vector3f((float) max.x, (float) max.y, (float) max.z);
            // Each call passes four corner positions followed by the face's outward normal.
            quad(pose, vc, c, a0.x, a0.y, a0.z, b0.x, a0.y, a0.z, b0.x, a0.y, b0.z, a0.x, a0.y, b0.z, 0, -1, 0); // bottom
            quad(pose, vc, c, a0.x, b0.y, b0.z, b0.x, b0.y, b0.z, b0.x, b0.y, a0.z, a0.x, b0.y, a0.z, 0, 1, 0); // top
            quad(pose, vc, c, a0.x, a0.y, a0.z, a0.x, b0.y, a0.z, b0.x, b0.y, a0.z, b0.x, a0.y, a0.z, 0, 0, -1); // front
            quad(pose, vc, c, b0.x, a0.y, b0.z, b0.x, b0.y, b0.z, a0.x, b0.y, b0.z, a0.x, a0.y, b0.z, 0, 0, 1); // back
            quad(pose, vc, c, a0.x, a0.y, b0.z, a0.x, b0.y, b0.z, a0.x, b0.y, a0.z, a0.x, a0.y, a0.z, -1, 0, 0); // left
            quad(pose, vc, c, b0.x, a0.y, a0.z, b0.x, b0.y, a0.z, b0.x, b0.y, b0.z, b0.x, a0.y, b0.z, 1, 0, 0); // right
        }

        /**
         * p holds 12 corner floats (four xyz triples) then three normal floats, all forwarded to
         * bufferQuad at full brightness.
         */
        private void quad(PoseStack.Pose pose, VertexConsumer vc, Vector4f c, float... p) {
            bufferQuad(pose, vc, new Vector3f(p[0], p[1], p[2]), new Vector3f(p[3], p[4], p[5]),
                    new Vector3f(p[6], p[7], p[8]), new Vector3f(p[9], p[10], p[11]), c,
                    0xF000F0, new Vector3f(p[12], p[13], p[14]));
        }
    }

    /** Dashes along {@code [x0, x1]} at depth {@code z}, their height driven by {@code y}, spreading out
     *  from the middle over the first 16 ticks. */
    public static KitInstruction dashes(Object id, IntToDoubleFunction y, double x0, double x1, double z, int rgb,
            int start, int windowTicks) {
        return new KitInstruction(start, windowTicks) {
            private Dashes d;
            @Override
            protected void begin(PonderScene scene) {
                d = new Dashes();
                d.x0 = x0;
                d.x1 = x1;
                d.z = z;
                // prevY is set too, so the first frame does not slide in from zero.
                d.y = d.prevY = y.applyAsDouble(start);
                d.width = .05f;
                scene.getOutliner().showOutline(id, d).colored(rgb).lineWidth(1 / 32f);
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean head) {
                // Guards against a step arriving before begin has created the outline.
                if (d == null) return;
                d.y = y.applyAsDouble(tick);
                // The ease input is 1/16 on the first tick and reaches 1 at start+15, after which
                // the dashes span the whole range.
                d.reach = Ease.OUT_CUBIC.clamped((tick - start + 1) / 16.0);
                if (!head) scene.getOutliner().keep(id);
            }
        };
    }

    /** Arrow whose ends come from {@code ends} each tick ({@code [from, to]}); it grows from {@code from}
     *  to full length over the first 10 ticks and faces the current camera. */
    public static KitInstruction arrow(Object id, IntFunction<Vec3[]> ends, int rgb, float width, int start,
            int windowTicks) {
        return new KitInstruction(start, windowTicks) {
            private Arrow a;
            @Override
            protected void begin(PonderScene scene) {
                a = new Arrow();
                a.width = width;
                Vec3[] e = ends.apply(start);
                a.from = a.prevFrom = e[0];
                // Both ends start at from, so the arrow begins at zero length and render draws
                // nothing until step lengthens it.
                a.to = a.prevTo = e[0];
                scene.getOutliner().showOutline(id, a).colored(rgb).lineWidth(1 / 32f);
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean head) {
                if (a == null) return;
                Vec3[] e = ends.apply(tick);
                // The ease input runs 0.1, 0.2, … and reaches 1 at start+9.
                double f = Ease.OUT_CUBIC.clamped((tick - start + 1) / 10.0);
                a.from = e[0];
                // to moves fraction f along the way from e[0] to e[1], so the arrow grows out of
                // its tail while both ends keep tracking the driver.
                a.to = e[0].add(e[1].subtract(e[0]).scale(f));
                // Recomputed each step so the head keeps facing the camera while the scene
                // rotates.
                a.eye = Marks.eye(scene);
                if (!head) scene.getOutliner().keep(id);
            }
        };
    }

    /** Animated airflow streaks starting at {@code origin} and travelling along the {@code flow} direction.
     *  {@code across1}/{@code across2} span the disc the streak starts fill and {@code disc} is its radius;
     *  start points are spread over the disc by the golden angle. Each streak picks up the flow direction
     *  and strength when its phase wraps, and stronger flow makes it faster and longer. */
    public static KitInstruction airflow(Object id, IntFunction<Vec3> origin, IntFunction<Vec3> flow,
            Vec3 across1, Vec3 across2, double disc, int lines, int start, int windowTicks) {
        return new KitInstruction(start, windowTicks) {
            private Streaks s;
            // Per-streak state: phi is the 0..1 travel phase, seedVel the unit flow direction
            // captured at the last re-seed, and seedSpd the flow strength in [0, 1].
            private double[] phi; private Vec3[] seedVel; private double[] seedSpd;
            @Override
            protected void begin(PonderScene scene) {
                s = new Streaks(lines);
                s.width = 1f / 28f;
                phi = new double[lines]; seedVel = new Vec3[lines]; seedSpd = new double[lines];
                // Even phase offsets keep streaks from moving in lockstep. The zero seedVel forces
                // every streak to seed from the flow on its first step.
                for (int i = 0; i < lines; i++) { phi[i] = (double) i / lines; seedVel[i] = Vec3.ZERO; }
                scene.getOutliner().showOutline(id, s).colored(AIR).lineWidth(1 / 32f);
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean head) {
                if (s == null) return;
                Vec3 o = origin.apply(tick), fv = flow.apply(tick);
                double fs = fv.length();
                for (int i = 0; i < lines; i++) {
                    // Phase advances 0.04 to 0.14 per tick, so one pass lasts 25 ticks in still
                    // air and about 7 at full strength.
                    double speed = .04 + .10 * seedSpd[i];
                    phi[i] += speed;
                    boolean seeded = phi[i] >= 1 || seedVel[i].lengthSqr() < 1e-9;
                    if (seeded) {
                        // On wrap the overshoot is kept; a streak that is only unseeded keeps its
                        // phase.
                        phi[i] = phi[i] >= 1 ? phi[i] - 1 : phi[i];
                        // Re-seed this streak's direction and strength from the current flow.
                        seedVel[i] = fs > .03 ? fv.scale(1 / fs) : Vec3.ZERO;
                        seedSpd[i] = Math.min(1, fs);
                    }
                    if (seedVel[i].lengthSqr() < 1e-9) { s.a[i] = s.b[i] = o; continue; }
                    // fi steps by the golden angle and fr ranges from 0.35 to 1.0 of disc,
                    // scattering start points across the disc without clustering.
                    double fi = (i * 2.399963) % (2 * Math.PI);
                    double fr = disc * (.35 + .65 * ((i * 0.618034) % 1));
                    Vec3 entry = across1.scale(Math.cos(fi) * fr).add(across2.scale(Math.sin(fi) * fr));
                    // Example at full strength: lenMax 3.8 and lenMin 1.25. At phi 0.5 the front
                    // is 1.9 and the tail 0.65, so the streak covers 0.65 to 1.9 along the flow.
                    double lenMax = .6 + 3.2 * seedSpd[i];
                    double lenMin = .35 + .90 * seedSpd[i];
                    double front = phi[i] * lenMax;
                    double tail = Math.max(0, front - lenMin);
                    // Over the first 15% of a pass the visible length ramps up from zero, so each
                    // streak emerges rather than popping in.
                    double grow = Math.min(1, phi[i] / .15);
                    // a is the trailing end and b the leading end; both sit on the streak's own
                    // start point, offset along its seeded direction.
                    s.a[i] = o.add(entry).add(seedVel[i].scale(tail));
                    s.b[i] = o.add(entry).add(seedVel[i].scale(tail + (front - tail) * grow));
                    // A re-seeded streak starts from its new ends instead of blending from the old ones.
                    if (seeded) { s.pa[i] = s.a[i]; s.pb[i] = s.b[i]; }
                }
                if (!head)
                    scene.getOutliner().keep(id);
            }
        };
    }

    /** Translucent gas body hanging from the top of the interior box: {@code lift} is an offset added to
     *  the whole body and {@code fill} in [0,1] scales its height, eased in over the first 10 ticks. */
    public static KitInstruction gas(Object id, Vec3 insideMin, Vec3 insideMax,
            IntFunction<Vec3> lift, IntToDoubleFunction fill, int argb, int start, int windowTicks) {
        return new KitInstruction(start, windowTicks) {
            private Body b;
            @Override
            protected void begin(PonderScene scene) {
                b = new Body();
                b.argb = argb;
                // place fills min and max first; copying them into prev then avoids interpolating
                // from the origin on the first frame.
                place(start);
                b.prevMin = b.min;
                b.prevMax = b.max;
                // No colored call is made; Body takes its colour and alpha from argb instead.
                scene.getOutliner().showOutline(id, b).lineWidth(1 / 32f);
            }
            private void place(int tick) {
                // fill is clamped, so driver values outside [0, 1] cannot push the bottom past the
                // interior box.
                double f = Mth.clamp(fill.applyAsDouble(tick), 0, 1);
                double r = Ease.OUT_CUBIC.clamped((tick - start + 1) / 10.0);
                Vec3 o = lift.apply(tick);
                // The top stays at insideMax.y and the bottom drops by the height times f·r. With
                // interior Y 0..2, f 0.5 and r 1, the bottom is at 1. With f 0 the height is zero
                // and Body draws nothing.
                double bottomY = insideMax.y - (insideMax.y - insideMin.y) * (f * r);
                b.min = new Vec3(insideMin.x, bottomY, insideMin.z).add(o);
                // The lift offset moves both corners, shifting the whole body without changing its
                // size.
                b.max = new Vec3(insideMax.x, insideMax.y, insideMax.z).add(o);
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean head) {
                if (b == null) return;
                place(tick);
                if (!head) scene.getOutliner().keep(id);
            }
        };
    }

    /** Ring centred on {@code centre} that grows from radius 0.3 to {@code radius} with {@code ease} over the
     *  window, thinning as it grows. */
    public static KitInstruction ring(Object id, IntFunction<Vec3> centre, double radius, Ease ease,
            int rgb, int start, int windowTicks) {
        return new KitInstruction(start, windowTicks) {
            private Ring r;

            @Override
            protected void begin(PonderScene scene) {
                r = new Ring();
                // prevCentre matches, so the ring does not slide in from the origin on its first
                // frame.
                r.centre = r.prevCentre = centre.apply(start);
                scene.getOutliner().showOutline(id, r).colored(rgb).lineWidth(1 / 32f);
            }

            @Override
            protected void step(PonderScene scene, int tick, boolean head) {
                if (r == null) return;
                // The ease input grows by 1/totalTicks per tick from start, so f reaches 1 on the
                // last tick of the instruction.
                double f = ease.clamped((tick - start + 1) / (double) totalTicks);
                r.centre = centre.apply(tick);
                // Example: target radius 2 at f 0.5 gives 0.3 + 1.7·0.5 = 1.15.
                r.radius = 0.3 + (radius - 0.3) * f;
                // Base width falls from 1/14 at f 0 to 0.3/14 at f 1.
                r.width = (float) ((1 / 14.0) * (1.0 - 0.7 * f));
                if (!head) scene.getOutliner().keep(id);
            }
        };
    }
}
