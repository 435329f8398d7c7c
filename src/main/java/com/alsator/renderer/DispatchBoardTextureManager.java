/*
 * Paints the Station Dispatch Board into one client-side dynamic texture per board controller
 * position and returns that texture's location to the caller. getOrUpdateTexture is the single
 * entry point: it creates or rebuilds a NativeImage-backed DynamicTexture sized to the multiblock,
 * repaints it through renderBoard when an interval has passed, a redraw was requested or a show
 * frame is due, and uploads it. renderBoard picks one screen: a placeholder, the no-power notice,
 * the timed manifest show, or one of five tier layouts chosen by the snapshot. The tier layouts
 * share header, row, bar and section helpers. All state is static: the texture map, a request
 * counter that paces the idle sweep, and the frame time that the animation helpers read during a
 * repaint.
 */
package com.alsator.renderer;

import static com.alsator.renderer.BitmapFont.drawCentered;
import static com.alsator.renderer.BitmapFont.drawRight;
import static com.alsator.renderer.BitmapFont.drawString;
import static com.alsator.renderer.TextureGraphRenderer.drawBorder;
import static com.alsator.renderer.TextureGraphRenderer.fillRect;

import com.alsator.CreateStats;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.dispatch.BoardHeaderState;
import com.alsator.dispatch.BoardTier;
import com.alsator.dispatch.CargoSummaryEntry;
import com.alsator.dispatch.DispatchBoardSnapshot;
import com.alsator.dispatch.DispatchRowEntry;
import com.alsator.dispatch.DispatchRowState;
import com.alsator.train.egg.ManifestChoreography;
import com.alsator.train.egg.ManifestEgg;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.train.manifest.TrainSummarySnapshot;
import com.alsator.train.manifest.TrainVisitRecord;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Texture manager for the Station Dispatch Board.
 * Renders all zones to a dynamic texture displayed on the board.
 */
@OnlyIn(Dist.CLIENT)
public final class DispatchBoardTextureManager {

    // ═══════════════════════════════════════════════════════════════
    // TEXTURE STORAGE
    // ═══════════════════════════════════════════════════════════════

    /** Active texture entries keyed by controller position */
    private static final Map<BlockPos, TextureEntry> TEXTURES = new HashMap<>();

    /** Base resolution per tile: 192x192 physical pixels */
    private static final int BASE_RESOLUTION = 192;

    /** Update interval in game ticks (5 = update 4 times per second) */
    private static final int UPDATE_INTERVAL = 5;

    /** Maximum age before texture is removed from memory (200 ticks = 10 seconds) */
    private static final int MAX_IDLE_TICKS = 200;

    /** Cleanup check interval, counted in texture requests */
    private static final int CLEANUP_INTERVAL = 100;

    /** Counter for cleanup */
    private static int cleanupCounter = 0;

    // ═══════════════════════════════════════════════════════════════
    // VISUAL CONSTANTS – Train Station Aesthetic
    // ═══════════════════════════════════════════════════════════════

    // Background colors
    private static final int BG_DARK = 0xFF1A1814;
    private static final int BG_PANEL = 0xFF231F1A;
    private static final int BORDER_OUTER = 0xFF3D342A;
    private static final int BORDER_INNER = 0xFF554A3C;

    // Brass accents (train station metalwork)
    private static final int BRASS_ACCENT = 0xFFD4B254;
    private static final int BRASS_DIM = 0xFF9A8240;

    // Zone colors
    private static final int HEADER_BG = 0xFF2E2820;
    /**
     * ROW_BG_EVEN and ROW_BG_ODD alternate by row index in every tier, so neighbouring order rows
     * stay apart even without separators.
     */
    private static final int ROW_BG_EVEN = 0xFF262118;
    private static final int ROW_BG_ODD = 0xFF2A2519;
    private static final int ROW_SEPARATOR = 0xFF3A3228;

    // Text colors
    private static final int TEXT_PRIMARY = 0xFFE8D8B4;
    private static final int TEXT_DIM = 0xFF8D857C;
    private static final int TEXT_BRIGHT = 0xFFFFF0D0;
    private static final int SECTION_HEADER = 0xFF9A8240;

    // Train status colors
    private static final int TRAIN_DOCKED_COLOR = 0xFF74D87F;
    /**
     * TRAIN_SIGNAL_COLOR is also the fill of unfinished progress bars and the colour of the
     * 'active' count. TRAIN_DOCKED_COLOR is also the fill of finished bars and the colour of the
     * 'done' count.
     */
    private static final int TRAIN_SIGNAL_COLOR = 0xFFFFCC00;
    private static final int TRAIN_ENROUTE_COLOR = 0xFF55CCFF;
    private static final int TRAIN_PANEL_BG = 0xFF2A261E;

    // Pixel-art icons for section headers
    private static final boolean[][] ICON_TRAIN = {
            {false, false, true, true, true, true, true, false, false},
            {false, true, true, true, true, true, true, true, false},
            {true, true, true, true, true, true, true, true, true},
            {true, true, true, true, true, true, true, true, true},
            {true, true, true, true, true, true, true, true, true},
            {false, true, false, true, false, true, false, true, false},
            {false, false, false, false, false, false, false, false, false}
    };

    /**
     * A 7-wide grid; the rich and full tiers indent the ORDERS title by 7 * sc + 4 to match this
     * width.
     */
    private static final boolean[][] ICON_CARGO = {
            {true, true, true, true, true, true, true},
            {true, false, false, true, false, false, true},
            {true, false, false, true, false, false, true},
            {true, true, true, true, true, true, true},
            {true, false, false, true, false, false, true},
            {true, false, false, true, false, false, true},
            {true, true, true, true, true, true, true}
    };

    /**
     * Drawn beside the HISTORY section title. drawSectionWithIcon places the title after
     * icon[0].length cells, so the first row sets the text offset.
     */
    private static final boolean[][] ICON_CLOCK = {
            {false, false, true, true, true, false, false},
            {false, true, false, false, false, true, false},
            {true, false, false, true, false, false, true},
            {true, false, false, true, true, false, true},
            {true, false, false, false, false, false, true},
            {false, true, false, false, false, true, false},
            {false, false, true, true, true, false, false}
    };

    /**
     * Drawn beside the VISITS section title in the rich and full tiers.
     */
    private static final boolean[][] ICON_TRACKS = {
            {true, false, true, false, true, false, true},
            {false, false, false, false, false, false, false},
            {true, true, true, true, true, true, true},
            {false, false, false, false, false, false, false},
            {true, true, true, true, true, true, true},
            {false, false, false, false, false, false, false},
            {true, false, true, false, true, false, true}
    };

    // ═══════════════════════════════════════════════════════════════
    // MANIFEST SHOWCASE PALETTE
    // ═══════════════════════════════════════════════════════════════

    private static final int SHOW_SKY_TOP    = 0xFF1E0F36;
    /**
     * The SKY pair is blended row by row above the deck rail and the DECK pair below it, inside
     * renderManifestShow's glow pass.
     */
    private static final int SHOW_SKY_LOW    = 0xFF0C0718;
    private static final int SHOW_DECK_TOP   = 0xFF2A1C3C;
    private static final int SHOW_DECK_LOW   = 0xFF0D0914;
    private static final int SHOW_DECK_EDGE  = 0xFF4A3A60;
    /**
     * The truss is filled with SHOW_TRUSS, then its upper half is painted over with
     * SHOW_TRUSS_LIT.
     */
    private static final int SHOW_TRUSS      = 0xFF3A3446;
    private static final int SHOW_TRUSS_LIT  = 0xFF5E5672;
    private static final int SHOW_LAMP       = 0xFF151119;
    /**
     * Bulbs in the row under the stage switch between SHOW_BULB and SHOW_BULB_LIT as the chase
     * advances.
     */
    private static final int SHOW_BULB       = 0xFF4A3C30;
    private static final int SHOW_BULB_LIT   = 0xFFFFE6A8;
    private static final int SHOW_TITLE      = 0xFFFFFFFF;
    private static final int SHOW_CAPTION    = 0xFFBDB3D1;

    /** Beam strength at the lamp and at the figure's feet (see {@link #renderManifestShow}). */
    private static final float SHOW_BEAM_TOP = 0.34F;
    /**
     * Beam strength falls linearly from SHOW_BEAM_TOP to SHOW_BEAM_LOW as the beam descends, then
     * the frame's energy scales it. For example, halfway down at energy 1.0 the strength is 0.34 +
     * (0.12 - 0.34) * 0.5 = 0.23 of the lamp tint.
     */
    private static final float SHOW_BEAM_LOW = 0.12F;
    /** Brightness of the pool of light each girl sheds on the deck around her feet. */
    private static final float SHOW_POOL = 0.55F;

    /**
     * These strings are measured with BitmapFont at scale 1 to derive the title, caption and shout
     * scales, so their lengths feed directly into the show layout.
     */
    private static final String SHOW_TITLE_TEXT = "MANIFEST";
    private static final String SHOW_CAPTION_TEXT = "SIX GIRLS. ONE MOTION.";
    private static final String SHOW_SHOUT_TEXT = "YAAA!";

