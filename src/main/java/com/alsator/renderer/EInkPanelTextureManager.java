/*
 * Keeps one square dynamic texture per E-Ink panel position and repaints it from that panel's
 * selected reading. Each call to getOrUpdateTexture creates the entry on first use and folds the
 * current reading in with observe. It repaints through draw only when shouldRedraw allows, and
 * every CLEANUP_INTERVAL calls it frees textures whose panels have stopped asking. observe stamps
 * changedAtTick, and phaseOf reads it back, so one value change drives both the flash phases and
 * the ghost frame that follows them. The per-entry history buffer feeds the sparkline, and all
 * state lives in a static map keyed by block position.
 */
package com.alsator.renderer;

import com.alsator.blockentity.EInkPanelBE;
import com.alsator.data.MetricType;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Per-block dynamic textures for the E-Ink Panel, cached client-side.
 *
 * <p>Redraw policy: when the selected reading's formatted value changes, the
 * panel runs through the {@link #FLASH_PHASES} refresh flash, then shows the
 * old value as a ghost behind the new one for {@link #GHOST_TICKS} more ticks;
 * otherwise it redraws every {@link #IDLE_REDRAW_TICKS} ticks so the sparkline
 * keeps up with new history.
 */
@OnlyIn(Dist.CLIENT)
public final class EInkPanelTextureManager {

    /**
     * Side length in pixels of every panel texture. Most layout below is fixed pixel positions
     * inside this square.
     */
    private static final int SIZE = 128;
    /**
     * Inset from every edge, so the content row is SIZE - 2 * MARGIN = 110 pixels wide.
     */
    private static final int MARGIN = 9;

    // ── Palette (packed ARGB) ─────────────────────────────────────────────────
    private static final int PAPER = 0xFFE9E7E1;
    private static final int GHOST = 0xFFC0BEB8;
    private static final int MUTED = 0xFF76746F;
    private static final int INK = 0xFF1C1C1E;

    /** Flash sequence: {duration_ticks, background_argb} per phase. */
    private static final int[][] FLASH_PHASES = {
        {3, INK}, {2, PAPER}, {2, INK}, {2, PAPER}
    };
    /**
     * Sum of all phase durations, 3 + 2 + 2 + 2 = 9 ticks, filled in by the static block below.
     */
    private static final int FLASH_TICKS;
    /**
     * Ticks after the flash during which the old value stays visible, so the ghost covers ages 9
     * to 32.
     */
    private static final int GHOST_TICKS = 24;
    /**
     * Number of samples the sparkline keeps; older samples are shifted out.
     */
    private static final int HISTORY = 48;
    private static final int IDLE_REDRAW_TICKS = 10;

    /**
     * Entries whose panel has not requested a texture for more than this many game ticks are freed
     * at the next cleanup.
     */
    private static final int MAX_IDLE_TICKS = 400;   // 20 s
    /**
     * Counted per call across all panels, not per tick, so cleanup runs more often when many
     * panels render.
     */
    private static final int CLEANUP_INTERVAL = 200; // texture requests between cleanups

    static {
        int total = 0;
        for (int[] phase : FLASH_PHASES) total += phase[0];
        FLASH_TICKS = total;
    }

    /**
     * One entry per panel position; a new panel at the same position reuses it unless disposeFor
     * is called.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    /**
     * Shared across all panels; reset to zero after each cleanup pass.
     */
    private static int cleanupCounter;

    private EInkPanelTextureManager() {}

    /**
     * Mutable per-panel cache: the image and its registered texture, plus the state that decides
     * what the next frame shows.
     */
    private static final class Entry {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation location;
        /**
         * Game tick of the last getOrUpdateTexture call for this position; cleanupStale compares
         * it with MAX_IDLE_TICKS.
         */
        long lastAccessTick;

        // Draw-cycle state.
        long lastDrawTick = Long.MIN_VALUE;
        /**
         * Starts at a value phaseOf never returns, so any real phase counts as a change.
         */
        int lastDrawnPhase = Integer.MIN_VALUE;

        // View state — drives flash detection and history resets.
        String metricId = "";
        String valueText = "";
        String ghostText = "";
        int ghostScale = 1;
        /**
         * Stays at Long.MIN_VALUE until the first value change, and phaseOf reports idle while it
         * does.
         */
        long changedAtTick = Long.MIN_VALUE;
        final float[] history = new float[HISTORY];
        /**
         * Number of valid samples at the front of history, from 0 to HISTORY.
         */
        int historyCount;
    }

    /**
     * Main entry — return the (lazily created) dynamic texture with the
     * panel's current frame drawn into it, or null only if the texture
     * couldn't be created.
     */
    public static ResourceLocation getOrUpdateTexture(EInkPanelBE be) {
        // Texture entries are keyed by position alone, so the block entity instance itself is not
        // retained.
        BlockPos key = be.getBlockPos();
        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            // On failure nothing is cached, so the next call tries to create the texture again.
            entry = create(key);
            if (entry == null) return null;
            ENTRIES.put(key, entry);
        }
        long now = gameTime();
        // Updated on every call, even when no redraw follows, so a visible panel is never treated
        // as stale.
        entry.lastAccessTick = now;

        // Must run before shouldRedraw, so that a value change seen this call already moves
        // phaseOf into flash phase 0 and forces a redraw.
        observe(entry, be, now);
        if (shouldRedraw(entry, now)) {
            draw(entry, be, now);
            entry.lastDrawTick = now;
            // Stores the phase the frame was drawn for, so the next phase boundary triggers
            // exactly one more redraw.
            entry.lastDrawnPhase = phaseOf(entry, now);
        }

        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(now);
        }
        return entry.location;
    }

    /** Fold the panel's selected reading into the entry: the history is reset
     *  when the selected metric id changes, and a value change records the old
     *  value as the ghost, starts the flash and appends the new value to the
     *  history. */
    private static void observe(Entry entry, EInkPanelBE be, long now) {
        // A null reading is treated as an empty id and an empty value text.
        EInkPanelBE.Reading current = be.selectedReading();
        String id = current == null ? "" : current.id();
        String value = current == null ? "" : formatValue(current);

        // A metric switch clears the samples so the sparkline never mixes two metrics. It does not
        // by itself start a flash unless the formatted text differs.
        if (!id.equals(entry.metricId)) {
            entry.historyCount = 0;
            entry.metricId = id;
        }
        // Compares formatted text, not the raw float, so a change too small to alter the text
        // neither flashes nor adds a sample.
        if (value.equals(entry.valueText)) return;

        // The very first reading also counts as a change from "", so it flashes but has an empty
        // ghost, which draw skips.
        entry.ghostText = entry.valueText;
        // The ghost keeps the scale the old value was drawn at, so it lines up with what was on
        // screen.
        entry.ghostScale = valueScale(entry.valueText);
        entry.valueText = value;
        entry.changedAtTick = now;
        // When the reading disappears the flash still runs, but no sample is pushed.
        if (current != null) push(entry, current.value());
    }

    /**
     * Keeps the newest HISTORY samples, oldest first. Once full, every push shifts the array left
     * by one and writes at the end.
     */
    private static void push(Entry entry, float value) {
        if (entry.historyCount < HISTORY) {
            entry.history[entry.historyCount++] = value;
        } else {
            System.arraycopy(entry.history, 1, entry.history, 0, HISTORY - 1);
            entry.history[HISTORY - 1] = value;
        }
    }

    /** Redraw on the first frame, on every phase change, and otherwise at
     *  most every {@link #IDLE_REDRAW_TICKS} ticks. */
    private static boolean shouldRedraw(Entry entry, long now) {
        // Checked first so that now - lastDrawTick is never computed against Long.MIN_VALUE, which
        // would overflow.
        if (entry.lastDrawTick == Long.MIN_VALUE) return true;
        // Also catches the move from the ghost tail (-2) to idle (-1), which redraws once to
        // remove the ghost.
        if (phaseOf(entry, now) != entry.lastDrawnPhase) return true;
        return now - entry.lastDrawTick >= IDLE_REDRAW_TICKS;
    }

    /** {@code -1} idle, {@code -2} ghost-fade tail, {@code >=0} flash phase. */
    private static int phaseOf(Entry entry, long now) {
        // Age traced with the 9-tick flash: 0–2 gives phase 0, 3–4 phase 1, 5–6 phase 2, 7–8 phase
        // 3, 9–32 the ghost tail (-2), 33 and above idle (-1).
        if (entry.changedAtTick == Long.MIN_VALUE) return -1;
        long age = now - entry.changedAtTick;
        // A negative age, when the game time is below the recorded change, also falls into the
        // ghost tail because it is under 33.
        if (age < 0 || age >= FLASH_TICKS) return age < FLASH_TICKS + GHOST_TICKS ? -2 : -1;
        // Walks the cumulative phase ends 3, 5, 7, 9 and returns the first phase whose end lies
        // past age.
        long t = 0;
        for (int i = 0; i < FLASH_PHASES.length; i++) {
            t += FLASH_PHASES[i][0];
            if (age < t) return i;
        }
        return -1;
    }

    // ── Drawing ───────────────────────────────────────────────────────────────

    private static void draw(Entry entry, EInkPanelBE be, long now) {
        NativeImage image = entry.image;
        int phase = phaseOf(entry, now);
        if (phase >= 0) {
            // During a flash phase the whole texture is one solid colour and no content is drawn.
            fill(image, 0, 0, SIZE, SIZE, FLASH_PHASES[phase][1]);
            entry.texture.upload();
            return;
        }

        // Every content frame starts from a fresh paper fill, so nothing from the previous frame
        // survives.
        fill(image, 0, 0, SIZE, SIZE, PAPER);
        paperTooth(image);
        EInkPanelBE.Reading current = be.selectedReading();
        if (current == null) {
            drawIdle(image, be);
            entry.texture.upload();
            return;
        }

        // Identity row.
        String source = be.getSourceType().isEmpty() ? "NO SOURCE" : be.getSourceType().toUpperCase(Locale.ROOT);
        // Clipped to 17 characters so the source name leaves room for the right-aligned pager.
        BitmapFont.drawString(image, clip(source, 17), MARGIN, MARGIN, MUTED, 1);
        if (be.readingCount() > 1) {
            // 1-based page counter.
            String pager = (be.selectedIndex() + 1) + "/" + be.readingCount();
            BitmapFont.drawRight(image, pager, SIZE - MARGIN, MARGIN, MUTED, 1);
        }
        hline(image, MARGIN, 21, SIZE - MARGIN, GHOST);

        // Label.
        boolean stale = be.isStale();
        // A stale panel shortens the label to 14 characters to leave room for the right-aligned
        // HOLD marker.
        int labelMax = stale ? 14 : 20;
        BitmapFont.drawString(image, clip(current.label(), labelMax), MARGIN, 28, INK, 1);
        if (stale) BitmapFont.drawRight(image, "HOLD", SIZE - MARGIN, 28, MUTED, 1);

        // Value, scaled so it fits the row. While the ghost is shown, the old
        // value is drawn GHOST-coloured at the same origin and the new value
        // redrawn on top of it.
        int valueScale = valueScale(entry.valueText);
        BitmapFont.drawString(image, entry.valueText, MARGIN, 43, INK, valueScale);
        String unit = unitOf(current.type());
        if (!unit.isEmpty()) {
            int x = MARGIN + BitmapFont.measureString(entry.valueText, valueScale) + 4;
            // Moves the unit down by the difference in text heights, so its baseline lines up with
            // the bottom of the larger value text.
            int y = 43 + BitmapFont.textHeight(valueScale) - BitmapFont.textHeight(1);
            BitmapFont.drawString(image, unit, x, y, MUTED, 1);
        }
        long age = now - entry.changedAtTick;
        // Uses the same 9 to 32 tick window as phaseOf's ghost tail.
        if (!entry.ghostText.isEmpty() && age >= FLASH_TICKS && age < FLASH_TICKS + GHOST_TICKS) {
            BitmapFont.drawString(image, entry.ghostText, MARGIN, 43, GHOST, entry.ghostScale);
            BitmapFont.drawString(image, entry.valueText, MARGIN, 43, INK, valueScale);
        }

        // Sparkline; a flat history renders as a mid line, below two samples
        // just a quiet hint.
        hline(image, MARGIN, 89, SIZE - MARGIN, GHOST);
        // Sparkline box: x 9, y 93, 110 pixels wide, 24 high, so rows 93 to 116.
        drawHistory(image, entry, MARGIN, 93, SIZE - MARGIN * 2, 24);
        entry.texture.upload();
    }

    /**
     * Shown only when the panel has no selected reading; layout matches the identity row of the
     * content frame.
     */
    private static void drawIdle(NativeImage image, EInkPanelBE be) {
        BitmapFont.drawString(image, "E-INK PANEL", MARGIN, MARGIN, MUTED, 1);
        hline(image, MARGIN, 21, SIZE - MARGIN, GHOST);
        BitmapFont.drawString(image, "NO DATA", MARGIN, 39, INK, 2);
        BitmapFont.drawString(image, "Link a Display Link", MARGIN, 61, MUTED, 1);
        BitmapFont.drawString(image, "to this panel.", MARGIN, 71, MUTED, 1);
    }

    private static void drawHistory(NativeImage image, Entry entry, int x, int y, int w, int h) {
        // Below two samples there is nothing to plot, so only the hint is drawn at y + h - 8.
        if (entry.historyCount < 2) {
            BitmapFont.drawString(image, "COLLECTING", x, y + h - 8, GHOST, 1);
            return;
        }

        float lo = Float.MAX_VALUE;
        float hi = -Float.MAX_VALUE;
        for (int i = 0; i < entry.historyCount; i++) {
            lo = Math.min(lo, entry.history[i]);
            hi = Math.max(hi, entry.history[i]);
        }
        float span = hi - lo;
        // A span this small counts as flat, which also avoids dividing by a zero span.
        boolean flat = span <= 0.0001f;
        int count = entry.historyCount;

        for (int col = 0; col < w; col++) {
            // Stretches the samples over the columns: col 0 reads sample 0 and col 109 reads count
            // - 1. With 48 samples, col 54 reads 54 * 47 / 109 = 23.
            int index = count == 1 ? 0 : col * (count - 1) / (w - 1);
            float v = flat ? 0.5f : (entry.history[index] - lo) / span;
            // v = 0 maps to the bottom row y + h - 1 = 116, v = 1 to 94, and a flat line at 0.5 to
            // 105.
            int top = y + h - 1 - Math.round(v * (h - 2));
            // Fills GHOST from just below the INK point to the box bottom, giving an area chart
            // under a dark line.
            for (int py = top + 1; py < y + h; py++) set(image, x + col, py, GHOST);
            set(image, x + col, top, INK);
        }
    }

    // ── Formatting / metrics ──────────────────────────────────────────────────

    private static String formatValue(EInkPanelBE.Reading r) {
        // A null type is formatted as GENERIC.
        MetricType type = r.type() == null ? MetricType.GENERIC : r.type();
        float v = r.value();
        // Any non-zero value reads ON, including negatives.
        if (type == MetricType.BOOLEAN_FLAG) return v != 0f ? "ON" : "OFF";
        float a = Math.abs(v);
        // Thresholds use the magnitude but keep the sign, so -2500000 becomes "-2.5M" and 12345
        // becomes "12.3k".
        if (a >= 1_000_000f) return trim(v / 1_000_000f) + "M";
        if (a >= 10_000f) return trim(v / 1_000f) + "k";
        // Only values under 100 keep a decimal, so 3.14 gives "3.1". Whole numbers and values of
        // 100 or more are rounded, so 150.6 gives "151".
        if (!(a >= 100f) && v != Math.rint(v)) return trim(v);
        return String.valueOf(Math.round(v));
    }

    private static String trim(float v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the client's language.
        String s = String.format(Locale.ROOT, "%.1f", v);
        // Drops a trailing ".0", so 10000 is shown as "10k" rather than "10.0k".
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static String unitOf(MetricType type) {
        return type == null || type == MetricType.BOOLEAN_FLAG ? "" : type.getUnit() == null ? "" : type.getUnit();
    }

    /**
     * Tries scales 5 down to 2 and returns the first at which the text fits the 110-pixel content
     * row.
     */
    private static int valueScale(String value) {
        // Largest scale from 5 down to 2 that fits the row, else 1.
        for (int scale = 5; scale > 1; scale--) {
            if (BitmapFont.measureString(value, scale) <= SIZE - MARGIN * 2) return scale;
        }
        return 1;
    }

    /**
     * Truncates to at most max characters; a null value becomes an empty string.
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, max);
    }

    // ── Pixel helpers ─────────────────────────────────────────────────────────

    private static void set(NativeImage image, int x, int y, int argb) {
        // Out-of-bounds writes are skipped, so callers may draw partly outside the image.
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return;
        // The palette is packed ARGB and is converted with BitmapFont.argbToAbgr before being
        // written.
        image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(argb));
    }

    private static void fill(NativeImage image, int x0, int y0, int w, int h, int argb) {
        // The colour is converted once for the whole rectangle instead of once per pixel.
        int color = BitmapFont.argbToAbgr(argb);
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) {
                if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight())
                    image.setPixelRGBA(x, y, color);
            }
    }

    private static void hline(NativeImage image, int x0, int y, int x1, int argb) {
        for (int x = x0; x < x1; x++) set(image, x, y, argb);
    }

    /** A sparse, diagonally offset pattern of faint dots as paper texture. */
    private static void paperTooth(NativeImage image) {
        // A dot colour slightly darker than PAPER.
        int d = 0xFFE3E1DB;
        // Dots fall on every third row starting at row 1 and every third column. The starting
        // column shifts by one every row step (0, 1, 2, 0, …), giving a diagonal that repeats
        // every nine rows.
        for (int y = 1; y < SIZE; y += 3)
            for (int x = (y / 3) % 3; x < SIZE; x += 3) set(image, x, y, d);
    }

    // ── Resource management ───────────────────────────────────────────────────

    private static Entry create(BlockPos pos) {
        try {
            NativeImage image = new NativeImage(SIZE, SIZE, false);
            DynamicTexture texture = new DynamicTexture(image);
            Entry entry = new Entry();
            entry.image = image;
            entry.texture = texture;
            // The registered name includes the block position, so each panel gets a distinct
            // texture location.
            String path = "create_stats/eink_panel_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
            entry.location = Minecraft.getInstance().getTextureManager().register(path, texture);
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes through the iterator, so entries can be dropped while the map is being walked.
     */
    private static void cleanupStale(long now) {
        Iterator<Map.Entry<BlockPos, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            if (now - entry.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(entry);
                it.remove();
            }
        }
    }

    private static void dispose(Entry entry) {
        try {
            // Releases the texture's registration and closes the texture. Exceptions are swallowed
            // so that callers still remove the entry from the map.
            Minecraft.getInstance().getTextureManager().release(entry.location);
            entry.texture.close();
        } catch (Exception ignored) {
        }
    }

    /** Dispose every cached dynamic texture. */
    public static void disposeAll() {
        for (Entry entry : ENTRIES.values()) dispose(entry);
        ENTRIES.clear();
    }

    /** Dispose a single panel's cached texture, so a later panel at the same
     *  position gets a fresh one. */
    public static void disposeFor(BlockPos pos) {
        Entry removed = ENTRIES.remove(pos);
        if (removed != null) dispose(removed);
    }

    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 when no level is loaded, so all timing falls back to tick 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }
}
