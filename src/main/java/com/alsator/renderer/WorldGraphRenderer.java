/*
 * Draws graph shapes in world space by writing coloured, untextured quads into the single
 * translucent render type GRAPH_QUADS. The chart methods (grid, axes, line, bar and arc charts)
 * work out local coordinates and hand them to fillRect or thickLine, while fillArc writes its own
 * quads. Every vertex is transformed by whatever pose is on top of the PoseStack when the call is
 * made, so the caller must push and set the pose first. Every primitive emits vertices in groups
 * of exactly four, matching the QUADS mode, and a zero-length line emits none.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

// ============================================================
//  WorldGraphRenderer — 世界空间数据图渲染
// ============================================================
//
//  所有图形都以 QUADS 写入 GRAPH_QUADS 渲染类型：
//   • fillRect() / thickLine() / fillArc() 为基础几何体
//   • 顶点经由 PoseStack.Pose 变换
//
// ============================================================
@OnlyIn(Dist.CLIENT)
public final class WorldGraphRenderer {

    /**
     * Static helpers only; no instances are made.
     */
    private WorldGraphRenderer() {}

    // ════════════════════════════════════════════════════════════
    //  基础几何体
    // ════════════════════════════════════════════════════════════

    /** 在 3D 空间绘制填充矩形 (quad)。 */
    public static void fillRect(PoseStack ps, MultiBufferSource buf,
                                 float x0, float y0, float w, float h,
                                 int argb, float z) {
        // The ARGB int is split into float channels by shift and mask, e.g. 0x80FF0000 gives
        // a≈0.502, r=1, g=0, b=0; the 0xFF mask keeps the sign of a high alpha byte from leaking
        // in.
        VertexConsumer vc = buf.getBuffer(GRAPH_QUADS);
        Matrix4f mat = ps.last().pose();
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        // Corners go (x0,y0) → (x0,y0+h) → (x0+w,y0+h) → (x0+w,y0), one edge loop as QUADS mode
        // expects.
        vc.addVertex(mat, x0, y0, z).setColor(r, g, b, a);
        vc.addVertex(mat, x0, y0 + h, z).setColor(r, g, b, a);
        vc.addVertex(mat, x0 + w, y0 + h, z).setColor(r, g, b, a);
        vc.addVertex(mat, x0 + w, y0, z).setColor(r, g, b, a);
    }

    /** 绘制水平线（w 为长度）。 */
    public static void hLine(PoseStack ps, MultiBufferSource buf,
                              float x0, float y, float w,
                              int argb, float thick, float z) {
        // The band is centred on y, so a thickness of 0.6 covers y−0.3 to y+0.3.
        fillRect(ps, buf, x0, y - thick / 2.0f, w, thick, argb, z);
    }

    /** 绘制垂直线（h 为长度）。 */
    public static void vLine(PoseStack ps, MultiBufferSource buf,
                              float x, float y0, float h,
                              int argb, float thick, float z) {
        fillRect(ps, buf, x - thick / 2.0f, y0, thick, h, argb, z);
    }

    /** 绘制粗线段（法线偏移 → 四边形）。 */
    public static void thickLine(PoseStack ps, MultiBufferSource buf,
                                  float x0, float y0, float x1, float y1,
                                  int argb, float thick, float z) {
        VertexConsumer vc = buf.getBuffer(GRAPH_QUADS);
        Matrix4f mat = ps.last().pose();
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        // The quad is the segment widened by half the thickness on each side, along its unit
        // normal (−dy, dx)/len.
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would divide by zero in the normal, so such segments are skipped.
        if (len < 0.001f) return;

        // Example: (0,0)→(10,0) with thick 2 gives len=10, nx=0, ny=1, so the corners are (0,1),
        // (0,−1), (10,−1), (10,1).
        float nx = -dy / len * thick / 2.0f;
        float ny = dx / len * thick / 2.0f;

        vc.addVertex(mat, x0 + nx, y0 + ny, z).setColor(r, g, b, a);
        vc.addVertex(mat, x0 - nx, y0 - ny, z).setColor(r, g, b, a);
        vc.addVertex(mat, x1 - nx, y1 - ny, z).setColor(r, g, b, a);
        vc.addVertex(mat, x1 + nx, y1 + ny, z).setColor(r, g, b, a);
    }

    // ════════════════════════════════════════════════════════════
    //  高级图形
    // ════════════════════════════════════════════════════════════

    /** 绘制圆点（装饰性）。 */
    public static void drawDot(PoseStack ps, MultiBufferSource buf,
                                float cx, float cy, float radius,
                                int argb, float z) {
        // The dot is a square quad of side 2·radius centred on (cx,cy).
        fillRect(ps, buf, cx - radius, cy - radius, radius * 2, radius * 2, argb, z);
    }

    /** 绘制网格线 */
    public static void drawGrid(PoseStack ps, MultiBufferSource buf,
                                 float x, float y, float w, float h,
                                 int rows, int cols, int argb, float z) {
        // 水平线
        for (int i = 1; i < rows; i++) {
            // Only interior lines are drawn, because i runs from 1 to rows−1; e.g. rows=4 and h=8
            // gives lines at y+2, y+4 and y+6. With rows ≤ 1 no line is drawn, and the border is
            // left to drawAxes.
            float dy = y + h * i / rows;
            hLine(ps, buf, x, dy, w, argb, 0.3f, z);
        }
        // 垂直线
        for (int i = 1; i < cols; i++) {
            float dx = x + w * i / cols;
            // Grid lines are a fixed 0.3 thick, half the width of the axes.
            vLine(ps, buf, dx, y, h, argb, 0.3f, z);
        }
    }

    /** 绘制坐标轴（实线） */
    public static void drawAxes(PoseStack ps, MultiBufferSource buf,
                                 float x, float y, float w, float h,
                                 int argb, float z) {
        // Y 轴
        vLine(ps, buf, x, y, h, argb, 0.6f, z);
        // X 轴
        hLine(ps, buf, x, y + h, w, argb, 0.6f, z);
    }

    /** 绘制仪表盘折线 — 使用 thickLine 渲染。 */
    public static void drawLineChart(PoseStack ps, MultiBufferSource buf,
                                      float[] values, float x, float y,
                                      float w, float h, int argb, float thick,
                                      float z,
                                      float minVal, float maxVal) {
        // At least two points are needed, because each point's x fraction divides by length−1.
        if (values.length < 2) return;
        // NaN is the sentinel for "derive from data". The min and max are computed once even if
        // only one bound is missing, and only the missing bound is replaced.
        if (Float.isNaN(minVal) || Float.isNaN(maxVal)) {
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (float v : values) { min = Math.min(min, v); max = Math.max(max, v); }
            if (Float.isNaN(minVal)) minVal = min;
            if (Float.isNaN(maxVal)) maxVal = max;
        }
        float range = maxVal - minVal;
        // A flat series would divide by zero, so its range becomes 1 and every point sits on the
        // baseline y+h.
        if (range < 0.001f) range = 1f;

        for (int i = 0; i < values.length - 1; i++) {
            float frac0 = (float) i / (values.length - 1);
            float frac1 = (float) (i + 1) / (values.length - 1);
            float px0 = x + frac0 * w;
            // The normalised value is clamped to [0,1], so values outside an explicit range stick
            // to the edges. Example: values {0,5,10} with w=h=10 map to (x,y+10), (x+5,y+5) and
            // (x+10,y).
            float py0 = y + h - Math.max(0, Math.min(1, (values[i] - minVal) / range)) * h;
            float px1 = x + frac1 * w;
            float py1 = y + h - Math.max(0, Math.min(1, (values[i + 1] - minVal) / range)) * h;
            thickLine(ps, buf, px0, py0, px1, py1, argb, thick, z);
        }
    }

    /** 绘制仪表盘折线（自动范围）。 */
    public static void drawLineChart(PoseStack ps, MultiBufferSource buf,
                                      float[] values, float x, float y,
                                      float w, float h, int argb, float thick,
                                      float z) {
        // Auto-ranging overload: both bounds come from the data.
        drawLineChart(ps, buf, values, x, y, w, h, argb, thick, z, Float.NaN, Float.NaN);
    }

    /** 绘制柱状图。 */
    public static void drawBarChart(PoseStack ps, MultiBufferSource buf,
                                     float[] values, int maxPoints,
                                     float x, float y, float w, float h,
                                     int argb, float z) {
        if (values.length == 0) return;
        // Only the last maxPoints values are shown. Example: 10 values with maxPoints 4 gives
        // start 6 and vis 4.
        int start = Math.max(0, values.length - maxPoints);
        int vis = values.length - start;
        float barW = w / vis;
        // Continuing the example with w=8: barW=2, gap=max(0.3, 0.3)=0.3, each bar is 1.7 wide and
        // starts at x+2i+0.15.
        float gap = Math.max(0.3f, barW * 0.15f);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        // Min and max cover only the visible window, so older values do not affect the scale.
        for (int i = start; i < values.length; i++) {
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        float range = max - min;
        if (range < 0.001f) range = 1f;

        for (int i = 0; i < vis; i++) {
            // The 0.02 floor keeps the smallest value visible as a thin bar instead of nothing.
            // Bars grow from the baseline y+h toward y.
            float norm = Math.max(0.02f, Math.min(1, (values[start + i] - min) / range)) * h;
            float bx = x + i * barW + gap / 2f;
            float bw = barW - gap;
            // A floor of 0.5 keeps crowded bars from shrinking to zero or negative width.
            if (bw < 0.5f) bw = 0.5f;
            fillRect(ps, buf, bx, y + h - norm, bw, norm, argb, z);
        }
    }

    /** 绘制弧形线 — 使用 thickLine 分段。 */
    public static void drawArc(PoseStack ps, MultiBufferSource buf,
                                float cx, float cy, float radius,
                                float angle0, float angle1,
                                int argb, float thick, int segs,
                                float z) {
        for (int i = 0; i < segs; i++) {
            // Angles are in radians, and each segment covers an equal share of angle1−angle0; segs
            // ≤ 0 draws nothing.
            float a0 = angle0 + (angle1 - angle0) * i / segs;
            float a1 = angle0 + (angle1 - angle0) * (i + 1) / segs;
            float x0 = cx + (float) Math.cos(a0) * radius;
            // Sine is subtracted, so larger angles move toward smaller y. Example: angle0=0,
            // angle1=π, segs=2 gives (cx+r,cy), (cx,cy−r), (cx−r,cy).
            float y0 = cy - (float) Math.sin(a0) * radius;
            float x1 = cx + (float) Math.cos(a1) * radius;
            float y1 = cy - (float) Math.sin(a1) * radius;
            thickLine(ps, buf, x0, y0, x1, y1, argb, thick, z);
        }
    }

    /** 填充环形扇区（按段输出四边形） */
    public static void fillArc(PoseStack ps, MultiBufferSource buf,
                                float cx, float cy, float r0, float r1,
                                float angle0, float angle1,
                                int argb, int segs, float z) {
        // Unlike drawArc, this writes quads directly rather than through thickLine. r0 is the
        // inner radius and r1 the outer; with r0=0, each quad collapses to a wedge.
        VertexConsumer vc = buf.getBuffer(GRAPH_QUADS);
        Matrix4f mat = ps.last().pose();
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        // 环形扇形：内 ↔ 外交错边（quads 模式）
        for (int i = 0; i < segs; i++) {
            float ta0 = angle0 + (angle1 - angle0) * i / segs;
            float ta1 = angle0 + (angle1 - angle0) * (i + 1) / segs;
            float ca0 = (float) Math.cos(ta0), sa0 = (float) Math.sin(ta0);
            float ca1 = (float) Math.cos(ta1), sa1 = (float) Math.sin(ta1);

            // Each quad runs inner at ta0, outer at ta0, outer at ta1, inner at ta1, so
            // neighbouring segments share edges with no gaps.
            vc.addVertex(mat, cx + ca0 * r0, cy - sa0 * r0, z).setColor(r, g, b, a);
            vc.addVertex(mat, cx + ca0 * r1, cy - sa0 * r1, z).setColor(r, g, b, a);
            vc.addVertex(mat, cx + ca1 * r1, cy - sa1 * r1, z).setColor(r, g, b, a);
            vc.addVertex(mat, cx + ca1 * r0, cy - sa1 * r0, z).setColor(r, g, b, a);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  辅助
    // ════════════════════════════════════════════════════════════

    /** ARGB int → float[4]（a, r, g, b）*/
    public static float[] argb(int argb) {
        // Channel order is a, r, g, b, unlike the r, g, b, a order passed to setColor above.
        return new float[] {
            ((argb >> 24) & 0xFF) / 255f,
            ((argb >> 16) & 0xFF) / 255f,
            ((argb >> 8) & 0xFF) / 255f,
            (argb & 0xFF) / 255f
        };
    }

    /** 两个 ARGB 颜色线性插值。 */
    public static int lerpColor(int from, int to, float t) {
        // t is clamped to [0,1], so the result never goes past either colour.
        t = Math.max(0, Math.min(1, t));
        int a = (from >> 24) & 0xFF, r = (from >> 16) & 0xFF,
            g = (from >> 8) & 0xFF, b = from & 0xFF;
        // Each channel is interpolated on its own and then truncated. Example: 0xFF000000 to
        // 0xFFFFFFFF at t=0.5 gives 0xFF7F7F7F, since 255·0.5=127.5 becomes 127.
        return (int)(a + (((to >> 24) & 0xFF) - a) * t) << 24
            | (int)(r + (((to >> 16) & 0xFF) - r) * t) << 16
            | (int)(g + (((to >> 8) & 0xFF) - g) * t) << 8
            | (int)(b + ((to & 0xFF) - b) * t);
    }

    /** 替换颜色的透明度。 */
    public static int withAlpha(int argb, int alpha) {
        // alpha is not masked, so it must be 0–255. Example: withAlpha(0x12345678, 0x80) gives
        // 0x80345678.
        return alpha << 24 | (argb & 0x00FFFFFF);
    }

    // ════════════════════════════════════════════════════════════
    //  RenderType — QUADS 模式
    // ════════════════════════════════════════════════════════════

    public static final RenderType GRAPH_QUADS =
        RenderType.create("create_stats_graph",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            256, false, false,
            RenderType.CompositeState.builder()
                .setShaderState(Shards.POS_COLOR_SHADER)
                .setLayeringState(Shards.POLY_OFFSET)
                .setTransparencyState(Shards.TRANSLUCENT)
                .setCullState(Shards.NOCULL)
                .createCompositeState(false)
        );

    /** MC 内置 shader 别名 */
    private static class Shards extends RenderStateShard {
        static final RenderStateShard.ShaderStateShard POS_COLOR_SHADER =
            RenderStateShard.POSITION_COLOR_SHADER;
        static final RenderStateShard.LayeringStateShard POLY_OFFSET =
            RenderStateShard.POLYGON_OFFSET_LAYERING;
        static final RenderStateShard.TransparencyStateShard TRANSLUCENT =
            RenderStateShard.TRANSLUCENT_TRANSPARENCY;
        static final RenderStateShard.CullStateShard NOCULL =
            RenderStateShard.NO_CULL;

        /**
         * This constructor exists only to satisfy the superclass; the class is never instantiated.
         */
        private Shards() { super(null, null, null); }
    }
}