    /**
     * Draws each true cell of the grid as an sc-by-sc block with its top-left at (x, y). False
     * cells leave the image untouched, so the icon lays over whatever was painted first. Every
     * pixel is bounds-checked, so icons may hang off any image edge. Example: sc = 2 with a true
     * cell at row 1, column 3 fills x+6..x+7 by y+2..y+3.
     */
    private static void drawPixelIcon(NativeImage img, boolean[][] icon, int x, int y, int color, int sc) {
        for (int row = 0; row < icon.length; row++) {
            for (int col = 0; col < icon[row].length; col++) {
                if (icon[row][col]) {
                    for (int dy = 0; dy < sc; dy++) {
                        for (int dx = 0; dx < sc; dx++) {
                            int px = x + col * sc + dx;
                            int py = y + row * sc + dy;
                            if (px >= 0 && px < img.getWidth() && py >= 0 && py < img.getHeight()) {
                                img.setPixelRGBA(px, py, BitmapFont.argbToAbgr(color));
                            }
                        }
                    }
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // INITIALIZATION
    // ═══════════════════════════════════════════════════════════════

    private DispatchBoardTextureManager() {
    }

    // ═══════════════════════════════════════════════════════════════
    // ANIMATION HELPERS
    // ═══════════════════════════════════════════════════════════════

    /** Frame time of the render pass in progress — animations key off this every frame. */
    private static long currentFrameTime;

    /**
     * Moves each RGB channel the given fraction of the way to 255 and keeps alpha unchanged.
     * Example: a channel of 100 with amount 0.5 becomes round(100 + 155 * 0.5) = 178. An amount of
     * 0 returns the colour as it was.
     */
    private static int brightenColor(int color, float amount) {
        int a = color >>> 24 & 0xFF;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        r = Math.round(r + (255 - r) * amount);
        g = Math.round(g + (255 - g) * amount);
        b = Math.round(b + (255 - b) * amount);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Rhythmic brightness swing for the current frame (a sine in frame time). rate scales the frame
     * time fed to the sine; amount is how far up a swing may go.
     */
    private static int pulseColor(int color, float rate, float amount) {
        // Maps the sine's -1..1 range to a 0..1 phase, so the colour swings between unchanged and
        // fully brightened by amount. Frame time is in ticks, so rate is radians per tick; at 0.3
        // one swing takes about 2π / 0.3 ≈ 21 ticks. Repaints only happen every few ticks, so the
        // swing is sampled at that rate.
        float phase = 0.5F + 0.5F * (float) Math.sin(currentFrameTime * rate);
        return brightenColor(color, amount * phase);
    }

    /**
     * A faint highlight sweeping along the filled part of a bar: one-pixel columns every 11 pixels,
     * shifted by position pixels per tick.
     */
    private static void drawBarSheen(NativeImage image, int x, int y, int width, int height,
                                     int barColor, float position) {
        // Bars 4 px wide or narrower get no sheen.
        if (width <= 4) {
            return;
        }
        int sheen = brightenColor(barColor, 0.5F);
        int period = 11;
        // The offset is frame time times speed, wrapped into 0..10. At frame 100 with position 1.4
        // it is 140 % 11 = 8, which gives stripes at x+8, x+19, x+30 and so on. Stripes stop
        // before x + width, so only the filled part is touched.
        int offset = (int) ((currentFrameTime * position) % period);
        for (int sx = x + offset; sx < x + width; sx += period) {
            fillRect(image, sx, y, 1, height, sheen);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // TEXTURE MANAGEMENT
    // ═══════════════════════════════════════════════════════════════

    /**
     * Gets or updates the texture for a Dispatch Board BE.
     *
     * @param be The Dispatch Board block entity
     * @return Resource location of the board texture
     */
    public static ResourceLocation getOrUpdateTexture(DispatchBoardBE be) {
        BlockPos pos = be.getBlockPos();
        TextureEntry entry = TEXTURES.get(pos);

        int tilesWide = be.getMultiblockWidth();
        int tilesTall = be.getMultiblockHeight();
        // Each tile adds BASE_RESOLUTION pixels per axis, so a board 3 tiles wide and 2 tall needs
        // a 576x384 texture.
        int expectedWidth = tilesWide * BASE_RESOLUTION;
        int expectedHeight = tilesTall * BASE_RESOLUTION;

        // When the multiblock's size no longer matches, the old texture is closed and removed
        // before a new one is registered under the same position-based name. The map therefore
        // never holds an entry of the wrong size.
        if (entry == null || entry.texWidth != expectedWidth || entry.texHeight != expectedHeight) {
            if (entry != null) {
                disposeEntry(entry);
                TEXTURES.remove(pos);
            }

            entry = createTextureEntry(pos, expectedWidth, expectedHeight);
            if (entry == null) {
                // Null means no texture this call. Nothing was stored in the map, so the next
                // request tries creation again.
                return null;
            }
            TEXTURES.put(pos, entry);
        }

        long gameTime = getGameTime();
        // lastAccessTick is refreshed on every request, whether or not a repaint happens, so the
        // idle sweep only removes boards that have stopped asking.
        entry.lastAccessTick = gameTime;

        // A repaint happens when UPDATE_INTERVAL ticks have passed, when needsRedraw is set by
        // creation or markDirty, or when a manifest show frame is due. Otherwise the last uploaded
        // image is reused. Example: after a repaint at tick 100, a call at 103 redraws only if
        // dirty or a show frame is due, and a call at 105 always redraws.
        if (gameTime - entry.lastUpdateTick >= UPDATE_INTERVAL || entry.needsRedraw
                || manifestFrameDue(be, entry.lastUpdateTick, gameTime)) {
            updateTexture(entry, be, gameTime);
            entry.lastUpdateTick = gameTime;
            entry.needsRedraw = false;
        }

        // The counter is shared by all boards, so the stale sweep runs once every CLEANUP_INTERVAL
        // requests, whichever board makes them.
        cleanupCounter++;
        if (cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStaleTextures(gameTime);
        }

        return entry.textureLocation;
    }

    /**
     * Marks a texture for redraw on next frame.
     */
    public static void markDirty(BlockPos pos) {
        // Positions without an entry are ignored. A new entry already starts with needsRedraw set.
        TextureEntry entry = TEXTURES.get(pos);
        if (entry != null) {
            entry.needsRedraw = true;
        }
    }

    /**
     * Disposes a specific texture.
     */
    public static void disposeTexture(BlockPos pos) {
        // Unknown positions are a no-op; otherwise the entry leaves the map and its texture is
        // closed.
        TextureEntry entry = TEXTURES.remove(pos);
        if (entry != null) {
            disposeEntry(entry);
        }
    }

    /**
     * Disposes all textures.
     */
    public static void disposeAll() {
        // Closes every entry's texture, then empties the map, so the next getOrUpdateTexture for
        // any board builds a new texture.
        for (TextureEntry entry : TEXTURES.values()) {
            disposeEntry(entry);
        }
        TEXTURES.clear();
    }

    // ═══════════════════════════════════════════════════════════════
    // INTERNAL – TEXTURE LIFECYCLE
    // ═══════════════════════════════════════════════════════════════

    private static TextureEntry createTextureEntry(BlockPos pos, int width, int height) {
        try {
            // The false flag requests an allocation that is not zeroed. renderBoard fills the
            // whole image before the first upload, so no uninitialised pixel is ever shown.
            NativeImage image = new NativeImage(width, height, false);
            DynamicTexture dynamicTexture = new DynamicTexture(image);
            // The name comes from the controller's coordinates, so each board position has its own
            // registered texture, and a rebuild after resizing reuses the same name.
            String textureName = "create_stats/dispatch_board_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
            ResourceLocation location = Minecraft.getInstance().getTextureManager()
                    .register(textureName, dynamicTexture);

            TextureEntry entry = new TextureEntry();
            entry.image = image;
            entry.dynamicTexture = dynamicTexture;
            entry.textureLocation = location;
            entry.texWidth = width;
            entry.texHeight = height;
            entry.lastAccessTick = getGameTime();
            // needsRedraw makes the first request paint and upload at once instead of waiting out
            // UPDATE_INTERVAL; lastUpdateTick is left at 0.
            entry.needsRedraw = true;

            return entry;
        } catch (Exception e) {
            CreateStats.LOGGER.warn("Failed to create Dispatch Board texture", e);
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // TEXTURE RENDERING – DISPATCH
    // ═══════════════════════════════════════════════════════════════

    private static void updateTexture(TextureEntry entry, DispatchBoardBE be, long gameTime) {
        NativeImage image = entry.image;
        // Painting fills the CPU-side image; the upload after it is what makes the new frame
        // visible, so the order of these two calls matters.
        renderBoard(image, be, gameTime);
        entry.dynamicTexture.upload();
    }

    private static void renderBoard(NativeImage img, DispatchBoardBE be, long gameTime) {
        // pulseColor and drawBarSheen read this field instead of taking a time argument, so it is
        // set before anything in this pass is drawn.
        currentFrameTime = gameTime;
        int w = img.getWidth();
        int h = img.getHeight();

        fillRect(img, 0, 0, w, h, BG_DARK);

        // Border thickness is 1/64 of the smaller side, but never below 2. For 576x384 it is 384 /
        // 64 = 6, which makes pad 8 and the content panel 560x368.
        int borderWidth = Math.max(2, Math.min(w, h) / 64);
        drawBorder(img, 0, 0, w, h, borderWidth, BORDER_OUTER);
        drawBorder(img, borderWidth, borderWidth, w - borderWidth * 2, h - borderWidth * 2, 1, BORDER_INNER);

        int pad = borderWidth + 2;
        int contentW = w - pad * 2;
        int contentH = h - pad * 2;
        fillRect(img, pad, pad, contentW, contentH, BG_PANEL);

        // Brass lines cover the panel's outermost pixel on all four sides: bright accent
        // horizontally, dim brass vertically.
        fillRect(img, pad, pad, contentW, 1, BRASS_ACCENT);
        fillRect(img, pad, pad + contentH - 1, contentW, 1, BRASS_ACCENT);
        fillRect(img, pad, pad, 1, contentH, BRASS_DIM);
        fillRect(img, pad + contentW - 1, pad, 1, contentH, BRASS_DIM);

        DispatchBoardSnapshot snapshot = be.getBoardSnapshot();
        // A null snapshot means no board data yet. The placeholder is drawn and the power and show
        // checks are skipped.
        if (snapshot == null) {
            drawCentered(img, "Initializing...", pad, pad + contentH / 2 - 4, contentW, TEXT_DIM, 1);
            return;
        }

        BoardTier tier = snapshot.getTier();
        // Every screen below draws into the panel inset by 3 px per side. In the 560x368 example
        // that is a 554x362 area starting at (11, 11).
        int curX = pad + 3;
        int curY = pad + 3;
        int availW = contentW - 6;
        int availH = contentH - 6;

        // Unpowered boards show the no-power screen, even while a manifest show is running.
        if (!be.feConsumer().isPowered()) {
            renderNoPower(img, curX, curY, availW, availH);
            return;
        }

        // While a manifest show is running, it replaces the board.
        long manifestShowUntil = be.getManifestShowUntil();
        if (ManifestEgg.isShowing(gameTime, manifestShowUntil)) {
            renderManifestShow(img, curX, curY, availW, availH, gameTime, manifestShowUntil);
            return;
        }

        // Only the snapshot's tier chooses the layout. Each tier derives its own text scale from
        // the smaller side of the area.
        switch (tier) {
            case MINI -> renderMini(img, snapshot, curX, curY, availW, availH, gameTime);
            case COMPACT -> renderCompact(img, snapshot, curX, curY, availW, availH, gameTime);
            case STANDARD -> renderStandard(img, snapshot, curX, curY, availW, availH, gameTime);
            case RICH -> renderRich(img, snapshot, curX, curY, availW, availH, gameTime);
            case FULL -> renderFull(img, snapshot, curX, curY, availW, availH, gameTime);
        }
    }

    /**
     * Shown while the board has no FE power.
     */
    private static void renderNoPower(NativeImage img, int x, int y, int w, int h) {
        fillRect(img, x, y, w, h, BG_PANEL);
        // Text scale grows by one step per 190 px of the smaller side. Line spacing is one text
        // height plus 5 scaled pixels, and the three lines start one line above the middle, so the
        // block sits about centred.
        int scale = Math.max(1, Math.min(w, h) / 190);
        int line = BitmapFont.textHeight(scale) + 5 * scale;
        int cy = y + h / 2 - line;
        drawCentered(img, "NO POWER", x, cy, w, 0xFFFF6B5E, scale);
        drawCentered(img, "LIVE DATA PAUSED", x, cy + line, w, TEXT_PRIMARY, scale);
        drawCentered(img, "CONNECT FE TO RESUME", x, cy + 2 * line, w, TEXT_DIM, scale);
    }

    // ═══════════════════════════════════════════════════════════════
    // MANIFEST SHOWCASE
    // ═══════════════════════════════════════════════════════════════

    /** Column counts tried when arranging the six figures. */
    private static final int[] SHOW_ARRANGEMENTS = {6, 3, 2, 1};
    /** Depth stagger of each figure when all six stand in a single row. */
    private static final int[] SHOW_DEPTH = {2, 1, 0, 0, 1, 2};
    /** YAAA! starbursts, in % of the word's box. */
    private static final int[] SHOW_SPARKLE_X = {-12, 110, 18, 84, -6, 104};
    /**
     * Index i pairs an X and a Y percentage: sparkle i is placed at shoutX plus X% of the shout
     * width and shoutY plus Y% of its height, then clamped. So -12 puts one a little left of the
     * word and 110 a little past its end. Both arrays need six entries for the sparkle loop.
     */
    private static final int[] SHOW_SPARKLE_Y = {10, 0, -40, -34, 92, 96};

    /** During a show, redraw whenever a new 5-tick frame begins. */
    private static boolean manifestFrameDue(DispatchBoardBE be, long lastUpdate, long gameTime) {
        // Compares 5-tick bucket numbers rather than elapsed ticks, so show frames land on
        // multiples of 5 even after an off-grid repaint. Example: last update at 103, now 105
        // gives buckets 20 and 21, so a redraw happens two ticks early. floorDiv keeps the
        // bucketing right for negative times too.
        return ManifestEgg.isShowing(gameTime, be.getManifestShowUntil())
                && Math.floorDiv(gameTime, 5L) != Math.floorDiv(lastUpdate, 5L);
    }

    /**
     * The manifest show: six figures under coloured lamp beams with a title and caption, and a
     * shout with sparkles on the final beat.
     */
    private static void renderManifestShow(NativeImage img, int x, int y, int w, int h,
                                           long gameTime, long showUntil) {
        // frameAt is the choreography's frame index for this tick. Even frames count as a cheer,
        // and frame 0 also raises the energy further. finalBeat depends on both the time and the
        // show's end time.
        int frameAt = ManifestChoreography.frameAt(gameTime);
        boolean cheer = (frameAt & 1) == 0;
        boolean yaaa = frameAt == 0;
        boolean finalBeat = ManifestEgg.isFinalBeat(gameTime, showUntil);
        // Steps through the six ManifestEgg colours once every 10 ticks, and floorMod keeps the
        // index in 0..5. It tints the title shadow and the shout outline.
        int colourIndex = (int) Math.floorMod(Math.floorDiv(gameTime, 10L), 6L);
        // Margins scale with the board so the scene fits every board size.
        int margin = Math.max(1, Math.min(w, h) / 88);

        // Title and swatch strip at the top, caption at the bottom (dropped when it cannot fit).
        int headScale = Math.max(1, Math.min(w * 3 / 5 / BitmapFont.measureString(SHOW_TITLE_TEXT, 1), h / 80));
        int headY = y + margin * 2;
        int swatchY = headY + BitmapFont.textHeight(headScale) + margin * 2;
        int swatchH = Math.max(1, margin / 2);
        // Caption scale is at most half the title scale and is meant to fit in w minus four
        // margins. If it still overflows w minus two margins once floored to 1, captionScale
        // becomes 0, which drops both the caption and its reserved height.
        int captionScale = Math.max(1, Math.min(headScale / 2,
                (w - margin * 4) / BitmapFont.measureString(SHOW_CAPTION_TEXT, 1)));
        if (BitmapFont.measureString(SHOW_CAPTION_TEXT, captionScale) > w - margin * 2) {
            captionScale = 0;
        }
        // captionY is measured up from the bottom, so everything below it in the stage layout
        // shifts depending on whether the caption survived.
        int captionY = y + h - margin * 2 - (captionScale > 0 ? BitmapFont.textHeight(captionScale) : 0);

        // Truss under the swatches, lamps hanging from it, beams starting below the lamps.
        int trussY = swatchY + swatchH + margin * 2;
        int trussH = margin;
        int lampY = trussY + trussH;
        int lampH = margin * 2;
        int beamTop = lampY + lampH;
        int bulbY = captionY - margin * 2;
        int floorY = bulbY - margin * 3;
        int stageW = w - margin * 4;
        // Figures get only two thirds of the height between beamTop and the floor, which leaves
        // the upper third for bare beams and the final-beat shout.
        int figureRoom = (floorY - beamTop) * 2 / 3;

        // Pick the arrangement that gives the largest sprite cell.
        int cols = 6;
        int cell = 0;
        // Each sprite is 12 cells wide and 18 tall, with 2 cells between stacked rows. The
        // arrangement with the largest cell wins, and ties keep the earlier, wider one. Example:
        // stageW 540 and figureRoom 200 give cells of 7 (6x1), 5 (3x2), 3 (2x3) and 1 (1x6), so
        // all six stand in one row at cell 7.
        for (int arrangedCols : SHOW_ARRANGEMENTS) {
            int arrangedRows = 6 / arrangedCols;
            int byWidth = stageW / (arrangedCols * 12);
            int byHeight = figureRoom / (arrangedRows * 18 + (arrangedRows - 1) * 2);
            int best = Math.min(byWidth, byHeight);
            if (best > cell) {
                cell = best;
                cols = arrangedCols;
            }
        }
        // If no arrangement fits, cell becomes 1 and cols stays 6, since no candidate beat 0.
        cell = Math.max(1, cell);
        int rows = 6 / cols;
        // Slots are capped at one and a half sprite widths, so figures stay grouped on wide
        // boards. The group is centred within stageW.
        int slotW = Math.min(stageW / cols, 12 * cell * 3 / 2);
        int groupLeft = x + margin * 2 + (stageW - slotW * cols) / 2;
        int[] groupX = new int[6];
        int[] groupHeadY = new int[6];
        int[] groupCx = new int[6];
        int[] groupFeetY = new int[6];
        int peakFeet = Integer.MAX_VALUE;  // smallest y = highest on the board
        int zenithHead = Integer.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            int row = i / cols;
            groupX[i] = groupLeft + (i % cols) * slotW + (slotW - 12 * cell) / 2;
            // Rows stack upward from the floor 20 cells apart (18-cell sprite plus 2-cell gap),
            // with the last row on the floor. In a single row, SHOW_DEPTH raises the outer figures
            // by up to 2 cells for a staggered line.
            int feetY = floorY - (rows - 1 - row) * 20 * cell;
            if (rows == 1) {
                feetY -= SHOW_DEPTH[i] * cell;
            }
            groupFeetY[i] = feetY;
            groupHeadY[i] = feetY - 18 * cell;
            groupCx[i] = groupX[i] + 12 * cell / 2;
            // peakFeet places the deck rail 2 cells above the highest feet. zenithHead, the
            // highest head, is the lower limit for the shout band and the sparkles.
            peakFeet = Math.min(peakFeet, feetY);
            zenithHead = Math.min(zenithHead, groupHeadY[i]);
        }
        int railY = peakFeet - cell * 2;
        int centerX = x + w / 2;
        // Lamp bays fanned around the board centre.
        int bayStep = Math.max(1, slotW * cols * 2 / 30);
        int[] bayX = new int[6];
        for (int i = 0; i < 6; i++) {
            bayX[i] = centerX + (2 * i - 5) * bayStep / 2;
        }

        // Buffered additive glow: every beam and every feet bloom sums per channel in row buffers,
        // then one opaque pixel is written per column.
        float energy = finalBeat ? 1.5F : yaaa ? 1.25F : cheer ? 1.0F : 0.55F;
        // Beams start about three quarters of a margin wide at the lamp and widen to half a sprite
        // width at the feet. Each pool is a little wider than half a sprite.
        float beamNarrow = Math.max(1.0F, margin * 0.75F);
        float beamWide = 12 * cell * 0.5F;
        float bloomWide = 12 * cell * 0.62F;
        float bloomRadius = Math.max(1.5F, cell * 1.6F);
        float bloomEnergy = SHOW_POOL * Math.min(1.0F, energy);
        int rowLeft = Math.max(0, x);
        int rowRight = Math.min(img.getWidth(), x + w);
        int rowBottom = Math.min(img.getHeight(), y + h);
        // The buffers are indexed from x and sized w. Each row is reset to the sky or deck colour,
        // then every beam and pool adds its tint, so overlapping lights add up instead of hiding
        // each other.
        float[] rowR = new float[w];
        float[] rowG = new float[w];
        float[] rowB = new float[w];
        for (int row = Math.max(0, y); row < rowBottom; row++) {
            // Above the rail the sky blends across y..railY, and below it the deck blends across
            // railY..y+h. Math.max(1, ...) avoids a zero divisor when the rail sits at the top
            // edge.
            int sky = row < railY
                    ? showMix(SHOW_SKY_TOP, SHOW_SKY_LOW, (float) (row - y) / Math.max(1, railY - y))
                    : showMix(SHOW_DECK_TOP, SHOW_DECK_LOW, (float) (row - railY) / Math.max(1, y + h - railY));
            Arrays.fill(rowR, sky >> 16 & 0xFF);
            Arrays.fill(rowG, sky >> 8 & 0xFF);
            Arrays.fill(rowB, sky & 0xFF);
            float rowMid = row + 0.5F;
            for (int i = 0; i < 6; i++) {
                int beam = ManifestEgg.COLOURS[i];
                float tintR = beam >> 16 & 0xFF;
                float tintG = beam >> 8 & 0xFF;
                float tintB = beam & 0xFF;
                // The beam runs from the lamp bay down to the figure's feet, widening and fading.
                if (row >= beamTop && row < groupFeetY[i]) {
                    // along is 0 at beamTop and nears 1 at the feet. It drives three things
                    // together: the core drifting from lamp bay to figure centre, the widening,
                    // and the fade.
                    float along = (rowMid - beamTop) / (groupFeetY[i] - beamTop);
                    float coreX = bayX[i] + (groupCx[i] - bayX[i]) * along;
                    float beamHalf = beamNarrow + (beamWide - beamNarrow) * along;
                    float column = energy * (SHOW_BEAM_TOP + (SHOW_BEAM_LOW - SHOW_BEAM_TOP) * along);
                    int left = Math.max(x, (int) Math.floor(coreX - beamHalf));
                    int right = Math.min(x + w, (int) Math.ceil(coreX + beamHalf));
                    for (int px = left; px < right; px++) {
                        // 1.0 across the body, then a smooth roll-off to the beam's edge.
                        float body = 1.0F - Math.abs(px + 0.5F - coreX) / beamHalf;
                        // body / 0.45 reaches 1 within 55% of the half-width from the core. The
                        // beam is flat across that middle part and fades linearly to 0 at its
                        // edge.
                        float mix = column * Math.max(0F, Math.min(1F, body / 0.45F));
                        rowR[px - x] += tintR * mix;
                        rowG[px - x] += tintG * mix;
                        rowB[px - x] += tintB * mix;
                    }
                }
                // Feet bloom: an ellipse of light around the figure's feet.
                float dy = (rowMid - groupFeetY[i]) / bloomRadius;
                if (Math.abs(dy) < 1F) {
                    // span is the ellipse's half-width on this row, with vertical radius
                    // bloomRadius and horizontal radius bloomWide.
                    float span = bloomWide * (float) Math.sqrt(1F - dy * dy);
                    int left = Math.max(x, (int) Math.floor(groupCx[i] - span));
                    int right = Math.min(x + w, (int) Math.ceil(groupCx[i] + span));
                    for (int px = left; px < right; px++) {
                        float dx = (px + 0.5F - groupCx[i]) / bloomWide;
                        // Glow equals bloomEnergy at the figure's feet and falls to 0 at the
                        // ellipse edge. For example, at dx = 0.5 and dy = 0.5 it is bloomEnergy *
                        // 0.5.
                        float glow = bloomEnergy * Math.max(0F, Math.min(1F, 1F - (dx * dx + dy * dy)));
                        rowR[px - x] += tintR * glow;
                        rowG[px - x] += tintG * glow;
                        rowB[px - x] += tintB * glow;
                    }
                }
            }
            // Each channel sum is clamped to 255. The packed value puts red in the low byte and
            // blue at bit 16, the reverse of the ARGB constants used elsewhere, matching the byte
            // order NativeImage stores.
            for (int px = rowLeft; px < rowRight; px++) {
                int channelR = Math.min(255, (int) rowR[px - x]);
                int channelG = Math.min(255, (int) rowG[px - x]);
                int channelB = Math.min(255, (int) rowB[px - x]);
                img.setPixelRGBA(px, row, 0xFF000000 | channelB << 16 | channelG << 8 | channelR);
            }
        }
        // Deck edge line
        fillRect(img, x, railY, w, Math.max(1, cell / 2), SHOW_DECK_EDGE);

        // Bulb row below the stage; every third bulb lights in turn, all on the final beat.
        int bulbSize = Math.max(1, margin);
        int bulbPitch = bulbSize * 3;
        // bulbCount fits whole pitches into w minus two margins, and bulbLeft centres the span
        // from the first bulb's left edge to the last bulb's right edge.
        int bulbCount = (w - margin * 2) / bulbPitch;
        int bulbLeft = x + (w - (bulbCount * bulbPitch - bulbSize * 2)) / 2;
        for (int i = 0; i < bulbCount; i++) {
            // Every third bulb lights, and the lit set shifts as frameAt changes, which gives a
            // chase. On the final beat all bulbs light.
            boolean lit = finalBeat || (i + frameAt) % 3 == 0;
            fillRect(img, bulbLeft + i * bulbPitch, bulbY - bulbSize, bulbSize, bulbSize,
                    lit ? SHOW_BULB_LIT : SHOW_BULB);
        }

        // Truss with a lit upper half
        fillRect(img, x + margin, trussY, w - margin * 2, trussH, SHOW_TRUSS);
        fillRect(img, x + margin, trussY, w - margin * 2, Math.max(1, trussH / 2), SHOW_TRUSS_LIT);

        // Lamps hanging from the truss, each with a coloured lens.
        int lensH = Math.max(1, margin / 2);
        for (int i = 0; i < 6; i++) {
            // Each lamp housing is two margins plus one pixel wide and centred on its bay. The
            // lens sits one pixel above the housing's bottom and brightens with the beat.
            fillRect(img, bayX[i] - margin, lampY, margin * 2 + 1, lampH, SHOW_LAMP);
            int lens = brightenColor(0xFF000000 | ManifestEgg.COLOURS[i],
                    finalBeat ? 0.85F : cheer ? 0.55F : 0.15F);
            fillRect(img, bayX[i] - margin + 1, lampY + lampH - lensH - 1, margin * 2 - 1, lensH, lens);
        }

        // GIRLS — the current pose, one sprite per girl.
        String[] pose = ManifestChoreography.poseAt(gameTime);
        // Eye dots are half a cell in size and centred in their cell by faceOffset.
        int faceCell = Math.max(1, cell / 2);
        int faceOffset = (cell - faceCell) / 2;
        for (int i = 0; i < 6; i++) {
            int c = 0xFF000000 | ManifestEgg.COLOURS[i];
            int shade = scaleColor(c, 0.62F);
            int hair = 0xFF000000 | ManifestChoreography.HAIR[i];
            // Each pose row is a string of cell codes read by showInk. Rows may differ in length,
            // and unknown codes stay transparent.
            for (int row = 0; row < pose.length; row++) {
                String cells = pose[row];
                for (int col = 0; col < cells.length(); col++) {
                    int ink = showInk(cells.charAt(col), c, shade, hair);
                    if (ink != 0) {
                        int cellX = groupX[i] + col * cell;
                        int cellY = groupHeadY[i] + row * cell;
                        fillRect(img, cellX, cellY, cell, cell, ink);
                        // 'e' cells get a dark dot in the middle
                        if (cells.charAt(col) == 'e') {
                            fillRect(img, cellX + faceOffset, cellY + faceOffset, faceCell, faceCell, 0xFF2A1820);
                        }
                    }
                }
            }
        }

        // Title with a coloured drop shadow, then the colour swatches under it.
        int titleW = BitmapFont.measureString(SHOW_TITLE_TEXT, headScale);
        int titleX = x + (w - titleW) / 2;
        int shadow = Math.max(1, headScale / 2);
        // The shadow copy comes first, offset by half the title scale and drawn in a darkened
        // cycling colour; the white title is drawn over it.
        drawString(img, SHOW_TITLE_TEXT, titleX + shadow, headY + shadow,
                scaleColor(0xFF000000 | ManifestEgg.COLOURS[colourIndex], 0.8F), headScale);
        drawString(img, SHOW_TITLE_TEXT, titleX, headY, SHOW_TITLE, headScale);
        // Swatches split the title's width into six equal pieces centred under it, one per
        // ManifestEgg colour in index order.
        int swatchW = Math.max(1, titleW / 6);
        int swatchLeft = x + (w - swatchW * 6) / 2;
        for (int i = 0; i < 6; i++) {
            fillRect(img, swatchLeft + i * swatchW, swatchY, swatchW, swatchH,
                    0xFF000000 | ManifestEgg.COLOURS[i]);
        }
        if (captionScale > 0) {
            drawCentered(img, SHOW_CAPTION_TEXT, x, captionY, w, SHOW_CAPTION, captionScale);
        }

        // YAAA! — outlined shout between the lamps and the heads, with starbursts around it.
        if (finalBeat) {
            // The shout fits in the band between the lamps and the highest head, minus two
            // margins. Its scale is limited by the width, by that band at 7 units per scale step,
            // and by twice the title scale plus 1.
            int shoutBand = zenithHead - beamTop - margin * 2;
            int shoutScale = Math.max(1, Math.min(Math.min(
                    (w - margin * 8) / BitmapFont.measureString(SHOW_SHOUT_TEXT, 1), shoutBand / 7),
                    headScale * 2 + 1));
            int shoutW = BitmapFont.measureString(SHOW_SHOUT_TEXT, shoutScale);
            int shoutX = x + (w - shoutW) / 2;
            int shoutY = beamTop + Math.max(0, (shoutBand - BitmapFont.textHeight(shoutScale)) / 2);
            int step = Math.max(1, shoutScale / 3);
            int body = 0xFF000000 | ManifestEgg.COLOURS[colourIndex];
            // Eight copies offset by step in every direction form an outline in the cycling
            // colour. The white copy drawn last sits on top.
            for (int ox = -step; ox <= step; ox += step) {
                for (int oy = -step; oy <= step; oy += step) {
                    if (ox != 0 || oy != 0) {
                        drawString(img, SHOW_SHOUT_TEXT, shoutX + ox, shoutY + oy, body, shoutScale);
                    }
                }
            }
            drawString(img, SHOW_SHOUT_TEXT, shoutX, shoutY, SHOW_TITLE, shoutScale);
            // Sparkle arms double in length on odd frames, so the starbursts pulse.
            int sparkR = Math.max(1, shoutScale / 2) * ((frameAt & 1) == 1 ? 2 : 1);
            int sparkArm = Math.max(1, shoutScale / 3);
            for (int i = 0; i < 6; i++) {
                // Each sparkle centre is clamped so its arms stay inside the board horizontally
                // and between beamTop and the highest head vertically.
                drawSparkle(img, Math.max(x + sparkR, Math.min(x + w - sparkR - 1,
                                shoutX + SHOW_SPARKLE_X[i] * shoutW / 100)),
                        Math.max(beamTop + sparkR, Math.min(zenithHead - sparkR - 1,
                                shoutY + SHOW_SPARKLE_Y[i] * BitmapFont.textHeight(shoutScale) / 100)),
                        sparkR, sparkArm, 0xFF000000 | ManifestEgg.COLOURS[i], SHOW_TITLE);
            }
        }
    }

    /**
     * Pose cell code → colour for one girl: 'c' body, 'd' shade, 'h' hair, 'e' and 'k' a light
     * tone, 'w' a near-white; anything else is empty.
     */
    private static int showInk(char code, int body, int shade, int hair) {
        // A result of 0 means no ink, and the caller skips those cells, so 0 cannot serve as a
        // real colour here.
        return switch (code) {
            case 'c' -> body;
            case 'd' -> shade;
            case 'h' -> hair;
            case 'k', 'e' -> 0xFFF0C29A;
            case 'w' -> 0xFFF6F2FF;
            default -> 0;
        };
    }

    /**
     * Multiplies each RGB channel by factor, clamps at 255 and forces full alpha. For example, a
     * channel of 200 at 0.62 gives 124.
     */
    private static int scaleColor(int argb, float factor) {
        int r = Math.min(255, (int) ((argb >> 16 & 0xFF) * factor));
        int g = Math.min(255, (int) ((argb >> 8 & 0xFF) * factor));
        int b = Math.min(255, (int) ((argb & 0xFF) * factor));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Blends each RGB channel linearly from top (t = 0) to bottom (t = 1), truncating, with alpha
     * forced opaque. Example: 30 to 12 at t = 0.5 gives 30 + (12 - 30) * 0.5 = 21.
     */
    private static int showMix(int top, int bottom, float t) {
        int color = 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int channel = top >> shift & 0xFF;
            channel = (int) (channel + ((bottom >> shift & 0xFF) - channel) * t);
            color |= channel << shift;
        }
        return color;
    }

    /** Four-point starburst with a core in a second colour. */
    private static void drawSparkle(NativeImage img, int cx, int cy, int len, int thick, int color, int white) {
        // Horizontal and vertical arms, 2 * len + 1 long and thick wide, cross at (cx, cy). The
        // core square is drawn last so the second colour covers the crossing.
        fillRect(img, cx - len, cy - thick / 2, len * 2 + 1, thick, color);
        fillRect(img, cx - thick / 2, cy - len, thick, len * 2 + 1, color);
        fillRect(img, cx - thick / 2, cy - thick / 2, thick, thick, white);
    }


    // ═══════════════════════════════════════════════════════════════
    // TIER RENDERERS
    // ═══════════════════════════════════════════════════════════════

    /**
     * RENDER TIER 1 – MINI
     * Header + train status + order rows + mini progress
     */
    private static void renderMini(NativeImage img, DispatchBoardSnapshot snap,
                                   int x, int y, int w, int h, long gameTime) {
        // The mini tier always uses scale 1, whatever the board size.
        int sc = 1;
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;

        // An unlinked board skips the header and rows and shows only the link prompt.
        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            renderEmptyState(img, snap, x, y, w, h, sc, "DISPATCH");
            return;
        }

        int stateColor = snap.getHeaderState().getIndicatorColor() | 0xFF000000;

        // Header
        fillRect(img, x, curY, w, lineH + 2, HEADER_BG);
        fillRect(img, x, curY, 3, lineH + 2, stateColor);
        // The name's limit is the width in 6 px character columns minus 4, which leaves room for
        // the completion label on the right.
        drawString(img, truncate(snap.getStationName(), w / (6 * sc) - 4),
                x + 5, curY + 1, TEXT_BRIGHT, sc);
        // Completion label on the right side of header
        drawRight(img, snap.getCompletionLabel(), x + w - 1, curY + 1, stateColor, sc);
        curY += lineH + 3;

        // Train line
        fillRect(img, x, curY, w, 1, ROW_SEPARATOR);
        curY += 2;

        if (snap.isTrainPresent()) {
            String trainLabel = snap.getTrainName().isEmpty() ? "Train present" : truncate(snap.getTrainName(), w / (6 * sc) - 6);
            drawString(img, trainLabel, x + 1, curY, TRAIN_DOCKED_COLOR, sc);
        } else if (snap.isArrivalTracking()) {
            drawString(img, "Arriving...", x + 1, curY, TRAIN_ENROUTE_COLOR, sc);
        } else {
            drawString(img, "No train", x + 1, curY, TEXT_DIM, sc);
        }
        // The header state's name is right-aligned on the same line as the train status.
        drawRight(img, snap.getHeaderState().getDisplayName(), x + w - 1, curY, stateColor, sc);
        curY += lineH + 1;

        // Order rows
        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // Row space ends 7 px above the bottom, which keeps room for the 4 px progress bar and its
        // margin.
        int availH = y + h - curY - 4 - 3; // reserve progress bar
        List<DispatchRowEntry> rows = snap.getVisibleRows();
        // Only whole rows of lineH + 1 are drawn. For example, availH 50 with lineH 9 fits 5 rows.
        int maxRows = Math.min(rows.size(), availH / (lineH + 1));

        for (int i = 0; i < maxRows; i++) {
            int rowBg = (i % 2 == 0) ? ROW_BG_EVEN : ROW_BG_ODD;
            fillRect(img, x, curY, w, lineH + 1, rowBg);
            DispatchRowEntry row = rows.get(i);
            // Only the first row gets the '>' pointer, and only while its line view is incomplete.
            // Mini rows are not extended, so they show no reset badge and reserve less space on
            // the right.
            drawDispatchRow(img, row, x + 1, curY, w - 2, lineH, sc,
                    false, i == 0 && !rows.get(i).getLineView().isComplete());
            curY += lineH + 1;
        }

        // 'No orders' needs both an empty visible list and a total count of 0. Otherwise the
        // overflow note shows how many rows lie beyond the visible list.
        if (rows.isEmpty() && snap.getTotalRowCount() == 0) {
            drawCentered(img, "No orders", x, curY, w, TEXT_DIM, sc);
        } else if (snap.hasOverflowRows()) {
            drawRight(img, "+" + (snap.getTotalRowCount() - rows.size()) + " more", x + w - 1, curY, TEXT_DIM, sc);
        }

        drawProgressBar(img, snap, x + 1, y + h - 4 - 1, w - 2, 4);
    }

    /**
     * RENDER TIER 2 – COMPACT
     * Header bar + summary + order rows + exception strip + progress
     */
    private static void renderCompact(NativeImage img, DispatchBoardSnapshot snap,
                                      int x, int y, int w, int h, long gameTime) {
        // Scale grows one step per 160 px of the smaller side; a 362 px side gives 2.
        int sc = Math.max(1, Math.min(w, h) / 160);
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;

        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            renderEmptyState(img, snap, x, y, w, h, sc, "DISPATCH BOARD");
            return;
        }

        int headerH = lineH + 4;
        drawHeaderBar(img, snap, x, curY, w, headerH, sc);
        curY += headerH + 1;

        drawSummaryStrip(img, snap, x, curY, w, lineH, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // Reserve: exception strip + progress bar
        boolean showException = snap.getLayout().hasExceptionStrip() && snap.hasExceptions();
        // The exception strip needs both layout support and actual exceptions. Its height, plus
        // the progress bar, is reserved before any row is placed.
        int reserveExc = showException ? (lineH + 3) : 0;
        int reserveProg = 4;
        int availH = y + h - reserveExc - reserveProg - 2;
        List<DispatchRowEntry> rows = snap.getVisibleRows();

        // A row is started only if its text line ends above availH, so the list can stop short of
        // the reserved zone.
        for (int i = 0; i < rows.size() && curY + lineH < availH; i++) {
            int rowBg = (i % 2 == 0) ? ROW_BG_EVEN : ROW_BG_ODD;
            fillRect(img, x, curY, w, lineH + 1, rowBg);
            DispatchRowEntry row = rows.get(i);
            drawDispatchRow(img, row, x + 2, curY, w - 4, lineH, sc, true, i == 0 && !rows.get(i).getLineView().isComplete());
            curY += lineH + 1;
        }

        if (rows.isEmpty()) {
            drawCentered(img, "No orders yet", x, curY, w, TEXT_DIM, sc);
            curY += lineH;
        } else if (snap.hasOverflowRows()) {
            drawRight(img, "+" + (snap.getTotalRowCount() - rows.size()) + " more", x + w - 1, curY, TEXT_DIM, sc);
        }

        // The progress bar sits directly above the exception strip when that is shown, and
        // otherwise at the bottom.
        drawProgressBar(img, snap, x + 1, y + h - reserveExc - reserveProg - 1, w - 2, reserveProg);

        if (showException) {
            drawExceptionStrip(img, snap, x, y + h - lineH - 2, w, lineH + 1, sc);
        }
    }

    /**
     * RENDER TIER 3 – STANDARD
     * Header + summary + order rows + cargo/history + exception
     */
    private static void renderStandard(NativeImage img, DispatchBoardSnapshot snap,
                                       int x, int y, int w, int h, long gameTime) {
        // Scale grows one step per 192 px of the smaller side.
        int sc = Math.max(1, Math.min(w, h) / 192);
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;

        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            renderEmptyState(img, snap, x, y, w, h, sc, "DISPATCH BOARD");
            return;
        }

        // Header Zone (2 lines)
        int headerH = lineH * 2 + 6;
        drawHeaderZone(img, snap, x, curY, w, headerH, sc);
        curY += headerH + 1;

        // Summary strip
        drawSummaryStrip(img, snap, x, curY, w, lineH, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_ACCENT);
        curY += 2;

        // Compute bottom zones
        boolean showException = snap.getLayout().hasExceptionStrip() && snap.hasExceptions();
        int reserveExc = showException ? (lineH + 3) : 0;

        // Reserve bottom zones if needed
        int cargoLines = snap.getLayout().hasCargoRegion() ? Math.min(snap.getCargoSummary().size(), snap.getLayout().getCargoSummarySlots()) : 0;
        // Line counts are capped by the layout's slots. Each zone needs a title line, its entries
        // and 6 px, and the taller zone sets the shared height. Example: 3 cargo lines at lineH 9
        // need 9 * 4 + 6 = 42 px.
        int histLines = snap.getLayout().hasHistoryRegion() ? Math.min(snap.getVisibleHistory().size(), snap.getLayout().getHistoryEntryCapacity()) : 0;
        int cargoH = cargoLines > 0 ? (lineH * (cargoLines + 1) + 6) : 0;
        int histH = histLines > 0 ? (lineH * (histLines + 1) + 6) : 0;
        int bottomZonesH = Math.max(cargoH, histH);

        int ruleBottom = y + h - reserveExc - bottomZonesH - 2;
        List<DispatchRowEntry> rows = snap.getVisibleRows();

        // Each row uses lineH + 1 px plus a 1 px separator, and rows stop before the bottom zones.
        for (int i = 0; i < rows.size() && curY + lineH < ruleBottom; i++) {
            int rowBg = (i % 2 == 0) ? ROW_BG_EVEN : ROW_BG_ODD;
            fillRect(img, x, curY, w, lineH + 1, rowBg);
            DispatchRowEntry row = rows.get(i);
            drawDispatchRow(img, row, x + 2, curY, w - 4, lineH, sc, true, i == 0 && !rows.get(i).getLineView().isComplete());
            curY += lineH + 1;
            fillRect(img, x, curY, w, 1, ROW_SEPARATOR);
            curY += 1;
        }

        if (rows.isEmpty()) {
            // The empty message is drawn one line below the rule rather than directly on it.
            drawCentered(img, "No dispatch orders", x, curY + lineH, w, TEXT_DIM, sc);
        } else if (snap.hasOverflowRows()) {
            drawRight(img, "+" + (snap.getTotalRowCount() - rows.size()) + " more", x + w - 1, curY, TEXT_DIM, sc);
        }

        // Bottom zones
        if (bottomZonesH > 0) {
            int bottomY = y + h - reserveExc - bottomZonesH;
            fillRect(img, x, bottomY, w, 1, BRASS_DIM);
            bottomY += 2;

            // With both zones present they split the width with a 4 px gap; a single zone takes
            // the full width.
            if (cargoH > 0 && histH > 0) {
                // Side by side
                int halfW = (w - 4) / 2;
                drawCargoSummary(img, snap, x, bottomY, halfW, bottomZonesH - 3, sc);
                drawHistory(img, snap, x + halfW + 4, bottomY, halfW, bottomZonesH - 3, sc);
            } else if (cargoH > 0) {
                drawCargoSummary(img, snap, x, bottomY, w, bottomZonesH - 3, sc);
            } else {
                drawHistory(img, snap, x, bottomY, w, bottomZonesH - 3, sc);
            }
        }

        if (showException) {
            drawExceptionStrip(img, snap, x, y + h - lineH - 2, w, lineH + 1, sc);
        }
    }

    /**
     * RENDER TIER 4 – RICH
     * Header + train detail + order rows + three intel columns
     */
    private static void renderRich(NativeImage img, DispatchBoardSnapshot snap,
                                   int x, int y, int w, int h, long gameTime) {
        int sc = Math.max(1, Math.min(w, h) / 192);
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;

        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            renderEmptyState(img, snap, x, y, w, h, sc, "STATION DISPATCH BOARD");
            return;
        }

        // Reserve bottom
        boolean showException = snap.getLayout().hasExceptionStrip() && snap.hasExceptions();
        // Rich and full reserve one pixel more for the exception strip than compact and standard,
        // plus a fixed progress bar height.
        int reserveExc = showException ? (lineH + 4) : 0;
        int reserveProg = 5;

        // HEADER
        int headerH = lineH * 2 + 6;
        drawHeaderZone(img, snap, x, curY, w, headerH, sc);
        curY += headerH;

        fillRect(img, x, curY, w, 2, BRASS_ACCENT);
        curY += 4;

        // TRAIN DETAIL PANEL
        int trainPanelH = drawTrainDetailPanel(img, snap, x, curY, w, lineH, sc);
        // The panel returns the height it used, and that height is what advances curY past it.
        curY += trainPanelH;

        if (trainPanelH > 0) {
            fillRect(img, x, curY, w, 1, BRASS_ACCENT);
            curY += 3;
        }

        // OPERATIONS HEADER with icon
        drawPixelIcon(img, ICON_CARGO, x + 2, curY + 1, SECTION_HEADER, sc);
        int iconW = 7 * sc + 4;
        drawString(img, "ORDERS (" + snap.getTotalRowCount() + ")", x + 2 + iconW, curY, SECTION_HEADER, sc);
        drawRight(img, snap.getCompletionLabel(), x + w - 1, curY, TEXT_DIM, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // OPERATIONS LIST
        int ruleAccent = y + h - reserveExc - reserveProg - 6 - (lineH * 5);
        List<DispatchRowEntry> rows = snap.getVisibleRows();
        // Orders may use the space above a band of five lines plus 6 px kept for the intel
        // columns. At least one row is always allowed, even when that space is already gone.
        int maxRowsRich = Math.max(1, (ruleAccent - curY) / (lineH + 2));

        int shown = Math.min(rows.size(), maxRowsRich);
        if (rows.isEmpty()) {
            drawString(img, "No dispatch orders", x + 4, curY, TEXT_DIM, sc);
            curY += lineH + 2;
        } else {
            for (int i = 0; i < shown; i++) {
                int rowBg = (i % 2 == 0) ? ROW_BG_EVEN : ROW_BG_ODD;
                fillRect(img, x, curY, w, lineH + 1, rowBg);
                DispatchRowEntry row = rows.get(i);
                drawDispatchRow(img, row, x + 2, curY, w - 4, lineH, sc, true, i == 0 && !rows.get(i).getLineView().isComplete());
                curY += lineH + 1;
                fillRect(img, x, curY, w, 1, ROW_SEPARATOR);
                curY += 1;
            }
            if (snap.hasOverflowRows()) {
                // Here the overflow count is the total minus the rows actually drawn, so rows cut
                // off for lack of space are counted too.
                drawRight(img, "+" + (snap.getTotalRowCount() - shown) + " more", x + w - 1, curY, TEXT_DIM, sc);
                curY += lineH;
            }
        }

        fillRect(img, x, curY, w, 2, BRASS_ACCENT);
        curY += 4;

        // INTEL STRIP – 3 columns
        int intelH = y + h - reserveExc - reserveProg - 2 - curY;
        // Three columns of (w - 10) / 3 px start at 0, colW + 6 and 2 * colW + 10, with 1 px
        // dividers at colW + 3 and 2 * colW + 7.
        int colW = (w - 10) / 3; // 3 columns with gaps

        // Column 1: Cargo
        drawSectionWithIcon(img, "CARGO", ICON_CARGO, x, curY, colW, intelH, sc,
                (imgArg, cx, cy, cw, ch, scArg) -> drawCargoContent(imgArg, snap, cx, cy, cw, ch, scArg));

        // Divider
        fillRect(img, x + colW + 3, curY, 1, intelH, BRASS_DIM);

        // Column 2: History
        drawSectionWithIcon(img, "HISTORY", ICON_CLOCK, x + colW + 6, curY, colW, intelH, sc,
                (imgArg, cx, cy, cw, ch, scArg) -> drawHistoryContent(imgArg, snap, cx, cy, cw, ch, scArg));

        // Divider
        fillRect(img, x + colW * 2 + 7, curY, 1, intelH, BRASS_DIM);

        // Column 3: Trains or Visits
        if (snap.getLayout().hasRosterRegion() && !snap.getRosterEntries().isEmpty()) {
            // The roster fills the third column only when the layout has a roster region and there
            // are entries; otherwise visits take the column.
            drawSectionWithIcon(img, "TRAINS", ICON_TRAIN, x + colW * 2 + 10, curY, colW, intelH, sc,
                    (imgArg, cx, cy, cw, ch, scArg) -> drawTrainRosterContent(imgArg, snap, cx, cy, cw, ch, scArg));
        } else {
            drawSectionWithIcon(img, "VISITS", ICON_TRACKS, x + colW * 2 + 10, curY, colW, intelH, sc,
                    (imgArg, cx, cy, cw, ch, scArg) -> drawVisitsContent(imgArg, snap, cx, cy, cw, ch, scArg));
        }

        if (showException) {
            // The exception strip lands directly above the progress bar, inside the height
            // reserved for it.
            drawExceptionStrip(img, snap, x, y + h - reserveExc - reserveProg - 1, w, lineH + 2, sc);
        }

        drawProgressBar(img, snap, x + 1, y + h - reserveProg - 1, w - 2, reserveProg);
    }

    /**
     * RENDER TIER 5 – FULL
     * Full operation ledger + cargo panel + train panel + history timeline + visits timeline
     */
    private static void renderFull(NativeImage img, DispatchBoardSnapshot snap,
                                   int x, int y, int w, int h, long gameTime) {
        // Full uses one scale step per 256 px, so text stays smaller and more lines fit than in
        // the other tiers at the same board size.
        int sc = Math.max(1, Math.min(w, h) / 256);
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;

        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            renderEmptyState(img, snap, x, y, w, h, sc, "STATION DISPATCH BOARD");
            return;
        }

        // Reserve bottom
        boolean showException = snap.getLayout().hasExceptionStrip() && snap.hasExceptions();
        int reserveExc = showException ? (lineH + 4) : 0;
        int reserveProg = 6;

        // HEADER
        int headerH = lineH * 2 + 6;
        drawHeaderZone(img, snap, x, curY, w, headerH, sc);
        curY += headerH;

        fillRect(img, x, curY, w, 2, BRASS_ACCENT);
        curY += 4;

        // TRAIN DETAIL
        int trainPanelH = drawTrainDetailPanel(img, snap, x, curY, w, lineH, sc);
        curY += trainPanelH;

        if (trainPanelH > 0) {
            fillRect(img, x, curY, w, 2, BRASS_ACCENT);
            curY += 4;
        }

        // OPERATIONS LIST
        drawPixelIcon(img, ICON_CARGO, x + 2, curY + 1, SECTION_HEADER, sc);
        int iconW = 7 * sc + 4;
        drawString(img, "ORDERS (" + snap.getTotalRowCount() + ")", x + 2 + iconW, curY, SECTION_HEADER, sc);
        drawRight(img, snap.getCompletionLabel(), x + w - 1, curY, TEXT_DIM, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // Six lines plus 8 px are held back for the 2x2 intel grid below the order list.
        int ruleAccent = y + h - reserveExc - reserveProg - 8 - (lineH * 6);
        List<DispatchRowEntry> rows = snap.getVisibleRows();
        int maxRowsFull = Math.max(1, (ruleAccent - curY) / (lineH + 2));
        int shown = Math.min(rows.size(), maxRowsFull);

        if (rows.isEmpty()) {
            drawString(img, "No dispatch orders", x + 4, curY, TEXT_DIM, sc);
            curY += lineH + 2;
        } else {
            for (int i = 0; i < shown; i++) {
                int rowBg = (i % 2 == 0) ? ROW_BG_EVEN : ROW_BG_ODD;
                fillRect(img, x, curY, w, lineH + 1, rowBg);
                DispatchRowEntry row = rows.get(i);
                drawDispatchRow(img, row, x + 2, curY, w - 4, lineH, sc, true, i == 0 && !rows.get(i).getLineView().isComplete());
                curY += lineH + 1;
                fillRect(img, x, curY, w, 1, ROW_SEPARATOR);
                curY += 1;
            }
            if (snap.hasOverflowRows()) {
                drawRight(img, "+" + (snap.getTotalRowCount() - shown) + " more", x + w - 1, curY, TEXT_DIM, sc);
                curY += lineH;
            }
        }

        fillRect(img, x, curY, w, 2, BRASS_ACCENT);
        curY += 4;

        // BOTTOM INTEL — 2x2 grid
        int bottomStart = y + h - reserveExc - reserveProg - 2;
        int intelH = bottomStart - curY;

        // Split into 2 rows
        int halfH = (intelH - 4) / 2;
        // The grid's rows halve the intel height less 4 px, and the columns halve the width less 6
        // px, with a divider at halfW + 2. The second row takes whatever remains, so rounding
        // leftovers go there.
        int halfW = (w - 6) / 2;

        // Row 1: Cargo | Trains
        drawSectionWithIcon(img, "CARGO", ICON_CARGO, x, curY, halfW, halfH, sc,
                (imgArg, cx, cy, cw, ch, scArg) -> drawCargoContent(imgArg, snap, cx, cy, cw, ch, scArg));
        fillRect(img, x + halfW + 2, curY, 1, halfH, BRASS_DIM);
        drawSectionWithIcon(img, "TRAINS", ICON_TRAIN, x + halfW + 5, curY, halfW, halfH, sc,
                (imgArg, cx, cy, cw, ch, scArg) -> drawTrainRosterContent(imgArg, snap, cx, cy, cw, ch, scArg));

        curY += halfH + 1;
        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // Row 2: History | Visits
        int remainH = bottomStart - curY;
        drawSectionWithIcon(img, "HISTORY", ICON_CLOCK, x, curY, halfW, remainH, sc,
                (imgArg, cx, cy, cw, ch, scArg) -> drawHistoryContent(imgArg, snap, cx, cy, cw, ch, scArg));
        fillRect(img, x + halfW + 2, curY, 1, remainH, BRASS_DIM);
        drawSectionWithIcon(img, "VISITS", ICON_TRACKS, x + halfW + 5, curY, halfW, remainH, sc,
                (imgArg, cx, cy, cw, ch, scArg) -> drawVisitsContent(imgArg, snap, cx, cy, cw, ch, scArg));

        if (showException) {
            drawExceptionStrip(img, snap, x, y + h - reserveExc - reserveProg - 1, w, lineH + 2, sc);
        }

        drawProgressBar(img, snap, x + 1, y + h - reserveProg - 1, w - 2, reserveProg);
    }

    // ═══════════════════════════════════════════════════════════════
    // EMPTY STATE
    // ═══════════════════════════════════════════════════════════════

    private static void renderEmptyState(NativeImage img, DispatchBoardSnapshot snap,
                                         int x, int y, int w, int h, int sc,
                                         String title) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int centerY = y + h / 2;

        int blueprintColor = BitmapFont.argbToAbgr(0xFF2A2520);
        // Grid lines fall every 24 * sc px, starting one step in from the top-left so no line
        // doubles the area edge. Each pixel is bounds-checked against the image.
        int gridSize = 24 * sc;
        for (int gx = x + gridSize; gx < x + w; gx += gridSize) {
            for (int gy = y; gy < y + h; gy++) {
                if (gx >= 0 && gx < img.getWidth() && gy >= 0 && gy < img.getHeight()) {
                    img.setPixelRGBA(gx, gy, blueprintColor);
                }
            }
        }
        for (int gy = y + gridSize; gy < y + h; gy += gridSize) {
            for (int gx = x; gx < x + w; gx++) {
                if (gx >= 0 && gx < img.getWidth() && gy >= 0 && gy < img.getHeight()) {
                    img.setPixelRGBA(gx, gy, blueprintColor);
                }
            }
        }

        // The title sits two lines above the middle and the two prompt lines straddle it, so the
        // three read as one centred block.
        drawCentered(img, title, x, centerY - lineH * 2, w, BRASS_ACCENT, sc);
        drawCentered(img, "Link to station", x, centerY - lineH / 2, w, TEXT_DIM, sc);
        drawCentered(img, "with clipboard", x, centerY + lineH, w, TEXT_DIM, sc);
    }

    // ═══════════════════════════════════════════════════════════════
    // SHARED RENDERING HELPERS
    // ═══════════════════════════════════════════════════════════════

    private static void drawProgressBar(NativeImage img, DispatchBoardSnapshot snap,
                                        int x, int y, int w, int h) {
        fillRect(img, x, y, w, h, ROW_SEPARATOR);

        if (snap.getTotalRowCount() > 0) {
            // Progress is completed divided by total, capped at 1. For example, 3 of 8 on a 100 px
            // bar fills round(37.5) = 38 px. A total of 0 leaves just the empty track.
            float progress = Math.min(1.0f, (float) snap.getCompletedRowCount() / snap.getTotalRowCount());
            int fillWidth = Math.round(w * progress);
            if (fillWidth > 0) {
                // A full bar switches to the docked colour and gets no sheen; a partial bar keeps
                // the signal colour with a moving sheen.
                int barColor = progress >= 1.0f ? TRAIN_DOCKED_COLOR : TRAIN_SIGNAL_COLOR;
                fillRect(img, x, y, fillWidth, h, barColor);
                if (progress < 1.0f) {
                    // While orders are incomplete, a sheen runs along the filled part.
                    drawBarSheen(img, x, y, fillWidth, h, barColor, 1.4F);
                }
            }
        }
        // The top brass rule is drawn last so it stays visible over the fill.
        fillRect(img, x, y, w, 1, BRASS_DIM);
    }

    private static void drawHeaderZoneFull(NativeImage img, DispatchBoardSnapshot snap,
                                           int x, int y, int w, int h, int sc) {
        fillRect(img, x, y, w, h, HEADER_BG);

        int stateColor = snap.getHeaderState().getIndicatorColor() | 0xFF000000;
        int lineH = BitmapFont.textHeight(sc) + 2;

        // State indicator strip
        int stripW = Math.max(4, 5 * sc);
        fillRect(img, x, y, stripW, h, stateColor);

        int textX = x + stripW + 3;
        int curY = y + 2;
        int maxChars = (w - stripW - 6) / (6 * sc);

        drawString(img, truncate(snap.getStationName(), maxChars), textX, curY, TEXT_BRIGHT, sc);
        curY += lineH;

        if (snap.isTrainPresent()) {
            String trainLabel = snap.getTrainName().isEmpty() ? "Train present"
                    : truncate(snap.getTrainName(), maxChars / 2);
            drawString(img, trainLabel, textX, curY, TRAIN_DOCKED_COLOR, sc);
        } else if (snap.isArrivalTracking()) {
            drawString(img, "Arriving...", textX, curY, TRAIN_ENROUTE_COLOR, sc);
        } else {
            drawString(img, "No train", textX, curY, TEXT_DIM, sc);
        }
        curY += lineH;

        // State label
        drawString(img, snap.getHeaderState().getDisplayName(), textX, curY, stateColor, sc);

        // Completion count
        String completeLabel = snap.getCompletionLabel();
        drawRight(img, completeLabel, x + w - 1, curY, TEXT_PRIMARY, sc);
        drawRight(img, snap.getHeaderState().getDisplayName(), x + w - 1, y + 2, stateColor, sc);
        drawRight(img, snap.getCompletionLabel(), x + w - 1, y + 2 + lineH, TEXT_PRIMARY, sc);
    }

    private static int drawTrainDetailPanel(NativeImage img, DispatchBoardSnapshot snap,
                                            int x, int y, int w, int lineH, int sc) {
        // With no train and no arrival tracking, a single 'Awaiting train' line is drawn. The
        // returned height includes 2 px below its background.
        if (!snap.isTrainPresent() && !snap.isArrivalTracking()) {
            fillRect(img, x, y, w, lineH + 4, TRAIN_PANEL_BG);
            drawPixelIcon(img, ICON_TRAIN, x + 4, y + 2, TEXT_DIM, sc);
            drawString(img, "Awaiting train", x + 9 * sc + 6, y + 2, TEXT_DIM, sc);
            return lineH + 6;
        }

        List<TrainSummarySnapshot> roster = snap.getRosterEntries();
        // Detail lines come from the first roster entry. With an empty roster only the name line
        // and status badge appear.
        TrainSummarySnapshot train = roster.isEmpty() ? null : roster.get(0);

        int curY = y;
        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // panelStart marks the top of the accent bar, which is drawn only at the end, once curY
        // gives the panel's full height.
        int panelStart = curY;

        // Status icon + name line
        int stateColor = snap.isTrainPresent() ? TRAIN_DOCKED_COLOR : TRAIN_ENROUTE_COLOR;
        drawPixelIcon(img, ICON_TRAIN, x + 4, curY + 1, stateColor, sc);
        // The train icon is 9 cells wide at x + 4, so text starts 9 * sc + 6 in, leaving 2 px
        // after the icon.
        int nameStartX = x + 9 * sc + 6;
        drawString(img, snap.getTrainName().isEmpty() ? "Train" : snap.getTrainName(), nameStartX, curY, stateColor, sc);

        // Status badge on right – pulsing, these are the panel's live signals
        if (train != null && train.isWaitingForSignal()) {
            // A signal wait takes priority over docked and arriving. Each badge pulses at its own
            // rate and depth.
            drawRight(img, "SIGNAL WAIT", x + w - 1, curY, pulseColor(TRAIN_SIGNAL_COLOR, 0.6F, 0.5F), sc);
        } else if (snap.isTrainPresent()) {
            drawRight(img, "DOCKED", x + w - 1, curY, pulseColor(TRAIN_DOCKED_COLOR, 0.3F, 0.4F), sc);
        } else {
            drawRight(img, "ARRIVING", x + w - 1, curY, pulseColor(TRAIN_ENROUTE_COLOR, 0.5F, 0.5F), sc);
        }
        curY += lineH + 1;

        if (train != null) {
            // Details line
            int detailX = nameStartX;
            // drawString returns the drawn width, and that width moves detailX to the separator
            // before the next field.
            int carW = drawString(img, train.getCarriageCount() + " cars", detailX, curY, TEXT_PRIMARY, sc);

            // Separator
            detailX += carW + 4 * sc;
            fillRect(img, detailX, curY + 2, 1, lineH - 4, BRASS_DIM);
            detailX += 4 * sc;

            // Speed
            int spdW = drawString(img, String.format("%.1f m/t", train.getSpeed()), detailX, curY, TEXT_PRIMARY, sc);
            detailX += spdW + 4 * sc;

            // Destination
            if (!train.getNextDestination().isEmpty()) {
                fillRect(img, detailX, curY + 2, 1, lineH - 4, BRASS_DIM);
                detailX += 4 * sc;
                drawString(img, "> " + truncate(train.getNextDestination(), 16), detailX, curY, TRAIN_ENROUTE_COLOR, sc);
            }
            curY += lineH;

            // Current station
            if (!train.getCurrentStationName().isEmpty()) {
                drawString(img, "At: " + truncate(train.getCurrentStationName(), 24), nameStartX, curY, TEXT_DIM, sc);
                curY += lineH;
            }

            // Schedule path
            List<String> stops = train.getScheduleStops();
            if (!stops.isEmpty()) {
                StringBuilder pathStr = new StringBuilder();
                // Stops are appended until the next one would pass the width measured in 6 * sc px
                // characters, then a count of the remaining stops is added. Example: stops A, B, C
                // with room for 8 gives 'A' (1), then 'A > B' (5); ' > C' would make 9, so the
                // result is 'A > B (+1)'.
                int maxPathChars = (w - (nameStartX - x) - 4) / (6 * sc);
                for (int i = 0; i < stops.size(); i++) {
                    String part = (i == 0 ? "" : " > ") + stops.get(i);
                    if (pathStr.length() + part.length() > maxPathChars) {
                        pathStr.append(" (+").append(stops.size() - i).append(")");
                        break;
                    }
                    pathStr.append(part);
                }
                drawString(img, pathStr.toString(), nameStartX, curY, TEXT_DIM, sc);
                curY += lineH;
            }
        }

        curY += 2;

        // Status accent marker on left edge – breathes with the train's live status
        int accentColor = pulseColor(stateColor, 0.4F, 0.35F);
        // The accent bar is 3 * sc wide and pulses in the train's status colour down the full
        // panel height.
        fillRect(img, x, panelStart, 3 * sc, curY - panelStart, accentColor);

        // The height covers the top rule, every detail line and 2 px of padding, which is what the
        // tier adds to curY.
        return curY - y;
    }

    /**
     * Lets the section frame take a lambda for its body. Callers bind the snapshot inside the
     * lambda, so the frame needs no knowledge of the data.
     */
    @FunctionalInterface
    private interface SectionContentRenderer {
        /**
         * Receives the area below the section's rule, plus the same text scale.
         */
        void render(NativeImage img, int x, int y, int w, int h, int sc);
    }

    private static void drawSectionWithIcon(NativeImage img, String title, boolean[][] icon,
                                            int x, int y, int w, int h, int sc,
                                            SectionContentRenderer contentRenderer) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;

        drawPixelIcon(img, icon, x + 2, curY + 1, SECTION_HEADER, sc);
        // The title starts 5 px after the icon's first-row width in pixels.
        int iconW = icon[0].length * sc;
        drawString(img, title, x + iconW + 5, curY, SECTION_HEADER, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        // The body gets the part of h left after the title line and rule. When nothing is left the
        // body is not called at all.
        int remaining = y + h - curY;
        if (remaining > 0) {
            contentRenderer.render(img, x, curY, w, remaining, sc);
        }
    }

    private static void drawCargoContent(NativeImage img, DispatchBoardSnapshot snap,
                                         int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        List<CargoSummaryEntry> cargo = snap.getCargoSummary();

        if (cargo.isEmpty()) {
            drawString(img, "No cargo", x + 2, curY, TEXT_DIM, sc);
            return;
        }

        // A line is drawn only while it ends above y + h. Labels are cut to the width counted in 6
        // * sc px characters.
        for (int i = 0; i < cargo.size() && curY + lineH < y + h; i++) {
            CargoSummaryEntry entry = cargo.get(i);
            String label = truncate(entry.getCompactLabel(), w / (6 * sc));
            drawString(img, label, x + 2, curY, TEXT_PRIMARY, sc);
            curY += lineH;
        }
    }

    private static void drawHistoryContent(NativeImage img, DispatchBoardSnapshot snap,
                                           int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        List<DeliveryOrderHistoryEntry> history = snap.getVisibleHistory();

        if (history.isEmpty()) {
            drawString(img, "No events", x + 2, curY, TEXT_DIM, sc);
            return;
        }

        for (int i = 0; i < history.size() && curY + lineH < y + h; i++) {
            DeliveryOrderHistoryEntry entry = history.get(i);
            // The switch expression covers every history type, so adding a type requires choosing
            // a colour here before it compiles.
            int eventColor = switch (entry.getType()) {
                case COMPLETED, MANUAL_COMPLETE -> TRAIN_DOCKED_COLOR;
                case AUTO_RESET, MANUAL_RESET -> 0xFF9999FF;
                case HIDDEN -> TEXT_DIM;
                case SHOWN -> TEXT_PRIMARY;
            };

            // Event bullet
            int bulletSize = Math.max(3, 4 * sc);
            // The bullet is at least 3 px and grows with scale; the title starts just past it.
            fillRect(img, x + 2, curY + 2, bulletSize, bulletSize, eventColor);

            // Title
            String title = truncate(entry.getTitle(), (w - bulletSize - 6) / (6 * sc));
            drawString(img, title, x + bulletSize + 5, curY, TEXT_PRIMARY, sc);

            curY += lineH;
        }
    }

    private static void drawTrainRosterContent(NativeImage img, DispatchBoardSnapshot snap,
                                               int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        List<TrainSummarySnapshot> roster = snap.getRosterEntries();

        if (roster.isEmpty()) {
            drawString(img, "No trains", x + 2, curY, TEXT_DIM, sc);
            return;
        }

        // Each train takes two lines plus 1 px, so an entry starts only when both lines fit.
        for (int i = 0; i < roster.size() && curY + lineH * 2 < y + h; i++) {
            TrainSummarySnapshot train = roster.get(i);
            // Colour precedence is docked, then inbound, then waiting at a signal, else primary.
            // The text prefix names only the docked and inbound cases.
            int entryColor = train.isStoppedAtStation() ? TRAIN_DOCKED_COLOR
                    : train.isInboundToStation() ? TRAIN_ENROUTE_COLOR
                    : train.isWaitingForSignal() ? TRAIN_SIGNAL_COLOR : TEXT_PRIMARY;

            // Status icon
            drawPixelIcon(img, ICON_TRAIN, x + 2, curY + 1, entryColor, Math.max(1, sc - 1));

            // The icon is drawn one scale step smaller (never below 1), and its 9-cell width plus
            // 4 px sets where the name starts.
            int iconW = 9 * Math.max(1, sc - 1) + 4;
            int trainX = x + iconW + 2;
            String status = train.isStoppedAtStation() ? "DOCKED " : train.isInboundToStation() ? "NEXT " : "";
            String name = status + train.getTrainName();
            drawString(img, truncate(name, (w - iconW - 2) / (6 * sc)), trainX, curY, entryColor, sc);
            curY += lineH;

            // Cargo summary line
            String cargoInfo = train.getCarriageCount() + " cars | " + trainCargoBrief(train);
            drawString(img, cargoInfo, trainX, curY, TEXT_DIM, sc);
            curY += lineH + 1;
        }
    }

    private static void drawVisitsContent(NativeImage img, DispatchBoardSnapshot snap,
                                          int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        List<TrainVisitRecord> visits = snap.getVisibleVisits();

        if (visits.isEmpty()) {
            drawString(img, "No visits", x + 2, curY, TEXT_DIM, sc);
            return;
        }

        for (int i = 0; i < visits.size() && curY + lineH < y + h; i++) {
            TrainVisitRecord visit = visits.get(i);
            // Visits whose train is still present get the docked colour and a '>' marker; the rest
            // get '-' in dim text.
            int statusColor = visit.isStillPresent() ? TRAIN_DOCKED_COLOR : TEXT_DIM;

            // Status indicator
            String indicator = visit.isStillPresent() ? ">" : "-";
            drawString(img, indicator, x + 2, curY, statusColor, sc);

            // Train name
            String name = truncate(visit.getTrainName(), (w - 8 * sc) / (6 * sc));
            drawString(img, name, x + 2 + 6 * sc, curY, TEXT_PRIMARY, sc);

            curY += lineH;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // ZONE RENDERING
    // ═══════════════════════════════════════════════════════════════

    private static void drawHeaderBar(NativeImage img, DispatchBoardSnapshot snap,
                                      int x, int y, int w, int h, int sc) {
        fillRect(img, x, y, w, h, HEADER_BG);

        int stateColor = snap.getHeaderState().getIndicatorColor() | 0xFF000000;
        // Here lineH is the bare text height, used to centre one line vertically in h.
        int lineH = BitmapFont.textHeight(sc);
        int stripW = Math.max(2, 3 * sc);
        fillRect(img, x, y, stripW, h, stateColor);

        int textX = x + stripW + 2;
        int textCenterY = y + (h - lineH) / 2;
        int maxChars = (w - stripW - 4) / (6 * sc);

        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            drawString(img, "Unlinked", textX, textCenterY, TEXT_DIM, sc);
        } else {
            String completeLabel = snap.getCompletionLabel();
            int labelW = BitmapFont.measureString(completeLabel, sc);
            // The name gets the width left after the strip, the completion label and 8 px, but
            // never fewer than 6 characters.
            int nameMaxChars = (w - stripW - labelW - 8) / (6 * sc);

            drawString(img, truncate(snap.getStationName(), Math.max(6, nameMaxChars)), textX, textCenterY, TEXT_BRIGHT, sc);
            drawRight(img, completeLabel, x + w - 1, textCenterY, stateColor, sc);
        }
    }

    private static void drawHeaderZone(NativeImage img, DispatchBoardSnapshot snap,
                                       int x, int y, int w, int h, int sc) {
        fillRect(img, x, y, w, h, HEADER_BG);

        int stateColor = snap.getHeaderState().getIndicatorColor() | 0xFF000000;
        int lineH = BitmapFont.textHeight(sc) + 2;
        int stripW = Math.max(3, 4 * sc);
        fillRect(img, x, y, stripW, h, stateColor);

        int textX = x + stripW + 3;
        int curY = y + 2;
        int maxChars = (w - stripW - 6) / (6 * sc);

        if (snap.getHeaderState() == BoardHeaderState.UNLINKED) {
            drawString(img, "Dispatch Board", textX, curY, BRASS_ACCENT, sc);
            curY += lineH;
            drawString(img, "Not linked to a station", textX, curY, TEXT_DIM, sc);
            return;
        }

        drawString(img, truncate(snap.getStationName(), maxChars), textX, curY, TEXT_BRIGHT, sc);
        curY += lineH;

        if (snap.isTrainPresent()) {
            String trainLabel = snap.getTrainName().isEmpty() ? "Train present"
                    : truncate(snap.getTrainName(), maxChars / 2);
            drawString(img, trainLabel, textX, curY, TRAIN_DOCKED_COLOR, sc);
        } else if (snap.isArrivalTracking()) {
            drawString(img, "Arriving...", textX, curY, TRAIN_ENROUTE_COLOR, sc);
        } else {
            drawString(img, "No train", textX, curY, TEXT_DIM, sc);
        }

        // State label + completion count (right-aligned)
        drawRight(img, snap.getHeaderState().getDisplayName(), x + w - 1, y + 2, stateColor, sc);
        // The state name and the completion label stack on the right, lined up with the header's
        // two text lines.
        drawRight(img, snap.getCompletionLabel(), x + w - 1, y + 2 + lineH, TEXT_PRIMARY, sc);
    }

    private static void drawSummaryStrip(NativeImage img, DispatchBoardSnapshot snap,
                                         int x, int y, int w, int rowH, int sc) {
        int curX = x + 1;
        int textY = y + (rowH - BitmapFont.textHeight(sc)) / 2;
        int sep = 4 * sc;

        // Only non-zero counts are drawn, each followed by a 4 * sc gap, so later items move left
        // when earlier ones are missing. 'err' adds INVALID and NEEDS_SETUP together.
        int active = snap.countRowsInState(DispatchRowState.IN_PROGRESS);
        int waiting = snap.countRowsInState(DispatchRowState.WAITING);
        int complete = snap.countRowsInState(DispatchRowState.COMPLETE);
        int invalid = snap.countRowsInState(DispatchRowState.INVALID)
                + snap.countRowsInState(DispatchRowState.NEEDS_SETUP);

        if (active > 0) {
            curX += drawString(img, active + " active", curX, textY, TRAIN_SIGNAL_COLOR, sc) + sep;
        }
        if (waiting > 0) {
            curX += drawString(img, waiting + " wait", curX, textY, TEXT_DIM, sc) + sep;
        }
        if (complete > 0) {
            curX += drawString(img, complete + " done", curX, textY, TRAIN_DOCKED_COLOR, sc) + sep;
        }
        if (invalid > 0) {
            drawString(img, invalid + " err", curX, textY, 0xFFFF5555, sc);
        }
    }

    private static void drawDispatchRow(NativeImage img, DispatchRowEntry row,
                                        int x, int y, int w, int rowH, int sc,
                                        boolean extended, boolean active) {
        int textY = y + (rowH - BitmapFont.textHeight(sc)) / 2;

        // State indicator
        int stateColor = row.getStateColor() | 0xFF000000;
        // The row's state colour fills the indicator square and also fills the mini progress bar
        // below.
        int indicatorSize = Math.max(3, 4 * sc);
        fillRect(img, x, textY + 1, indicatorSize, indicatorSize, stateColor);

        int curX = x + indicatorSize + 2 * sc;

        // Active direction pointer
        if (active) {
            curX += drawString(img, ">", curX, textY, BRASS_ACCENT, sc) + sc;
        }
        // Only LOAD shows 'L'; every other operation shows 'U' in the unload colour.
        String opLabel = row.getOperation() == ManifestOperation.LOAD ? "L" : "U";
        int opColor = row.getOperation() == ManifestOperation.LOAD ? 0xFF88AAFF : 0xFFFFAA66;
        curX += drawString(img, opLabel, curX, textY, opColor, sc) + sc;

        // Cargo name
        int nameW = w - (curX - x) - (extended ? 50 * sc : 24 * sc);
        // Extended rows keep 50 * sc px on the right for the amount and badge, and others keep 24
        // * sc. The name always keeps at least 4 characters.
        int nameMaxChars = Math.max(4, nameW / (6 * sc));
        curX += drawString(img, truncate(row.getDisplayName(), nameMaxChars), curX, textY, TEXT_PRIMARY, sc) + sc * 3;

        // Progress fragment
        if (row.getTargetAmount() > 0) {
            String progStr = row.getDeliveredAmount() + "/" + row.getTargetAmount();
            int progW = BitmapFont.measureString(progStr, sc);
            int badgeW = 0;
            if (extended && !row.getResetBadge().isEmpty()) {
                badgeW = BitmapFont.measureString(row.getResetBadge(), sc) + 4 * sc;
            }

            // Mini progress bar
            int barX = curX;
            // The bar stretches to fill the space before the amount text and the badge, but never
            // narrower than 12 px.
            int barEndX = x + w - progW - badgeW - 4 * sc;
            int barW = Math.max(12, barEndX - barX);
            int barH = Math.max(2, 3 * sc);
            int barY = textY + (BitmapFont.textHeight(sc) - barH) / 2;

            fillRect(img, barX, barY, barW, barH, ROW_SEPARATOR);
            // The fill is the row's progress fraction of the bar width, and only in-progress rows
            // get a moving sheen.
            int fillW = Math.round(barW * row.getProgress());
            if (fillW > 0) {
                fillRect(img, barX, barY, fillW, barH, stateColor);
                if (row.getState() == DispatchRowState.IN_PROGRESS) {
                    drawBarSheen(img, barX, barY, fillW, barH, stateColor, 1.3F);
                }
            }

            drawString(img, progStr, barX + barW + 2 * sc, textY, TEXT_DIM, sc);
        }

        // Reset badge (extended only)
        if (extended) {
            String badge = row.getResetBadge();
            if (!badge.isEmpty()) {
                // The badge is right-aligned at x + w, in the space the bar left as badgeW.
                drawRight(img, badge, x + w, textY, BRASS_DIM, sc);
            }
        }
    }

    private static void drawCargoSummary(NativeImage img, DispatchBoardSnapshot snap,
                                         int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        // This is the standard tier's bottom-zone form: title, rule, then entries until the area
        // is full.
        drawString(img, "CARGO", x + 2, curY, SECTION_HEADER, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        List<CargoSummaryEntry> cargo = snap.getCargoSummary();

        for (int i = 0; i < cargo.size() && curY + lineH < y + h; i++) {
            CargoSummaryEntry entry = cargo.get(i);
            String label = truncate(entry.getCompactLabel(), w / (6 * sc));
            drawString(img, label, x + 2, curY, TEXT_PRIMARY, sc);
            curY += lineH;
        }
        // With no entries curY has not moved, so the empty message sits just under the rule.
        if (cargo.isEmpty()) {
            drawString(img, "No cargo", x + 2, curY, TEXT_DIM, sc);
        }
    }

    private static void drawHistory(NativeImage img, DispatchBoardSnapshot snap,
                                    int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        // Same layout as drawCargoSummary, but each entry gets a coloured '*' marker chosen by its
        // event type.
        drawString(img, "HISTORY", x + 2, curY, SECTION_HEADER, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        List<DeliveryOrderHistoryEntry> history = snap.getVisibleHistory();

        for (int i = 0; i < history.size() && curY + lineH < y + h; i++) {
            DeliveryOrderHistoryEntry entry = history.get(i);
            int eventColor = switch (entry.getType()) {
                case COMPLETED, MANUAL_COMPLETE -> TRAIN_DOCKED_COLOR;
                case AUTO_RESET, MANUAL_RESET -> 0xFF9999FF;
                case HIDDEN -> TEXT_DIM;
                case SHOWN -> TEXT_PRIMARY;
            };
            // The title gives up 4 character columns to the marker and its gap.
            String title = truncate(entry.getTitle(), w / (6 * sc) - 4);
            drawString(img, "*", x + 2, curY, eventColor, sc);
            drawString(img, title, x + 2 + 6 * sc, curY, TEXT_PRIMARY, sc);
            curY += lineH;
        }
        if (history.isEmpty()) {
            drawString(img, "No events", x + 2, curY, TEXT_DIM, sc);
        }
    }

    private static void drawTrainRoster(NativeImage img, DispatchBoardSnapshot snap,
                                        int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        drawString(img, "TRAINS", x + 2, curY, SECTION_HEADER, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        List<TrainSummarySnapshot> roster = snap.getRosterEntries();
        for (int i = 0; i < roster.size() && curY + lineH * 2 < y + h; i++) {
            TrainSummarySnapshot train = roster.get(i);
            int color = train.isStoppedAtStation() ? TRAIN_DOCKED_COLOR
                    : train.isInboundToStation() ? TRAIN_ENROUTE_COLOR
                    : train.isWaitingForSignal() ? TRAIN_SIGNAL_COLOR
                    : TEXT_PRIMARY;
            String status = train.isStoppedAtStation() ? "DOCKED " : train.isInboundToStation() ? "NEXT " : "";
            String name = status + train.getTrainName();
            String truncName = truncate(name, w / (6 * sc) - 2);
            drawString(img, truncName, x + 2, curY, color, sc);
            curY += lineH;
            String cargo = trainCargoBrief(train);
            drawString(img, train.getCarriageCount() + " cars | " + cargo, x + 8, curY, TEXT_DIM, sc);
            curY += lineH;
        }
        if (roster.isEmpty()) {
            drawString(img, "No trains", x + 2, curY, TEXT_DIM, sc);
        }
    }

    private static String trainCargoBrief(TrainSummarySnapshot train) {
        Map.Entry<FreightManifestResourceKey, Integer> highest = null;
        for (Map.Entry<FreightManifestResourceKey, Integer> entry : train.getCargoSnapshot().getAmounts().entrySet()) {
            // Keeps the first entry with the strictly highest amount, so ties resolve by the map's
            // iteration order.
            if (highest == null || entry.getValue() > highest.getValue()) {
                highest = entry;
            }
        }
        if (highest == null) {
            return "empty";
        }
        String label = new CargoSummaryEntry(highest.getKey(), highest.getValue()).getCompactLabel();
        int types = train.getCargoSnapshot().getAmounts().size();
        // Three cargo types give 'label +2' and one type gives the bare label; an empty map
        // returns 'empty' earlier.
        return types > 1 ? label + " +" + (types - 1) : label;
    }

    private static void drawVisitTimeline(NativeImage img, List<TrainVisitRecord> visits,
                                          int x, int y, int w, int h, int sc) {
        int lineH = BitmapFont.textHeight(sc) + 2;
        int curY = y;
        drawString(img, "VISITS", x + 2, curY, SECTION_HEADER, sc);
        curY += lineH + 1;

        fillRect(img, x, curY, w, 1, BRASS_DIM);
        curY += 2;

        for (int i = 0; i < visits.size() && curY + lineH < y + h; i++) {
            TrainVisitRecord visit = visits.get(i);
            int color = visit.isStillPresent() ? TRAIN_DOCKED_COLOR : TEXT_DIM;
            String indicator = visit.isStillPresent() ? ">" : "-";
            String name = truncate(visit.getTrainName(), w / (6 * sc) - 6);
            drawString(img, indicator, x + 2, curY, color, sc);
            drawString(img, name, x + 2 + 6 * sc, curY, TEXT_PRIMARY, sc);
            curY += lineH;
        }
        if (visits.isEmpty()) {
            drawString(img, "No visits", x + 2, curY, TEXT_DIM, sc);
        }
    }

    private static void drawExceptionStrip(NativeImage img, DispatchBoardSnapshot snap,
                                           int x, int y, int w, int h, int sc) {
        int excBg = 0xFF3A1010;
        fillRect(img, x, y, w, h, excBg);
        fillRect(img, x, y, w, 1, 0xFFFF5555);

        int textY = y + (h - BitmapFont.textHeight(sc)) / 2;
        int invalidCount = snap.countRowsInState(DispatchRowState.INVALID);
        int setupCount = snap.countRowsInState(DispatchRowState.NEEDS_SETUP);

        // Builds text such as '2 invalid | 1 need setup'. If neither count is positive, the
        // generic text is used, since the strip only appears when the snapshot reports exceptions.
        String excText = "";
        if (invalidCount > 0) {
            excText += invalidCount + " invalid";
        }
        if (setupCount > 0) {
            excText += (excText.isEmpty() ? "" : " | ") + setupCount + " need setup";
        }
        if (excText.isEmpty()) {
            excText = "Exceptions present";
        }

        drawCentered(img, "! " + excText, x, textY, w, 0xFFFF8888, sc);
    }

    // ═══════════════════════════════════════════════════════════════
    // UTILITY
    // ═══════════════════════════════════════════════════════════════

    private static String truncate(String text, int maxChars) {
        if (text == null || text.isEmpty()) return "";
        if (text.length() <= maxChars) return text;
        // Keeps maxChars - 2 characters and adds '..', so the result is exactly maxChars long. For
        // example, 'Central Station' at 8 becomes 'Centra..'.
        return text.substring(0, maxChars - 2) + "..";
    }

    // ═══════════════════════════════════════════════════════════════
    // CLEANUP
    // ═══════════════════════════════════════════════════════════════

    private static void cleanupStaleTextures(long gameTime) {
        // Entries are removed through the iterator, so the map can shrink during the scan.
        var iterator = TEXTURES.entrySet().iterator();
        while (iterator.hasNext()) {
            var mapEntry = iterator.next();
            TextureEntry entry = mapEntry.getValue();
            // Idle means more than MAX_IDLE_TICKS since the last request. An entry last used at
            // tick 1000 is removed by a sweep at tick 1201 or later.
            if (gameTime - entry.lastAccessTick > MAX_IDLE_TICKS) {
                disposeEntry(mapEntry.getValue());
                iterator.remove();
            }
        }
    }

    private static void disposeEntry(TextureEntry entry) {
        try {
            // Releasing its location from the texture manager and closing the DynamicTexture frees
            // it. A RuntimeException is logged instead of rethrown, so one bad entry cannot stop
            // disposeAll or the sweep.
            if (entry.textureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(entry.textureLocation);
            }
            if (entry.dynamicTexture != null) {
                entry.dynamicTexture.close();
            }
        } catch (RuntimeException e) {
            CreateStats.LOGGER.warn("Failed to dispose Dispatch Board texture", e);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // TIME
    // ═══════════════════════════════════════════════════════════════

    private static long getGameTime() {
        // Uses the client level's tick counter. With no level loaded it falls back to wall-clock
        // milliseconds / 50, about 20 units per second, so timing keeps moving.
        if (Minecraft.getInstance().level != null) {
            return Minecraft.getInstance().level.getGameTime();
        }
        return System.currentTimeMillis() / 50;
    }

    // ═══════════════════════════════════════════════════════════════
    // TEXTURE ENTRY
    // ═══════════════════════════════════════════════════════════════

    private static class TextureEntry {
        /**
         * CPU-side pixel buffer given to the DynamicTexture at creation; every repaint draws into
         * it before uploading.
         */
        private NativeImage image;
        private DynamicTexture dynamicTexture;
        private ResourceLocation textureLocation;
        /**
         * Size the texture was created at, compared with the multiblock's size on every request to
         * decide whether to rebuild.
         */
        private int texWidth;
        private int texHeight;
        /**
         * Tick of the last repaint. It starts at 0, and lastAccessTick is set at creation for the
         * idle sweep.
         */
        private long lastUpdateTick;
        private long lastAccessTick;
        /**
         * Forces a repaint on the next request whatever the interval; repainting clears it.
         */
        private boolean needsRedraw;
    }
}
