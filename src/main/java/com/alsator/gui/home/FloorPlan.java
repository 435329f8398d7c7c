/*
 * Keeps one floor's plan as a GUI texture, split into a sampling step and a painting step that
 * share a cached grid. Callers run ensure each frame to refresh the grid from the world, then
 * paint to stamp it into the texture, then draw to blit it. ensure sets a dirty flag and bumps
 * generation whenever it re-samples; paint clears the flag after uploading. close releases the
 * texture; a later paint finds it null and builds a new one under the same id.
 */
package com.alsator.gui.home;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One floor's paintable plan. The grid is built by {@link PlanSampler} and painted into
 * a texture by {@link PlanPainter}; this class owns only the texture and the re-sample debounce.
 *
 * <p>{@link #ensure} only re-samples when the viewport changed or {@link #RESAMPLE_TICKS}
 * elapsed. A re-paint re-stamps the cached grid without re-reading the world.
 */
public final class FloorPlan implements AutoCloseable {

    /** Ticks a sampled grid stays fresh while the viewport is unchanged. */
    private static final int RESAMPLE_TICKS = 100;
    /**
     * Upper bound on columns and rows. ensure clamps requested sizes into 1..MAX, and spawnable
     * passes it to the grid as its tolerance.
     */
    public static final int MAX = 128;

    private final ResourceLocation id;

    private @Nullable DynamicTexture texture;
    private int texW, texH;

    private @Nullable PlanGrid grid;

    /**
     * x0 starts at Integer.MIN_VALUE, so firstX returns that value until a grid exists, and the
     * first ensure cannot look like the same viewport.
     */
    private int x0 = Integer.MIN_VALUE, z0, cols, rows, floorY;
    private boolean light;
    /**
     * A value of -1 means nothing fresh is cached. invalidate sets it back to -1 to force the next
     * ensure to re-sample.
     */
    private long sampledAt = -1L;
    private boolean dirty = true;
    /**
     * Scale and lamp signature of the last upload; paint compares them to skip unchanged frames.
     */
    private int paintedScale = -1;
    private long paintedLamps;
    private int generation;

    public FloorPlan(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Re-sample only when the viewport, floor or light mode changed or the grid went stale;
     * otherwise reuse the grid. With {@code immediate}, any existing grid is kept as is.
     */
    public void ensure(ClientLevel level, int x0, int z0, int cols, int rows, int floorY, boolean light,
                       long tick, boolean immediate) {
        // An immediate call only samples when there is no grid yet; otherwise it skips even a
        // changed viewport.
        if (immediate && grid != null) return;
        // A request for 0 columns becomes 1 and one for 300 becomes 128, and the clamped values
        // are what get compared and stored.
        int c = Math.max(1, Math.min(MAX, cols)), r = Math.max(1, Math.min(MAX, rows));
        boolean same = x0 == this.x0 && z0 == this.z0 && c == this.cols && r == this.rows
                && floorY == this.floorY && light == this.light;
        // The tick >= sampledAt test makes a tick counter that moved backwards count as stale. For
        // example, sampled at 500: tick 599 reuses the grid, tick 600 or tick 400 re-samples.
        if (same && sampledAt >= 0 && tick - sampledAt < RESAMPLE_TICKS && tick >= sampledAt) {
            return;
        }
        this.x0 = x0; this.z0 = z0; this.cols = c; this.rows = r;
        this.floorY = floorY; this.light = light; this.sampledAt = tick;
        grid = PlanSampler.sample(level, x0, z0, c, r, floorY, light);
        dirty = true;
        // Callers can compare this counter with one they kept to learn that the grid object was
        // replaced.
        generation++;
    }

    /** Bumps each time the grid is rebuilt. */
    public int generation() {
        return generation;
    }

    /**
     * Paint the grid into the texture when the grid, scale or lamp signature changed. A re-paint
     * re-stamps the already cached grid with the current lamp state — it never re-reads the world.
     */
    public void paint(int scale, List<PlanPainter.Lamp> lamps, long lampSig) {
        if (grid == null) return;
        // A null texture also forces a paint, which covers the first paint and any paint after
        // close, even when nothing else changed.
        if (!dirty && scale == paintedScale && lampSig == paintedLamps && texture != null) return;
        upload(PlanPainter.paint(grid, scale, lamps, light));
        paintedScale = scale; paintedLamps = lampSig; dirty = false;
    }

    /** Marks the cache stale so the next {@link #ensure} re-samples the world. */
    public void invalidate() {
        sampledAt = -1L;
    }

    // ----------------------------------------------------------- texture ---------

    /** {@link NativeImage} stores ABGR; the painter works in ARGB, so red and blue are swapped. */
    private void upload(PlanPainter.Picture pic) {
        // A size change allocates a new texture and registers it under the same id, so the rest of
        // the class keeps using that single id.
        if (texture == null || texW != pic.w() || texH != pic.h()) {
            texW = pic.w(); texH = pic.h();
            texture = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, texW, texH, true));
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        NativeImage img = texture.getPixels();
        // Without a pixel buffer, the texture is left as it was and nothing is uploaded.
        if (img == null) return;
        int[] argb = pic.argb();
        for (int y = 0; y < texH; y++) {
            for (int x = 0; x < texW; x++) {
                int a = argb[y * texW + x];
                // The red and blue bytes swap while alpha and green keep their places. For
                // example, ARGB 0xFF112233 becomes 0xFF332211.
                img.setPixelRGBA(x, y, (a & 0xFF00FF00) | ((a >> 16) & 0xFF) | ((a & 0xFF) << 16));
            }
        }
        texture.upload();
    }

    public void draw(GuiGraphics g, int px, int py) {
        if (texture == null) return;
        // The whole texture is drawn at 1:1, with the texture's own size used as both the region
        // and the sheet size.
        g.blit(id, px, py, 0.0F, 0.0F, texW, texH, texW, texH);
    }

    // ----------------------------------------------------- lookups (delegate) ---

    public boolean spawnable(int x, int z) { return light && grid != null && grid.has(x, z, MAX); }
    public byte kind(int x, int z) { return grid == null ? 0 : grid.kind(x, z); }
    public byte sym(int x, int z) { return grid == null ? 0 : grid.sym(x, z); }
    public boolean has(int x, int z, int tol) { return grid != null && grid.has(x, z, tol); }
    /**
     * Returns 15 when light mode is off or no grid exists, so callers always get a value.
     */
    public int light(int x, int z) { return light && grid != null ? grid.light(x, z) : 15; }
    public boolean isClearFloor(int x, int z) { return grid != null && grid.isClearFloor(x, z); }
    public int floorY() { return grid == null ? Integer.MIN_VALUE : grid.floorY(); }
    public int firstX() { return grid == null ? x0 : grid.x0; }
    public int firstZ() { return grid == null ? z0 : grid.z0; }
    public int cols() { return grid == null ? 0 : grid.cols; }
    public int rows() { return grid == null ? 0 : grid.rows; }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
    }
}
