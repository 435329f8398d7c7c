/*
 * Keeps one small dynamic texture per power-limiter block position and redraws it only when a
 * rolling signature of that block's readings changes. getOrUpdateTexture is the single entry
 * point: it looks up or creates the cached entry, records a rate sample once per ten-tick epoch
 * into a ring buffer, redraws and uploads if needed, and every so many calls sweeps entries not
 * touched recently. The drawing helpers write into the NativeImage in a fixed order, with the
 * border and sheen last. All entries live in one static map, and disposeAll releases every texture
 * and empties it.
 */
package com.alsator.renderer;

import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.power.LimiterLadder;
import com.alsator.power.LimiterMode;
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

/** Produces a small live meter plus a recent rate trace. */
@OnlyIn(Dist.CLIENT)
public final class PowerLimiterTextureManager {

    /**
     * The trace records one sample per 10 game ticks, so 132 samples cover 1320 ticks. An entry
     * untouched for more than 400 ticks is released on the next sweep, which runs every 200 calls.
     */
    private static final int WIDTH = 144, HEIGHT = 96, TRACE_INTERVAL_TICKS = 10;
    private static final int TRACE_SAMPLES = 132, MAX_IDLE_TICKS = 400;
    private static final int CLEANUP_INTERVAL = 200;
    /**
     * Colour constants are written as 0xAARRGGBB and always go through BitmapFont.argbToAbgr
     * inside fill before reaching setPixelRGBA.
     */
    private static final int BACK = 0xFF06110C, GLOW = 0xFF0C1E15, GRID = 0xFF122E20;
    private static final int RULE = 0xFF27604A, TEXT = 0xFFB8F5B5, BRIGHT = 0xFFE4FFDC;
    private static final int MUTED = 0xFF5F8F73, AMBER = 0xFFFFD56A, BAD = 0xFFFF5D49;

    /**
     * Per-block state. trace is a ring buffer in which traceHead is the next slot to write and
     * traceFilled counts valid samples up to 132. Both MIN_VALUE sentinels make the first call
     * record a sample and redraw.
     */
    private static final class Entry {
        NativeImage image; DynamicTexture texture; ResourceLocation location;
        long lastAccessTick; int signature = Integer.MIN_VALUE;
        final int[] trace = new int[TRACE_SAMPLES]; int traceHead, traceFilled; long lastTraceEpoch = Long.MIN_VALUE;
    }

