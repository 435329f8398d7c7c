/*
 * Draws one frame of the hologram from a HoloScene into a HoloSink, using the settings and a time
 * value for animation. paint is the only entry point. It derives an acquisition fade from
 * scene.boot and draws the boot calibration and the graticule. It then draws either the idle noise
 * floor or every lane's trace, followed by the optional shadows, sweep rule and callouts. Every
 * trace style and overlay maps its lane's 2-D samples into world space through project. Stroke
 * widths and text sizes all scale from scene.h through strokeFor, textScale and textHeight, and
 * the class keeps no state between calls.
 */
package com.alsator.holomk3.render;

import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.holomk3.scene.HoloScene;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Paints a {@link HoloScene}: the non-trace instrument drawing (cage, grid,
 * axes, callouts, boot calibration, noise floor) plus a per-lane dispatch into
 * the trace styles. All geometry is emitted to a {@link HoloSink}.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloPainter {
    /**
     * Text-size fractions of scene.h. textHeight uses them directly as a world height, while
     * textScale divides them by 9 for the sink's text calls.
     */
    private static final float MICRO = 0.046F;
    private static final float HERO = 0.145F;

    private HoloPainter() {
    }

    public static void paint(HoloSink sink, HoloScene scene, HoloMk3Settings settings, float time) {
        float I = settings.getGlow();
        float boot = scene.boot;
        // acq eases from 0 at boot 0.55 to 1 at boot 1.0. For example, boot 0.775 gives t = 0.5
        // and acq = 0.5.
        float acq = smoothstep(0.55F, 1.0F, boot);
        // Calibration fades out as acq rises and is skipped entirely once boot reaches 1.
        if (boot < 1.0F) {
            calibration(sink, scene, time, I * (1.0F - acq));
        }
        if (settings.isGraticule()) {
            // Before acquisition, the graticule still shows at 0.35·boot. For example, boot 0.4
            // gives acq 0 and a graticule alpha of 0.14·I.
            graticule(sink, scene, I * Math.max(acq, 0.35F * boot));
        }
        // Nothing past this point draws until boot is a little above 0.55, so traces and overlays
        // never appear during early calibration.
        if (acq <= 0.01F) {
            return;
        }
        if (scene.empty) {
            noiseFloor(sink, scene, time, I * acq);
            return;
        }
        HoloMk3Settings.Style style = settings.getStyle();
        // Lanes are emitted in reverse, so lane 0 goes to the sink last. Each lane keeps its own
        // list index i, which particle uses as a jitter salt.
        for (int i = scene.lanes.size() - 1; i >= 0; i--) {
            HoloScene.Lane lane = scene.lanes.get(i);
            trace(sink, scene, lane, i, style, settings, time, I * acq);
        }
        if (settings.isFloorShadows()) {
            shadows(sink, scene, I * acq);
        }
        // A negative sweep turns the sweep rule off. Otherwise sweep is the fraction of width or
        // height where the rule sits.
        if (scene.sweep >= 0.0F) {
            sweep(sink, scene, style, I * acq);
        }
        if (settings.isCallouts()) {
            callouts(sink, scene, I * acq);
        }
    }

    // ─── THE HOLOGRAM CUBE: cage, grid rules, ticks and axis labels. Drawn before the
    // ─── traces.
    private static void graticule(HoloSink sink, HoloScene scene, float I) {
        float W = scene.w, H = scene.h, D = scene.d;
        // One stroke width drives every line thickness in the graticule.
        float s = strokeFor(sink, scene);

        HoloDraw.cage(sink, W, H, D, s * 0.55F, HoloDraw.fade(0xFF6FC7E4, 0.55F * I));

        int wall = HoloDraw.fade(0xFF3E7C92, 0.34F * I);
        float hs = s * 0.34F;
        // The box is centred on x and z, with y running from 0 at the floor to H. z0 is the back
        // wall and z1 the front edge.
        float x0 = -W * 0.5F, x1 = W * 0.5F, z0 = -D * 0.5F, z1 = D * 0.5F;
        // Grid rules: value bands and cells on the back wall, cells across the floor.
        for (int r = 1; r < scene.gridRows; r++) {                            // value bands
            // Only interior rules are drawn, because r starts at 1 and stops before gridRows; the
            // outer edges belong to the cage. For example, gridRows 4 gives rules at H/4, H/2 and
            // 3H/4.
            float y = H * r / scene.gridRows;
            HoloDraw.beam(sink, x0, y, z0, x1, y, z0, hs, wall);
        }
        for (int c = 1; c < scene.gridCols; c++) {                            // cells
            // Column rules are likewise interior only, evenly spaced across W from the left edge
            // x0.
            float x = x0 + W * c / scene.gridCols;
            HoloDraw.beam(sink, x, 0F, z0, x, H, z0, hs, wall);               // up the back wall
        }
        for (int c = 1; c < scene.gridCols; c++) {                            // and on the floor
            float x = x0 + W * c / scene.gridCols;
            HoloDraw.beam(sink, x, 0F, z0, x, 0F, z1, hs, wall);
        }

        // Tick rules along the base and the left edge; every other tick is longer.
        int tick = HoloDraw.fade(0xFF6FC7E4, 0.7F * I);
        // Tick length follows the smaller of width and height, so ticks stay proportionate on flat
        // or tall cubes.
        float tl = Math.min(W, H) * 0.045F;
        // Base ticks include both ends (c = 0 to gridCols) and point downward along the front
        // edge. Even indices are 1.5 times longer.
        for (int c = 0; c <= scene.gridCols; c++) {
            float x = x0 + W * c / scene.gridCols;
            HoloDraw.tick(sink, x, 0F, z1, new Vector3f(0F, -1F, 0F), (c % 2 == 0 ? 1.5F : 1F) * tl, hs, tick);
        }
        for (int r = 0; r <= scene.gridRows; r++) {
            float y = H * r / scene.gridRows;
            // Left-edge ticks hang off the front-left corner and point toward −x, with the same
            // even/odd length rule.
            HoloDraw.tick(sink, x0, y, z1, new Vector3f(-1F, 0F, 0F), (r % 2 == 0 ? 1.5F : 1F) * tl, hs, tick);
        }

        // Labels sit just past the ticks, out of the way of the traces.
        float ts = textScale(scene, MICRO);
        int key = HoloDraw.fade(0xFFBFE6F2, 0.8F * I);
        if (!scene.axisValueHi.isEmpty()) {
            // Value labels are right-aligned two tick lengths left of the cube. The high label
            // sits one text height below the top and the low label 0.2 text heights above the
            // floor. The low label is drawn whenever the high one is.
            sink.textRight(scene.axisValueHi, x0 - tl * 2F, H - textHeight(scene, MICRO), z1, key, ts);
            sink.textRight(scene.axisValueLo, x0 - tl * 2F, textHeight(scene, MICRO) * 0.2F, z1, key, ts);
        }
        if (!scene.axisTimeSpan.isEmpty()) {
            // Time labels sit three tick lengths below the base, with "-span" at the left edge and
            // "now" at the right, so time reads left to right.
            sink.text("-" + scene.axisTimeSpan, x0, -tl * 3F, z1, key, ts);
            sink.textRight("now", x1, -tl * 3F, z1, key, ts);
        }
        if (!scene.axisDepth.isEmpty()) {
            // The depth label sits just right of the back-right floor corner at 70% of the label
            // alpha.
            sink.text(scene.axisDepth, x1 + tl, 0F, z0, HoloDraw.fade(key, 0.7F), ts);
        }
    }

    /**
     * Draws one lane in the chosen style, then marks its newest sample if the lane is focused.
     */
    private static void trace(HoloSink sink, HoloScene scene, HoloScene.Lane lane, int idx,
            HoloMk3Settings.Style raw, HoloMk3Settings settings, float time, float I) {
        // A lane with no samples draws nothing, which also guarantees that the tip index below is
        // valid.
        if (lane.count < 1) return;
        float[] p = project(lane);
        // Unfocused lanes drop to 0.62 and stale ones to 0.45. An unfocused stale lane therefore
        // gets 0.62 × 0.45 ≈ 0.28·I.
        float a = I * (lane.focused ? 1F : 0.62F) * (lane.stale ? 0.45F : 1F);
        // Stale lanes are mixed 55% toward the graticule's wall colour.
        int col = lane.stale ? HoloDraw.mix(lane.color, 0xFF3E7C92, 0.55F) : lane.color;
        float world = strokeFor(sink, scene);
        // Unfocused lanes draw with 80% of the base stroke.
        float ink = world * (lane.focused ? 1F : 0.80F);

        // VECTOR and any style not listed fall through to the plain polyline.
        switch (raw) {
            case PARTICLE -> particle(sink, p, lane, ink, col, a, time, idx);
            case SLICE -> slice(sink, scene, p, lane, ink, col, a);
            case SOLID -> solid(sink, scene, p, lane, ink, col, a);
            case PRISM -> prism(sink, scene, p, lane, ink, col, a);
            default -> vector(sink, p, lane, ink, col, a);
        }

        if (lane.focused && lane.count > 0) {
            // The newest sample is the last triple in the projected array, at (count − 1)·3.
            float[] tip = {p[(lane.count - 1) * 3], p[(lane.count - 1) * 3 + 1], p[(lane.count - 1) * 3 + 2]};
            HoloDraw.star(sink, tip[0], tip[1], tip[2], ink * 2.4F, HoloDraw.fade(0xFFFF7FA8, a));
        }
    }

    private static void vector(HoloSink sink, float[] p, HoloScene.Lane lane, float ink, int col, float a) {
        // The two alpha factors passed here (0.16·a and a) follow the same pattern as the other
        // styles' polyline calls.
        HoloDraw.polyline(sink, p, lane.count, ink, col, 0.16F * a, 1.0F * a);
    }

    private static void particle(HoloSink sink, float[] p, HoloScene.Lane lane, float ink, int col,
            float a, float time, int idx) {
        float spread = ink * 0.9F;
        // Multiplying the lane index by 7919 makes samples at the same position in different lanes
        // hash to different phases.
        int salt = idx * 7919;
        for (int i = 0; i < lane.count; i++) {
            // t runs from 0 at the oldest sample to 1 at the newest, and a single-sample lane
            // counts as newest. For example, with count 5, i = 2 gives t = 0.5.
            float t = lane.count <= 1 ? 1F : (float) i / (float) (lane.count - 1);
            // Alpha ramps from 0.14·a for old samples to a for new ones. For example, t = 0.5
            // gives 0.57·a.
            float va = a * (0.14F + 0.86F * t);
            // The phase advances with time and has a per-sample offset: the hash is scaled by
            // 6.283, about one turn in radians.
            float ph = time * 1.7F + HoloDraw.hash(i, salt) * 6.283F;
            // Each axis uses a different frequency factor (1, 1.31 and 0.77), so the drift does
            // not repeat along one line. Each offset stays within ±spread.
            float ox = (float) Math.sin(ph) * spread;
            float oy = (float) Math.cos(ph * 1.31F) * spread;
            float oz = (float) Math.sin(ph * 0.77F) * spread;
            // Point size grows from 1.1·ink for the oldest sample to 1.8·ink for the newest.
            HoloDraw.point(sink, p[i * 3] + ox, p[i * 3 + 1] + oy, p[i * 3 + 2] + oz,
                    ink * (1.1F + 0.7F * t), HoloDraw.fade(col, va));
        }
    }

    private static void slice(HoloSink sink, HoloScene scene, float[] p, HoloScene.Lane lane,
            float ink, int col, float a) {
        int levels = 24;
        // The lane's plane height is split into 24 equal levels.
        float step = lane.planeH / (float) levels;
        float[] snapped = new float[lane.count * 3];
        for (int i = 0; i < lane.count; i++) {
            snapped[i * 3] = p[i * 3];
            // Height snaps to the nearest level. For example, planeH 2.4 gives step 0.1, so y
            // 0.234 becomes 0.2.
            snapped[i * 3 + 1] = Math.round(p[i * 3 + 1] / step) * step;
            snapped[i * 3 + 2] = p[i * 3 + 2];
        }
        HoloDraw.polyline(sink, snapped, lane.count, ink, col, 0.20F * a, a);
        // Only the focused lane adds contour planes.
        if (!lane.focused) return;
        int grid = HoloDraw.fade(0xFF3E7C92, 0.09F * a);
        // Only odd levels get a plane: 12 planes at 1, 3 … 23 steps. Each plane is inset to 98% of
        // the cube's width and depth.
        for (int lv = 1; lv < levels; lv += 2) {
            float y = lv * step;
            HoloDraw.planeY(sink, y, scene.w * 0.98F, scene.d * 0.98F, grid, HoloDraw.alpha(grid, 0.0F));
        }
    }

    private static void solid(HoloSink sink, HoloScene scene, float[] p, HoloScene.Lane lane,
            float ink, int col, float I) {
        int ceil = col;
        // Side panels use col mixed 82% toward 0xFF000000, with alpha 0.6·min(I, 1).
        int side = HoloDraw.alpha(HoloDraw.mix(col, 0xFF000000, 0.82F), 0.6F * Math.min(I, 1F));

        // There are count − 1 segments, so a one-sample lane gets no panels and only the cap.
        for (int i = 0; i < lane.count - 1; i++) {
            float x0 = p[i * 3], y0 = p[i * 3 + 1], z0 = p[i * 3 + 2];
            float x1 = p[(i + 1) * 3], y1 = p[(i + 1) * 3 + 1], z1 = p[(i + 1) * 3 + 2];
            // One dark quad per segment, from the floor up to the trace.
            sink.solidQuad(x0, 0F, z0, side, x1, 0F, z1, side, x1, y1, z1, side, x0, y0, z0, side);
        }

        // A bright cap on the top trace.
        HoloDraw.polyline(sink, p, lane.count, ink * 1.15F, HoloPalette.lift(ceil, 0.2F), 0.45F * I, I);
    }

    private static void prism(HoloSink sink, HoloScene scene, float[] p, HoloScene.Lane lane,
            float ink, int col, float I) {
        // depth is 0 at the back wall (z = −d/2) and 1 at the front (z = +d/2). A flat cube gives
        // 0. For example, lane.z = 0 gives 0.5.
        float depth = scene.d > 0.0001F ? (lane.z + scene.d * 0.5F) / scene.d : 0F;
        // The split shrinks toward the front, from 3.3·ink at the back to 0.7·ink at the front.
        // For example, depth 0.5 gives 2.0·ink.
        float sep = ink * (0.7F + 2.6F * (1F - depth));
        // The arms are offset along the sink's right vector, so they separate sideways as seen
        // from the current view.
        Vector3f rt = sink.right();
        // Each arm keeps col's top byte and exactly one of its other three bytes.
        int[] arms = {col & 0xFFFF0000, col & 0xFF00FF00, col & 0xFF0000FF};
        for (int arm = 0; arm < 3; arm++) {
            // Arms 0, 1 and 2 sit at −sep, 0 and +sep, so the middle arm lies on the true trace.
            float o = (arm - 1) * sep;
            float[] q = new float[lane.count * 3];
            for (int i = 0; i < lane.count; i++) {
                q[i * 3] = p[i * 3] + rt.x * o;
                q[i * 3 + 1] = p[i * 3 + 1] + rt.y * o;
                q[i * 3 + 2] = p[i * 3 + 2] + rt.z * o;
            }
            HoloDraw.polyline(sink, q, lane.count, ink * 0.85F, arms[arm], 0.20F * I, I);
        }
        // Sparks are only added when the sink's feather exceeds 0.2.
        if (sink.feather() > 0.20F) {
            // Two sparks per sample, capped at 90.
            int sparks = Math.min(90, lane.count * 2);
            for (int i = 0; i < sparks; i++) {
                // The clamp keeps a hash that scales to exactly count from indexing past the last
                // sample.
                int at = Math.min(lane.count - 1, (int) (HoloDraw.hash(i, 17) * lane.count));
                float side = (HoloDraw.hash(i, 31) - 0.5F) * ink * 5F;
                float rise = (HoloDraw.hash(i, 53) - 0.5F) * ink * 5F;
                // The sideways offset uses only rt.x and rt.z, and rise is applied straight to
                // world y.
                float sx = p[at * 3] + rt.x * side;
                float sy = p[at * 3 + 1] + rise;
                float sz = p[at * 3 + 2] + rt.z * side;
                HoloDraw.point(sink, sx, sy, sz, ink * 0.5F, HoloDraw.fade(0xFFFFF4E2, 0.35F * I));
            }
        }
    }

    // ─── PROJECT SHADOWS. Each trace is flattened onto the back wall and onto the
    //     floor, faint and thin.
    private static void shadows(HoloSink sink, HoloScene scene, float I) {
        // Shadows use half the normal stroke, and that half stroke also sets their offset from the
        // walls.
        float ink = strokeFor(sink, scene) * 0.5F;
        // The wall copy sits one ink width in front of the back wall, and the floor copy one ink
        // width above the floor.
        float wallZ = -scene.d * 0.5F + ink;
        float floorY = ink * 1.0F;
        for (HoloScene.Lane lane : scene.lanes) {
            // Lanes with fewer than two samples have no segment to flatten.
            if (lane.count < 2) continue;
            float[] p = project(lane);
            // Focused lanes get 1.3 times the shadow alpha.
            int col = HoloDraw.fade(lane.color, 0.20F * I * (lane.focused ? 1.3F : 1.0F));

            float[] wall = new float[lane.count * 3];
            float[] floor = new float[lane.count * 3];
            // The wall copy keeps x and y and fixes z; the floor copy keeps x and z and fixes y.
            for (int i = 0; i < lane.count; i++) {
                wall[i * 3] = p[i * 3];
                wall[i * 3 + 1] = p[i * 3 + 1];
                wall[i * 3 + 2] = wallZ;
                floor[i * 3] = p[i * 3];
                floor[i * 3 + 1] = floorY;
                floor[i * 3 + 2] = p[i * 3 + 2];
            }
            HoloDraw.polyline(sink, wall, lane.count, ink, col, 0.25F, 1.0F);
            HoloDraw.polyline(sink, floor, lane.count, ink * 0.8F, col, 0.15F, 0.8F);
        }
    }

    private static void sweep(HoloSink sink, HoloScene scene, HoloMk3Settings.Style style, float I) {
        int col = HoloDraw.fade(0xFF8FE3FF, 0.15F * I);
        // head is col with zero alpha, so each sweep rule fades from col to transparent.
        int head = HoloDraw.alpha(col, 0.0F);
        // In SLICE style, the sweep is a horizontal plane rising with the fraction. For example,
        // sweep 0.25 puts it at a quarter of h.
        if (style == HoloMk3Settings.Style.SLICE) {
            float y = scene.h * scene.sweep;
            HoloDraw.planeY(sink, y, scene.w, scene.d, col, head);
            return;
        }
        // Other styles move a vertical rule from −w/2 at sweep 0 to +w/2 at sweep 1. For example,
        // 0.5 is the centre.
        float x = -scene.w * 0.5F + scene.w * scene.sweep;
        float zw = -scene.d * 0.5F;
        float s = strokeFor(sink, scene) * 0.5F;
        // One rule up the back wall and one across the floor, both fading out.
        HoloDraw.beam(sink, x, 0F, zw, x, scene.h, zw, s, col, head);
        HoloDraw.beam(sink, x, 0F, zw, x, 0F, scene.d * 0.5F, s, col, head);
    }

    // ─── CALL-OUTS. Readout for the focused trace at the top right, dotted max/mean/min
    //     references across its lane, and tags for the other traces.
    private static void callouts(HoloSink sink, HoloScene scene, float I) {
        HoloScene.Lane focus = scene.focus;
        // There are no callouts without a focused lane that has at least one sample.
        if (focus == null || focus.count < 1) return;

        float w = scene.w, h = scene.h;
        // All readout text sits on the front face, z = +d/2.
        float zw = scene.d * 0.5F;
        float s = strokeFor(sink, scene);
        float micro = textScale(scene, MICRO);
        float hero = textScale(scene, HERO);

        float[] p = project(focus);
        int lastI = (focus.count - 1) * 3;
        float tipX = p[lastI], tipY = p[lastI + 1], tipZ = p[lastI + 2];

        float rx = w * 0.5F;                        // right edge of the readout column
        // The top line of the readout sits 1.05 hero heights above the cube's top.
        float topY = h + textHeight(scene, HERO) * 1.05F;

        // hero reading
        int heroCol = HoloDraw.fade(0xFFFFF4E2, I);
        sink.textRight(focus.valueText, rx, topY, zw, heroCol, hero);
        // The label goes one line (0.98 hero heights) under the value.
        sink.textRight(focus.label, rx, topY - textHeight(scene, HERO) * 0.98F,
                zw, HoloDraw.fade(0xFFBFE6F2, 0.75F * I), micro);

        // a short leader from the live tip up to the readout
        int tie = HoloDraw.fade(0xFFFF7FA8, 0.5F * I);
        // The leader runs from the live tip to 5% of the width left of the readout's right edge.
        // It starts transparent at the tip and reaches full tie colour at the readout.
        HoloDraw.beam(sink, tipX, tipY, tipZ, rx - w * 0.05F, h + textHeight(scene, HERO) * 0.1F,
                zw, s * 0.4F, HoloDraw.alpha(tie, 0.0F), tie);

        // STALE takes the third line, 1.9 hero heights below topY.
        if (focus.stale) {
            sink.textRight("STALE", rx, topY - textHeight(scene, HERO) * 1.9F,
                    zw, HoloDraw.fade(0xFFFFC94A, I), micro);
        }

        // reference lines: max, mean, min
        float range = focus.hi - focus.lo;
        // A flat range (hi − lo of 1e-6 or less) skips the references, which also keeps reference
        // from dividing by a near-zero span.
        if (range > 1.0e-6F) {
            reference(sink, scene, focus, focus.max, "max", 0xFF6FC7E4, I, s, micro);
            reference(sink, scene, focus, focus.mean, "mean", 0xFF3E7C92, I, s, micro);
            reference(sink, scene, focus, focus.min, "min", 0xFF6FC7E4, I, s, micro);
        }

        // comparison tags, colour-coded and parked by their own trace's endpoint
        for (HoloScene.Lane other : scene.lanes) {
            // Only unfocused lanes with samples get a tag. Each tag is right-aligned three strokes
            // left of that lane's own tip and raised 0.35 label heights.
            if (other.focused || other.count < 1) continue;
            float[] q = project(other);
            int last = (other.count - 1) * 3;
            sink.textRight(other.label, q[last] - s * 3F, q[last + 1] + textHeight(scene, MICRO) * 0.35F,
                    q[last + 2], HoloDraw.fade(other.color, 0.75F * I), micro);
        }

        // subtitle, smallest type, top-left
        if (!scene.subtitle.isEmpty()) {
            sink.text(scene.subtitle, -w * 0.5F, topY, zw, HoloDraw.fade(0xFFBFE6F2, 0.55F * I), micro);
        }
    }

    /**
     * Draws one dashed horizontal reference across the lane's own plane at the height of value,
     * with its name at the far end.
     */
    private static void reference(HoloSink sink, HoloScene scene, HoloScene.Lane lane, float value,
            String name, int col, float I, float s, float micro) {
        float span = lane.hi - lane.lo;
        // The value is normalised to the lane's range. For example, lo 10, hi 30 and value 25 give
        // t = 0.75, so the line sits at 0.75·planeH.
        float t = (value - lane.lo) / span;
        // Values up to 2% outside the range are still drawn, clamped to the plane's edge; anything
        // further out is dropped.
        if (t < -0.02F || t > 1.02F) return;
        float y = lane.planeH * Math.max(0F, Math.min(1F, t));

        // dashed line across the width of the lane's plane
        float wallward = -lane.planeW * 0.5F;
        float inward = lane.planeW * 0.5F;
        int line = HoloDraw.fade(col, 0.30F * I);
        // The width is cut into 11 pieces and only even pieces are drawn, giving 6 dashes and 5
        // gaps, with a dash at each end.
        int dashes = 11;
        for (int k = 0; k < dashes; k += 2) {
            float a = wallward + (inward - wallward) * k / dashes;
            float b = wallward + (inward - wallward) * (k + 1) / dashes;
            HoloDraw.beam(sink, laneX(lane, a), y, laneZ(lane, a), laneX(lane, b), y, laneZ(lane, b),
                    s * 0.3F, line);
        }
        // The name sits 2% of planeW past the last dash.
        float labelAlong = inward + lane.planeW * 0.02F;
        sink.text(name, laneX(lane, labelAlong), y, laneZ(lane, labelAlong),
                HoloDraw.fade(col, 0.6F * I), micro);
    }

    private static float laneX(HoloScene.Lane lane, float along) {
        // laneX and laneZ use the same rotation as project. A point "along" the axis lands at
        // originX + along·cos(yaw) and originZ − along·sin(yaw), so yaw 90° sends positive
        // distances toward −z.
        return lane.originX + along * (float) Math.cos(Math.toRadians(lane.yawDeg));
    }

    private static float laneZ(HoloScene.Lane lane, float along) {
        return lane.originZ - along * (float) Math.sin(Math.toRadians(lane.yawDeg));
    }

    private static void noiseFloor(HoloSink sink, HoloScene scene, float time, float I) {
        float w = scene.w, h = scene.h;
        float s = strokeFor(sink, scene) * 0.7F;
        int n = 48;
        float[] ghost = new float[n * 3];
        // The epoch changes six times per time unit, so the jagged line jumps between fixed shapes
        // instead of flowing.
        int epoch = (int) (time * 6F);
        for (int i = 0; i < n; i++) {
            float jag = HoloDraw.hash(i, epoch) - 0.5F;
            // Forty-eight points span the full width evenly at 12% of the height, each nudged up
            // or down by up to about 1.75% of h.
            ghost[i * 3] = -w * 0.5F + w * i / (float) (n - 1);
            ghost[i * 3 + 1] = h * 0.12F + jag * h * 0.035F;
            ghost[i * 3 + 2] = 0F;
        }
        HoloDraw.polyline(sink, ghost, n, s, HoloDraw.fade(0xFF3E7C92, 0.7F * I), 0.8F, 0.8F);
        float hero = textScale(scene, 0.075F);
        float micro = textScale(scene, MICRO);
        // The title is centred at 55% of the height, with the subtitle 6% of h below it.
        sink.textCenter(scene.title, 0F, h * 0.55F, 0F, HoloDraw.fade(0xFFFFC94A, 0.9F * I), hero);
        sink.textCenter(scene.subtitle, 0F, h * 0.55F - h * 0.06F, 0F, HoloDraw.fade(0xFFBFE6F2, 0.55F * I), micro);
    }

    private static void calibration(HoloSink sink, HoloScene scene, float time, float I) {
        if (I <= 0.01F) return;
        float u = scene.boot;
        float w = scene.w, h = scene.h, d = scene.d;
        float s = strokeFor(sink, scene);
        int ring = HoloDraw.fade(0xFF8FE3FF, I);

        // ACQUIRE — the box grows up from the base, then the top closes.
        float grow = Math.min(1F, u / 0.40F);
        float f = h * grow;

        // the base is drawn from the start
        HoloDraw.rect(sink, -w * 0.5F, 0F, -d * 0.5F, w * 0.5F, d * 0.5F, s * 0.6F, ring);
        // The moving top ring and the four corner posts appear once grow passes 0.02.
        if (grow > 0.02F) {
            HoloDraw.rect(sink, -w * 0.5F, f, -d * 0.5F, w * 0.5F, d * 0.5F, s * 0.6F, HoloDraw.fade(ring, 0.9F));
            int beam = HoloDraw.fade(ring, 0.40F);
            // sx and sz each take −1 and +1, which enumerates the four vertical corner edges.
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    HoloDraw.beam(sink, sx * w * 0.5F, 0F, sz * d * 0.5F, sx * w * 0.5F, f, sz * d * 0.5F,
                            s * 0.5F, ring, beam);
                }
            }
        }

        // the spinning test pattern fades in and out between boot 0.32 and 0.80
        if (u > 0.32F && u < 0.80F) {
            // The pattern fades in over 0.22 and out over 0.10. For example, u = 0.43 gives
            // min(0.5, 3.7) = 0.5, and u = 0.75 gives min(1.95, 0.5) = 0.5.
            float fade = Math.min(1F, Math.min((u - 0.32F) / 0.22F, (0.80F - u) / 0.10F));
            // The cube's half-size is 22% of the smallest dimension, scaled by fade, so it grows
            // in and shrinks away.
            float side = Math.min(w, Math.min(h, d)) * 0.22F;
            // The cube spins at 42 degrees per time unit.
            referenceCube(sink, 0F, h * 0.5F, 0F, side * fade, time * 42F, s * 0.7F, HoloDraw.fade(0xFFFFF4E2, I * fade));
            // bearing marks
            int bear = HoloDraw.fade(0xFFFF7FA8, I * fade);
            float arm = Math.min(w, d) * 0.14F;
            HoloDraw.beam(sink, -arm, h * 0.5F, 0F, arm, h * 0.5F, 0F, s * 0.4F, bear);
            HoloDraw.beam(sink, 0F, h * 0.5F - arm, 0F, 0F, h * 0.5F + arm, 0F, s * 0.4F, bear);
        }

        float label = textScale(scene, MICRO * 1.15F);
        // The label switches to LOCKED at boot 0.72, before the test pattern ends at 0.80.
        String phase = u < 0.72F ? "CALIBRATING" : "LOCKED";
        sink.textCenter(phase, 0F, h * 0.5F - Math.min(w, d) * 0.22F, 0F,
                HoloDraw.fade(u < 0.72F ? 0xFFFFC94A : 0xFF54E3AE, I), label);
    }

    /**
     * Draws a wire cube of half-size size, centred on (cx, cy, cz) and turned spin degrees about
     * the vertical axis.
     */
    private static void referenceCube(HoloSink sink, float cx, float cy, float cz, float size, float spin,
            float s, int col) {
        float c = (float) Math.cos(Math.toRadians(spin));
        float sn = (float) Math.sin(Math.toRadians(spin));
        float[] corner = new float[8 * 3];
        int idx = 0;
        // Each corner index packs ix, iy and iz as bits 2, 1 and 0, with −1 as 0 and +1 as 1.
        for (int ix = -1; ix <= 1; ix += 2)
            for (int iy = -1; iy <= 1; iy += 2)
                for (int iz = -1; iz <= 1; iz += 2) {
                    float x = ix * size, y = iy * size, z = iz * size;
                    corner[idx * 3] = cx + x * c + z * sn;
                    corner[idx * 3 + 1] = cy + y;
                    corner[idx * 3 + 2] = cz - x * sn + z * c;
                    idx++;
                }
        // corners whose indices differ in one bit share an edge
        for (int a = 0; a < 8; a++)
            for (int b = a + 1; b < 8; b++)
                if (Integer.bitCount(a ^ b) == 1)
                    HoloDraw.beam(sink, corner[a * 3], corner[a * 3 + 1], corner[a * 3 + 2],
                            corner[b * 3], corner[b * 3 + 1], corner[b * 3 + 2], s, col);
    }

    // ─── shared helpers ──────────────────────────────────────────────────────

    private static float[] project(HoloScene.Lane lane) {
        float c = (float) Math.cos(Math.toRadians(lane.yawDeg));
        float s = (float) Math.sin(Math.toRadians(lane.yawDeg));
        float[] out = new float[lane.count * 3];
        for (int i = 0; i < lane.count; i++) {
            float a = lane.xy[i * 2];
            out[i * 3] = lane.originX + a * c;
            out[i * 3 + 1] = lane.xy[i * 2 + 1];
            out[i * 3 + 2] = lane.originZ - a * s;
        }
        return out;
    }

    /**
     * Stroke width is 1.1% of the height, but never thinner than 0.75 of a sink pixel, so small
     * cubes keep visible lines.
     */
    private static float strokeFor(HoloSink sink, HoloScene scene) {
        return Math.max(scene.h * 0.011F, sink.pixel() * 0.75F);
    }

    /**
     * textScale is always textHeight divided by 9.
     */
    private static float textScale(HoloScene scene, float frac) {
        return scene.h * frac / 9F;
    }

    private static float textHeight(HoloScene scene, float frac) {
        return scene.h * frac;
    }

    /**
     * For an empty or reversed band this returns a hard step at b. Otherwise it clamps and applies
     * 3t² − 2t³. For example, t = 0.25 gives 0.15625.
     */
    private static float smoothstep(float a, float b, float x) {
        if (b - a < 1.0e-6F) return x >= b ? 1F : 0F;
        float t = Math.max(0F, Math.min(1F, (x - a) / (b - a)));
        return t * t * (3F - 2F * t);
    }
}
