/*
 * Keeps client-side textures for production detector displays. glass() is called with a block
 * position on each use. It sweeps idle entries at most every five seconds and replaces an entry
 * whose level changed. It creates and registers a glass and a paper mip texture per position, and
 * repaints the glass when the face or mode changed, rate-limiting repaints of entries already
 * painted. paper() repaints an entry's chart when a hash of its inputs changes, lamps() lazily
 * builds one shared lamp texture, and screenPaper() keeps a single dynamic texture. cleanup,
 * cleanupAll and the level-unload listener release registered textures; all state is static with
 * no locking.
 */
package com.alsator.renderer;

import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.inventory.core.ChartHistory;
import com.alsator.renderer.inventory.FacePainter;
import com.alsator.renderer.inventory.GlassCanvas;
import com.alsator.renderer.inventory.InventoryRenderTypes;
import com.alsator.renderer.inventory.LampPainter;
import com.alsator.renderer.inventory.MipChain;
import com.alsator.renderer.inventory.MipTexture;
import com.alsator.renderer.inventory.PaperPainter;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Pools glass and paper textures by block position, and owns the
 * shared lamp texture and the screen's chart paper texture.
 */
@OnlyIn(Dist.CLIENT)
public final class ProductionDetectorTextureManager {
    
    /**
     * The glass image holds the base layer followed by the over layer, so together they must fit
     * GLASS_W × GLASS_H ints.
     */
    public static final int GLASS_W = 224;
    public static final int GLASS_H = 384;
    private static final int GLASS_LEVELS = 4;
    /**
     * Paper is painted at 138×70 and padded into a 144×72 texture. PAPER_U1 ≈ 0.958 and PAPER_V1 ≈
     * 0.972 mark the edge of the painted area.
     */
    public static final int PAPER_W = 138;
    public static final int PAPER_H = 70;
    private static final int PAPER_TEX_W = 144;
    private static final int PAPER_TEX_H = 72;
    private static final int PAPER_LEVELS = 3;
    public static final float PAPER_U1 = PAPER_W / (float) PAPER_TEX_W;
    public static final float PAPER_V1 = PAPER_H / (float) PAPER_TEX_H;

    /**
     * DEAD paints blank, WARMING paints the warming layers, and LIVE paints the face, or blank
     * when its page is BLANK.
     */
    public enum Mode { DEAD, WARMING, LIVE }

    // Entries unused for this long are released by sweep()
    private static final long IDLE_MS = 30_000L;

    // Repaints of already painted glass are limited to
    // BAKES_PER_WINDOW per window
    private static final long BAKE_WINDOW_NS = 4_000_000L;
    /**
     * With a 4 ms window, at most three repaints of painted glass happen per window across all
     * entries.
     */
    private static final int BAKES_PER_WINDOW = 3;

    public static final class Entry {
        final Level level;
        final MipTexture glass;
        final ResourceLocation glassId;
        final net.minecraft.client.renderer.RenderType glassType;
        final MipTexture paper;
        final ResourceLocation paperId;
        final net.minecraft.client.renderer.RenderType paperType;

        @Nullable InventoryFace face;
        @Nullable Mode mode;
        boolean painted;
        /**
         * MIN_VALUE acts as a sentinel, so the first paper() call normally repaints.
         */
        int paperHash = Integer.MIN_VALUE;
        FacePainter.Layers layers;
        long lastUse;

        Entry(Level level, long pos) {
            this.level = level;
            // The unsigned base-36 packed position makes the texture ids unique per position.
            String name = Long.toUnsignedString(pos, 36);
            this.glass = new MipTexture(GLASS_W, GLASS_H, GLASS_LEVELS);
            this.paper = new MipTexture(PAPER_TEX_W, PAPER_TEX_H, PAPER_LEVELS);

            this.glassId = ResourceLocation.fromNamespaceAndPath("create_stats", "inventory_display/glass_" + name);
            this.paperId = ResourceLocation.fromNamespaceAndPath("create_stats", "inventory_display/paper_" + name);

            // Both textures stay registered until close() releases them.
            Minecraft.getInstance().getTextureManager().register(glassId, glass);
            Minecraft.getInstance().getTextureManager().register(paperId, paper);
            this.glassType = InventoryRenderTypes.surface(glassId, true);
            this.paperType = InventoryRenderTypes.surface(paperId, true);
        }