    /**
     * Keyed by block position; the registered texture name is built from the same coordinates, so
     * each position owns exactly one texture.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    private static int cleanupCounter;

    private PowerLimiterTextureManager() {}

    /**
     * Returns the texture location to bind, or null when the texture could not be created.
     */
    public static ResourceLocation getOrUpdateTexture(PowerLimiterBE be) {
        Entry entry = ENTRIES.get(be.getBlockPos());
        if (entry == null) {
            entry = create(be.getBlockPos());
            // A failed create caches nothing, so the next call tries again.
            if (entry == null) return null;
            ENTRIES.put(be.getBlockPos(), entry);
        }

        entry.lastAccessTick = gameTime();
        // For example, ticks 1230 to 1239 all fall in epoch 123, so only the first call within
        // that window samples the rate.
        long epoch = entry.lastAccessTick / TRACE_INTERVAL_TICKS;
        if (epoch != entry.lastTraceEpoch) {
            entry.lastTraceEpoch = epoch;
            entry.trace[entry.traceHead] = be.getRateFePerTick();
            entry.traceHead = (entry.traceHead + 1) % TRACE_SAMPLES;
            // Once traceFilled reaches 132, the head wraps and overwrites the oldest sample.
            if (entry.traceFilled < TRACE_SAMPLES) entry.traceFilled++;
        }

        // The epoch is mixed into the signature, so the texture is redrawn at least once per epoch
        // and the trace keeps scrolling even when every reading stays the same.
        int signature = signature(be, epoch);
        if (signature != entry.signature) {
            entry.signature = signature;
            draw(entry.image, be, entry);
            entry.texture.upload();
        }

        // The counter is shared by all blocks and counts calls rather than ticks. The sweep
        // measures idleness against the current entry's game time.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(entry.lastAccessTick);
        }
        return entry.location;
    }

    /**
     * Combines every displayed value with the usual multiply-by-31 hash. Int overflow simply
     * wraps, which is harmless because the result is only compared for equality with the previous
     * one.
     */
    private static int signature(PowerLimiterBE be, long epoch) {
        int result = be.getRateFePerTick();
        result = 31 * result + be.effectiveLimitFePerTick();
        result = 31 * result + be.limitFePerTick();
        result = 31 * result + be.mode().ordinal();
        result = 31 * result + be.redstoneStrength();
        result = 31 * result + be.status().ordinal();
        result = 31 * result + Long.hashCode(be.getTotalFe());
        return 31 * result + Long.hashCode(epoch);
    }

    /**
     * Paints the background grid and header first. For the three fault statuses it shows a fault
     * panel and returns early; otherwise it draws the readings, load bar and trace. The border and
     * sheen are applied last in both paths so they lie over everything else.
     */
    private static void draw(NativeImage image, PowerLimiterBE be, Entry entry) {
        fill(image, 0, 0, WIDTH, HEIGHT, BACK);
        for (int y = 16; y < HEIGHT; y += 9) hline(image, 3, y, 141, GRID);
        for (int x = 8; x < WIDTH; x += 12) vline(image, x, 16, HEIGHT - 3, GRID);
        fill(image, 18, 20, 108, 22, GLOW);
        fill(image, 0, 0, WIDTH, 12, GLOW);
        hline(image, 0, 12, WIDTH, RULE);
        BitmapFont.drawString(image, "POWER LIMITER", 4, 3, MUTED, 1);

        PowerLimiterBE.Status status = be.status();
        // These statuses replace the whole body; LOOPED shows "LOOP" in the header and the other
        // two show "NC".
        if (status == PowerLimiterBE.Status.LOOPED || status == PowerLimiterBE.Status.NO_SUPPLY
                || status == PowerLimiterBE.Status.NO_LOAD) {
            BitmapFont.drawRight(image, status == PowerLimiterBE.Status.LOOPED ? "LOOP" : "NC",
                    140, 3, BAD, 1);
            drawFault(image, status);
            rect(image, 0, 0, WIDTH, HEIGHT, RULE);
            sheen(image);
            return;
        }

        int rate = be.getRateFePerTick();
        int limit = be.effectiveLimitFePerTick();
        int accent = switch (status) {
            case PASSING -> BRIGHT;
            case LIMITING -> AMBER;
            case SHUT -> BAD;
            default -> MUTED;
        };
        String statusText = switch (status) {
            case PASSING -> "PASS"; case LIMITING -> "LIM"; case SHUT -> "SHUT"; default -> "IDLE";
        };
        BitmapFont.drawRight(image, statusText, 140, 3, accent, 1);
        BitmapFont.drawString(image, compact(rate), 5, 16, accent, 2);
        BitmapFont.drawString(image, "FE/T", 5, 33, MUTED, 1);
        BitmapFont.drawRight(image, "CAP " + compact(limit), 139, 33, AMBER, 1);

        // The fraction is clamped to 1, and a zero or negative limit gives an empty bar. For
        // example, a rate of 50 against a limit of 200 gives 0.25.
        bar(image, 5, 43, 134, 9, limit <= 0 ? 0 : Math.min(1f, rate / (float) limit), accent, "LOAD");

        String modeText;
        if (be.mode() == LimiterMode.ALWAYS) {
            modeText = "OFF";
        } else {
            modeText = switch (be.mode()) {
                case SIGNAL_OPENS -> "ON=OPEN";
                case SIGNAL_SHUTS -> "ON=SHUT";
                default -> "ANALOG";
            };
        }
        BitmapFont.drawString(image, "RS", 5, 57, MUTED, 1);
        // In ALWAYS mode the redstone input is ignored, so the stored limit setting is shown
        // instead of the signal strength.
        if (be.mode() == LimiterMode.ALWAYS) {
            BitmapFont.drawString(image, modeText, 22, 57, MUTED, 1);
            BitmapFont.drawRight(image, "SET " + String.format(Locale.ROOT, "%,d", be.limitFePerTick()),
                    139, 57, MUTED, 1);
        } else {
            BitmapFont.drawString(image, modeText, 22, 57, AMBER, 1);
            BitmapFont.drawRight(image, be.redstoneStrength() + "/15", 139, 57,
                    be.redstoneStrength() > 0 ? AMBER : MUTED, 1);
        }
        BitmapFont.drawString(image, "TOTAL", 5, 68, MUTED, 1);
        BitmapFont.drawRight(image, compact(be.getTotalFe()), 139, 68, TEXT, 1);

        drawTrace(image, entry, be, limit);
        rect(image, 0, 0, WIDTH, HEIGHT, RULE);
        sheen(image);
    }

    /**
     * Picks three lines of text for the status; any status other than LOOPED or NO_SUPPLY falls to
     * the NO LOAD text.
     */
    private static void drawFault(NativeImage image, PowerLimiterBE.Status status) {
        String[] lines = switch (status) {
            case LOOPED -> new String[] { "LOOPED", "ONE CIRCUIT ON BOTH", "TERMINALS" };
            case NO_SUPPLY -> new String[] { "NO SUPPLY", "NOTHING WIRED TO THE", "BRASS TERMINAL" };
            default -> new String[] { "NO LOAD", "NOTHING ON THE GLAND", "END TO FEED" };
        };
        BitmapFont.drawCentered(image, lines[0], 0, 30, WIDTH, BAD, 2);
        BitmapFont.drawCentered(image, lines[1], 0, 54, WIDTH, AMBER, 1);
        BitmapFont.drawCentered(image, lines[2], 0, 64, WIDTH, AMBER, 1);
        // Warning stripe along the bottom.
        for (int x = 6; x < WIDTH - 6; x += 8) {
            // Blocks start at x = 6, 14, 22 and so on; x % 16 == 6 holds for every other block, so
            // red and dark blocks alternate.
            fill(image, x, 80, 4, 3, x % 16 == 6 ? BAD : GLOW);
        }
    }

    /**
     * Draws the samples oldest to newest, left to right, one pixel column each, inside a 134×13
     * box with an 11-pixel usable height.
     */
    private static void drawTrace(NativeImage image, Entry entry, PowerLimiterBE be, int limit) {
        int left = 5, top = 78, width = 134, height = 13;
        fill(image, left, top, width, height, 0xFF0B1A13);
        rect(image, left, top, width, height, RULE);
        if (entry.traceFilled == 0) return;
        // The scale is the larger of the limit and the biggest recorded sample (at least 1), so no
        // bar overflows the box.
        int scale = Math.max(1, limit);
        for (int i = 0; i < entry.traceFilled; i++) scale = Math.max(scale, entry.trace[i]);
        int count = Math.min(entry.traceFilled, TRACE_SAMPLES);
        for (int i = 0; i < count; i++) {
            // Maps column i to a ring slot counting back from the newest sample. With head 5 and a
            // full buffer, column 0 reads slot 5 (the oldest) and column 131 reads slot 4 (the
            // newest). The double modulo keeps the negative intermediate in range.
            int index = ((entry.traceHead - 1 - (count - 1 - i)) % TRACE_SAMPLES + TRACE_SAMPLES) % TRACE_SAMPLES;
            int value = entry.trace[index];
            if (value <= 0) continue;
            // For example, a value of 50 on a scale of 100 gives round(5.5) = 6 pixels; any
            // positive value gets at least 1.
            int barHeight = Math.max(1, Math.round(11f * ((float) value / scale)));
            fill(image, left + 1 + i, top + height - 1 - barHeight,
                    1, barHeight, limit > 0 && value >= limit ? AMBER : TEXT);
        }
        // The dashed limit line is drawn only when some sample exceeded the limit; otherwise the
        // limit equals the scale and the line would sit on the top edge.
        if (limit > 0 && limit < scale) {
            int markerY = top + height - 1 - Math.round(11f * ((float) limit / scale));
            for (int x = left + 1; x < left + width - 1; x += 3) fill(image, x, markerY, 2, 1, AMBER);
        }
    }

    private static String compact(long value) {
        return LimiterLadder.compact(value).toUpperCase(Locale.ROOT);
    }

    /**
     * Column x+28 is a divider, and the 28 pixels to its left hold the label. The fill starts at
     * x+29 and spans width−30 pixels, leaving the right border clear. With width 134 and fill
     * 0.25, that gives round(104 × 0.25) = 26 pixels.
     */
    private static void bar(NativeImage image, int x, int y, int width, int height,
                            float fill, int accent, String label) {
        fill(image, x, y, width, height, 0xFF0B1A13);
        int inner = width - 30;
        fill(image, x + 29, y + 1, Math.max(0, Math.min(inner, Math.round(inner * fill))), height - 2, accent);
        rect(image, x, y, width, height, RULE);
        vline(image, x + 28, y, y + height, RULE);
        BitmapFont.drawString(image, label, x + 2, y + 1, MUTED, 1);
    }

    /**
     * Lightens a diagonal band where |x + 2y − 82| ≤ 11. At the centre line each channel gains
     * round(255 × 0.13) ≈ 33, fading linearly to nothing at distance 11.
     */
    private static void sheen(NativeImage image) {
        int length = 11;
        for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < WIDTH; x++) {
            int distance = Math.abs((x + y * 2) - 82);
            if (distance <= length) {
                int current = BitmapFont.argbToAbgr(image.getPixelRGBA(x, y));
                float strength = (1f - distance / (float) length) * 0.13f;
                image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(lighten(current, strength)));
            }
        }
    }

    /**
     * Adds the same amount to each channel, clamps each at 255, and forces alpha opaque.
     */
    private static int lighten(int argb, float amount) {
        int red = Math.min(255, Math.round(((argb >> 16) & 0xFF) + 255f * amount));
        int green = Math.min(255, Math.round(((argb >> 8) & 0xFF) + 255f * amount));
        int blue = Math.min(255, Math.round((argb & 0xFF) + 255f * amount));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Clips the rectangle to the image bounds, so callers may pass coordinates partly outside it.
     */
    private static void fill(NativeImage image, int x, int y, int width, int height, int abgr) {
        int color = BitmapFont.argbToAbgr(abgr);
        for (int py = Math.max(0, y); py < Math.min(image.getHeight(), y + height); py++)
            for (int px = Math.max(0, x); px < Math.min(image.getWidth(), x + width); px++)
                image.setPixelRGBA(px, py, color);
    }

    /**
     * x2 is exclusive, and y2 is exclusive in vline as well.
     */
    private static void hline(NativeImage image, int x1, int y, int x2, int abgr) {
        fill(image, x1, y, x2 - x1, 1, abgr);
    }

    private static void vline(NativeImage image, int x, int y1, int y2, int abgr) {
        fill(image, x, y1, 1, y2 - y1, abgr);
    }

    /**
     * Draws a one-pixel outline whose right and bottom edges lie at x+width−1 and y+height−1.
     */
    private static void rect(NativeImage image, int x, int y, int width, int height, int abgr) {
        hline(image, x, y, x + width, abgr);
        hline(image, x, y + height - 1, x + width, abgr);
        vline(image, x, y, y + height, abgr);
        vline(image, x + width - 1, y, y + height, abgr);
    }

    /**
     * Nearest filtering keeps the bitmap font crisp. Any failure while allocating or registering
     * returns null.
     */
    private static Entry create(BlockPos pos) {
        try {
            NativeImage image = new NativeImage(WIDTH, HEIGHT, false);
            DynamicTexture texture = new DynamicTexture(image);
            texture.setFilter(false, false);
            Entry entry = new Entry();
            entry.image = image;
            entry.texture = texture;
            entry.location = Minecraft.getInstance().getTextureManager().register(
                    "create_stats/power_limiter_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(), texture);
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 while no level is loaded, so timestamps taken then all count as tick 0.
     */
    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Must remove entries through the iterator, because removing from the map during iteration
     * would throw.
     */
    private static void cleanupStale(long now) {
        Iterator<Map.Entry<BlockPos, Entry>> iterator = ENTRIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            if (now - entry.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(entry);
                iterator.remove();
            }
        }
    }

    /**
     * Releases the registered location before closing the texture. Any exception is swallowed so
     * that one bad entry does not stop a sweep.
     */
    private static void dispose(Entry entry) {
        try {
            Minecraft.getInstance().getTextureManager().release(entry.location);
            entry.texture.close();
        } catch (Exception ignored) {}
    }

    /**
     * Disposes every entry and then clears the map; a later getOrUpdateTexture call recreates
     * entries as needed.
     */
    public static void disposeAll() {
        for (Entry entry : ENTRIES.values()) dispose(entry);
        ENTRIES.clear();
    }
}