        void close() {
            Minecraft.getInstance().getTextureManager().release(glassId);
            Minecraft.getInstance().getTextureManager().release(paperId);
        }

        public RenderType glassType() { return glassType; }
        public RenderType paperType() { return paperType; }
        public boolean painted() { return painted; }
        public FacePainter.Layers layers() { return layers; }
    }

    /**
     * Keyed by BlockPos.asLong, one entry per position.
     */
    private static final Map<Long, Entry> ENTRIES = new HashMap<>();
    private static final ResourceLocation LAMPS_ID = ResourceLocation.fromNamespaceAndPath("create_stats", "inventory_display/lamps"); 
    private static final ResourceLocation SCREEN_PAPER_ID = ResourceLocation.fromNamespaceAndPath(
    "create_stats", "inventory_display/screen_paper");
    @Nullable private static MipTexture lamps;
    @Nullable private static net.minecraft.client.renderer.RenderType lampsType;
    @Nullable private static DynamicTexture screenPaper;
    private static int screenPaperW;
    private static int screenPaperH;
    /**
     * Reset to MIN_VALUE whenever the texture is recreated, forcing a repaint.
     */
    private static int screenPaperHash = Integer.MIN_VALUE;
    private static long lastSweep;
    private static long bakeWindowStart;
    private static int bakesInWindow;

    private ProductionDetectorTextureManager() {}

    public static Entry glass(BlockPos pos, Level level, @Nullable InventoryFace face, Mode mode) {
        sweep();
        long key = pos.asLong();
        Entry slot = ENTRIES.get(key);

        // An entry created for another level is released and rebuilt, so textures are never
        // carried across levels.
        if (slot != null && slot.level != level) {
            slot.close();
            ENTRIES.remove(key);
            slot = null;
        }

        if (slot == null) {
            slot = new Entry(level, key);
            ENTRIES.put(key, slot);
        }

        // Refreshing lastUse keeps the entry out of the next sweep.
        slot.lastUse = System.currentTimeMillis();
        // The face is compared by reference, so a new but equal face object still counts as a
        // change.
        boolean changed = !slot.painted || slot.face != face || slot.mode != mode;

        // A first paint never waits; repaints are rate-limited
        if (changed && (!slot.painted || mayBake())) {
            // DEAD mode or a null face gives blank; WARMING gives warming; a LIVE BLANK page gives
            // blank; otherwise the face is painted.
            FacePainter.Layers painted = mode != Mode.DEAD && face != null
                ? mode == Mode.WARMING ? FacePainter.warming(face)
                    : face.page == InventoryFace.Page.BLANK
                        ? FacePainter.blank() : FacePainter.paint(face)
                : FacePainter.blank();

            // The over layer is copied right after the base layer into one image.
            int[] texture = new int[GLASS_W * GLASS_H];
            System.arraycopy(painted.base.px, 0, texture, 0, painted.base.px.length);
            System.arraycopy(painted.over.px, 0, texture, painted.base.px.length, painted.over.px.length);

            slot.glass.upload(texture);
            slot.layers = painted;
            slot.face = face;
            slot.mode = mode;
            slot.painted = true;
        }

        return slot;
    }

    private static boolean mayBake() {
        long now = System.nanoTime();

        // The window restarts once more than 4 ms have passed. A fourth request in the same window
        // is refused; because painted stays unchanged, that entry retries on its next call.
        if (now - bakeWindowStart > BAKE_WINDOW_NS) {
            bakeWindowStart = now;
            bakesInWindow = 0;
        }

        if (bakesInWindow >= BAKES_PER_WINDOW) return false;
        bakesInWindow++;
        return true;
    }

    /**
     * Repaints the entry's chart paper when the history or the
     * view parameters changed, and returns its render type.
     */
    public static RenderType paper(Entry slot, ChartHistory history, int size, float u, float v) {
        // Mixes the history's last period and size, size, u and v. If two inputs hash alike, the
        // repaint is skipped.
        int key = 31 * (31 * (31 * Long.hashCode(history.lastPeriod()) + history.size()) + size )
            + Float.hashCode(u) * 7 + Float.hashCode(v) * 13;

        if (key != slot.paperHash) {
            slot.paperHash = key;
            GlassCanvas chart = PaperPainter.paint(history, PAPER_W, PAPER_H, 1, size, u, v);
            // Pads the 138×70 chart into the 144×72 texture before upload.
            slot.paper.upload(MipChain.pad(chart.px, PAPER_W, PAPER_H, PAPER_TEX_W, PAPER_TEX_H));
        }

        return slot.paperType;
    }

    public static net.minecraft.client.renderer.RenderType lamps() {
        // Built once on first use as a 256×64 texture with 4 levels.
        if (lamps == null || lampsType == null) {
            lamps = new MipTexture(256, 64, 4);
            lamps.upload(LampPainter.paint());
            Minecraft.getInstance().getTextureManager().register(LAMPS_ID, lamps);
            lampsType = InventoryRenderTypes.surface(LAMPS_ID, true);
        }
        return lampsType;
    }

    /** 
     * Chart paper for the screen, kept in a dynamic texture that is
     * recreated when the size changes and repainted when the inputs change.
     * Returns the id to bind.
    **/
    public static ResourceLocation screenPaper(ChartHistory history, int width, int height, int chartType, int version, float progress, float angle) {
        // A size change releases the old registration before a new texture is registered under the
        // same id.
        if (screenPaper == null || screenPaperW != width || screenPaperH != height) {
            if (screenPaper != null)
                Minecraft.getInstance().getTextureManager().release(SCREEN_PAPER_ID);
            screenPaper = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, screenPaperW = width, screenPaperH = height, true));
            screenPaperHash = Integer.MIN_VALUE;

            Minecraft.getInstance().getTextureManager().register(SCREEN_PAPER_ID, screenPaper);
        }

        // Unlike paper(), this key also includes chartType and version.
        int key = 31 * (31 * (31 * (31 * Long.hashCode(history.lastPeriod()) + history.size()) + version) + chartType)
            + Float.hashCode(progress) * 7 + Float.hashCode(angle) * 13;

        if (key != screenPaperHash) {
            screenPaperHash = key;
            GlassCanvas chart = PaperPainter.paint(history, width, height, chartType, version, progress, angle);

            NativeImage dest = screenPaper.getPixels();
            // When no pixels are available the upload is skipped, but the hash is already stored,
            // so nothing repaints until the inputs change.
            if (dest != null) {
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        dest.setPixelRGBA(x, y, BitmapFont.argbToAbgr(chart.px[y * width + x]));
                screenPaper.upload();
            }
        }

        return SCREEN_PAPER_ID;
    }

    private static void sweep() {
        long currentTime = System.currentTimeMillis();
        // Runs at most once every five seconds.
        if (currentTime - lastSweep < 5_000L) return;
        lastSweep = currentTime;

        Iterator<Map.Entry<Long, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry instance = it.next().getValue();
            // Entries idle for over 30 seconds release their textures and are removed through the
            // iterator.
            if (currentTime - instance.lastUse > IDLE_MS) {
                instance.close();
                it.remove();
            }
        }
    }

    public static void cleanup(BlockPos pos) {
        Entry instance = ENTRIES.remove(pos.asLong());
        if (instance != null) instance.close();
    }

    /**
     * Clearing screenPaper forces the next screenPaper() call to recreate it and reset its hash.
     */
    public static void cleanupAll() {
        for (Entry slot : ENTRIES.values()) slot.close();
        ENTRIES.clear();

        if (screenPaper != null) {
            Minecraft.getInstance().getTextureManager().release(SCREEN_PAPER_ID);
            screenPaper = null;
        }
    }

    @EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Only client-side level unloads clear the textures.
            if (event.getLevel().isClientSide()) cleanupAll();
        }
    }
}
