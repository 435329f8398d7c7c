/*
 * Renders each Power Meter block's gauge into its own off-screen image, keyed by block position,
 * and returns the registered texture location for drawing. Each call to getOrUpdateTexture records
 * a rate sample at most once per ten game ticks and hashes the shown values into a signature. It
 * repaints and uploads the image only when that signature changes. Every 200 calls it releases
 * textures that no meter has asked for in over 400 game ticks. All state lives in a static map and
 * counter with no locking, so callers must stay on one thread; disposeAll empties it.
 */
package com.alsator.renderer;

import com.alsator.blockentity.PowerMeterBE;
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
 * Draws the Power Meter gauge into a small dynamic texture per block position, redrawing it only when its content
 * changes.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerMeterTextureManager {
    private static final int W = 128;
    private static final int H = 88;

    // One trace sample is taken every TRACE_INTERVAL_TICKS game ticks.
    private static final int TRACE_INTERVAL_TICKS = 10;
    /**
     * One sample per trace column: 128 - 12 = 116, which fits exactly inside the 118-pixel trace
     * box drawn at x = 5.
     */
    private static final int TRACE_SAMPLES = W - 12;

    private static final int MAX_IDLE_TICKS = 400;
    private static final int CLEANUP_INTERVAL = 200;

    private static final int BACK = 0xFF06110C;
    private static final int GLOW = 0xFF0C1E15;
    private static final int GRID = 0xFF122E20;
    private static final int RULE = 0xFF27604A;
    private static final int TEXT = 0xFFB8F5B5;
    private static final int BRIGHT = 0xFFE4FFDC;
    private static final int MUTED = 0xFF5F8F73;
    private static final int WARN = 0xFFFFD56A;
    private static final int BAD = 0xFFFF5D49;

    /**
     * Owns every image and texture it holds; entries leave only through cleanupStale or
     * disposeAll, which release them first.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    private static int cleanupCounter;

    private PowerMeterTextureManager() {
    }

    private static final class Entry {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation location;
        /**
         * Integer.MIN_VALUE marks an entry that has not been drawn yet.
         */
        int signature = Integer.MIN_VALUE;
        long lastAccessTick;

        /**
         * Ring buffer: traceHead is the next slot to overwrite, and traceFilled counts valid
         * samples up to TRACE_SAMPLES.
         */
        final int[] trace = new int[TRACE_SAMPLES];
        int traceHead;
        int traceFilled;
        /**
         * Long.MIN_VALUE makes the first call always record a sample.
         */
        long lastTraceEpoch = Long.MIN_VALUE;
    }

    public static ResourceLocation getOrUpdateTexture(PowerMeterBE be) {
        Entry entry = ENTRIES.computeIfAbsent(be.getBlockPos(), pos -> create(pos));
        // computeIfAbsent does not store a null result, so a failed create is simply retried on
        // the next call.
        if (entry == null) return null;

        long now = gameTime();
        entry.lastAccessTick = now;

        // The history advances with game time, independent of how often the bitmap is redrawn.
        long epoch = now / TRACE_INTERVAL_TICKS;
        // A sample is taken only when a call lands in a new ten-tick epoch. Epochs with no call
        // add nothing, so gaps collapse instead of showing zeros.
        if (epoch != entry.lastTraceEpoch) {
            entry.lastTraceEpoch = epoch;
            entry.trace[entry.traceHead] = be.getRateFePerTick();
            // Advancing modulo 116 wraps the head back to slot 0 after slot 115, overwriting the
            // oldest sample.
            entry.traceHead = (entry.traceHead + 1) % TRACE_SAMPLES;
            if (entry.traceFilled < TRACE_SAMPLES) entry.traceFilled++;
        }

        int signature = signature(be, epoch);
        // Including the epoch in the signature forces at least one repaint per ten ticks while the
        // trace scrolls, even if every value is unchanged.
        if (signature != entry.signature) {
            entry.signature = signature;
            draw(entry.image, be, entry);
            entry.texture.upload();
        }

        // Counts calls from all meters, not ticks, so the scan frequency grows with the number of
        // meters rendered.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(now);
        }
        return entry.location;
    }

    /**
     * Standard 31-multiplier hash over every value the face displays; any change in rate, peak,
     * total, status, comparator output or epoch yields a repaint.
     */
    private static int signature(PowerMeterBE be, long traceEpoch) {
        int result = be.getRateFePerTick();
        result = 31 * result + be.getPeakFePerTick();
        result = 31 * result + Long.hashCode(be.getTotalFe());
        result = 31 * result + be.status().ordinal();
        result = 31 * result + be.getAnalogOutputSignal();
        return 31 * result + Long.hashCode(traceEpoch);
    }

    // ---- Face -------------------------------------------------------------------------------------------------

    private static void draw(NativeImage image, PowerMeterBE be, Entry entry) {
        // Paint order matters: the glow bands cover parts of the grid, and the border and sheen go
        // last so they sit over everything.
        fill(image, 0, 0, W, H, BACK);
        for (int y = 16; y < H; y += 9) hline(image, 3, y, W - 3, GRID);
        for (int x = 8; x < W; x += 12) vline(image, x, 16, H - 3, GRID);
        fill(image, 18, 20, W - 36, 22, GLOW);
        fill(image, 0, 0, W, 12, GLOW);
        hline(image, 0, 12, W, RULE);

        BitmapFont.drawString(image, "POWER METER", 4, 3, MUTED, 1);

        PowerMeterBE.Status status = be.status();
        // Fault states draw an explanation instead of readings and return early, but still finish
        // with the border and sheen.
        if (status == PowerMeterBE.Status.LOOPED || status == PowerMeterBE.Status.NO_SUPPLY
                || status == PowerMeterBE.Status.NO_LOAD) {
            BitmapFont.drawRight(image, status == PowerMeterBE.Status.LOOPED ? "LOOP" : "NC", W - 4, 3, BAD, 1);
            drawFault(image, status);
            rect(image, 0, 0, W, H, RULE);
            sheen(image);
            return;
        }

        int fe = be.getRateFePerTick();
        // FLOWING shows RUN in BRIGHT, BACKED_UP shows FULL in WARN, and any other status shows
        // IDLE in MUTED.
        int accent = status == PowerMeterBE.Status.FLOWING ? BRIGHT
                : status == PowerMeterBE.Status.BACKED_UP ? WARN : MUTED;
        String state = status == PowerMeterBE.Status.FLOWING ? "RUN"
                : status == PowerMeterBE.Status.BACKED_UP ? "FULL" : "IDLE";

        BitmapFont.drawRight(image, state, W - 4, 3, accent, 1);

        BitmapFont.drawString(image, compact(fe), 5, 16, accent, 2);
        BitmapFont.drawString(image, "FE/T", 5, 33, MUTED, 1);
        // Multiplies in long by 20 ticks per second before compacting, so large rates cannot
        // overflow int.
        BitmapFont.drawRight(image, compact(fe * 20L) + "/S", W - 5, 33, MUTED, 1);

        int peak = be.getPeakFePerTick();
        // The load bar shows the current rate as a fraction of the peak, capped at 1. A
        // non-positive peak yields an empty bar rather than a division by zero.
        bar(image, 5, 43, W - 10, 8, peak <= 0 ? 0 : Math.min(1.0f, fe / (float) peak), accent, "LOAD");

        BitmapFont.drawString(image, "PEAK", 5, 54, MUTED, 1);
        BitmapFont.drawString(image, compact(peak), 34, 54, TEXT, 1);
        BitmapFont.drawRight(image, "CMP " + be.getAnalogOutputSignal(), W - 5, 54, WARN, 1);

        BitmapFont.drawString(image, "TOTAL", 5, 64, MUTED, 1);
        BitmapFont.drawRight(image, compact(be.getTotalFe()), W - 5, 64, TEXT, 1);

        // Rate history trace along the foot.
        drawTrace(image, entry, be);

        rect(image, 0, 0, W, H, RULE);
        sheen(image);
    }

    private static void drawFault(NativeImage image, PowerMeterBE.Status status) {
        String[] text = switch (status) {
            case LOOPED -> new String[]{"LOOPED", "ONE CIRCUIT ON BOTH", "TERMINALS"};
            case NO_SUPPLY -> new String[]{"NO SUPPLY", "NOTHING WIRED TO THE", "BRASS TERMINAL"};
            default -> new String[]{"NO LOAD", "NOTHING ON THE GLAND", "END TO FEED"};
        };
        BitmapFont.drawCentered(image, text[0], 0, 28, W, BAD, 2);
        BitmapFont.drawCentered(image, text[1], 0, 50, W, WARN, 1);
        BitmapFont.drawCentered(image, text[2], 0, 60, W, WARN, 1);

        // Dashed warning ribbon where the trace would otherwise sit.
        for (int x = 6; x < W - 6; x += 8) fill(image, x, 74, 4, 3, x % 16 == 6 ? BAD : GLOW);
    }

    private static void drawTrace(NativeImage image, Entry entry, PowerMeterBE be) {
        fill(image, 5, 74, W - 10, 10, 0xFF0B1A13);
        rect(image, 5, 74, W - 10, 10, RULE);
        if (entry.traceFilled == 0) return;

        // Starting at 1 keeps the divisor positive for an all-zero history. Scanning slots 0 to
        // traceFilled-1 covers exactly the written slots, because filling starts at slot 0.
        int max = 1;
        for (int j = 0; j < entry.traceFilled; j++) max = Math.max(max, entry.trace[j]);

        int samples = Math.min(entry.traceFilled, TRACE_SAMPLES);
        for (int j = 0; j < samples; j++) {
            int back = samples - 1 - j;
            // Walks oldest to newest. Example with head = 3 and a full buffer: j = 0 gives back =
            // 115, and (3 - 1 - 115) = -113, which the double modulo maps to slot 3, the oldest.
            // The second modulo undoes Java's negative remainder.
            int sample = ((entry.traceHead - 1 - back) % TRACE_SAMPLES + TRACE_SAMPLES) % TRACE_SAMPLES;
            // Bars are scaled to the largest sample, up to 8 pixels, with a minimum of 1 so zero
            // samples still show. Bars grow upward from row 82.
            int height = Math.max(1, Math.round(8.0f * (entry.trace[sample] / (float) max)));
            fill(image, 6 + j, 83 - height, 1, height, TEXT);
        }
        // Marks the newest edge of the trace with a cursor column while power is moving.
        if (be.getRateFePerTick() != 0) vline(image, 6 + samples, 75, 83, MUTED);
    }

    private static void bar(NativeImage image, int x, int y, int width, int height, float value, int color,
                            String label) {
        fill(image, x, y, width, height, 0xFF0B1A13);
        // The first 29 pixels hold the label, with a divider at x + 28, so the fill gets width -
        // 30 pixels. Example: width 118 and value 0.5 give round(88 × 0.5) = 44 pixels.
        int fill = Math.max(0, Math.min(width - 30, Math.round((width - 30) * value)));
        fill(image, x + 29, y + 1, fill, height - 2, color);
        rect(image, x, y, width, height, RULE);
        vline(image, x + 28, y, y + height, RULE);
        BitmapFont.drawString(image, label, x + 2, y + 1, MUTED, 1);
    }

    private static void sheen(NativeImage image) {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Lightens a diagonal band where x + 2y lies within 10 of 74. The lightening fades
                // from 0.14 × 255 ≈ 36 per channel at the centre to nothing at the edges.
                int along = Math.abs(x + y * 2 - 74);
                if (along > 10) continue;
                // Pixels are converted to ARGB for lighten and converted back before being
                // written.
                image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(lighten(
                        BitmapFont.argbToAbgr(image.getPixelRGBA(x, y)), (1.0f - along / 10.0f) * 0.14f)));
            }
        }
    }

    private static int lighten(int color, float amount) {
        int added = Math.round(255.0f * amount);
        // Each channel is clamped at 255, and the result is always opaque.
        return 0xFF000000
                | Math.min(255, ((color >> 16) & 255) + added) << 16
                | Math.min(255, ((color >> 8) & 255) + added) << 8
                | Math.min(255, (color & 255) + added);
    }

    private static String compact(long value) {
        long magnitude = Math.abs(value);
        // Below 10,000 the number is printed whole. Otherwise it uses K (truncated), M or G with
        // one decimal: 12,345 gives "12K" and 2,500,000 gives "2.5M".
        if (magnitude < 10_000) return String.valueOf(value);
        if (magnitude < 1_000_000) return String.format(Locale.ROOT, "%dK", value / 1000);
        if (magnitude < 1_000_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
        return String.format(Locale.ROOT, "%.1fG", value / 1_000_000_000.0);
    }

    // ---- Pixels and lifecycle -----------------------------------------------------------------------------------

    private static void fill(NativeImage image, int x, int y, int width, int height, int argb) {
        int abgr = BitmapFont.argbToAbgr(argb);
        // Clips to the image bounds, so off-edge or non-positive sizes draw nothing rather than
        // throwing.
        for (int yy = Math.max(0, y); yy < Math.min(image.getHeight(), y + height); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(image.getWidth(), x + width); xx++) {
                image.setPixelRGBA(xx, yy, abgr);
            }
        }
    }

    private static void hline(NativeImage image, int x1, int y, int x2, int color) {
        fill(image, x1, y, x2 - x1, 1, color);
    }

    private static void vline(NativeImage image, int x, int y1, int y2, int color) {
        fill(image, x, y1, 1, y2 - y1, color);
    }

    /**
     * A one-pixel outline lying inside the given bounds.
     */
    private static void rect(NativeImage image, int x, int y, int width, int height, int color) {
        hline(image, x, y, x + width, color);
        hline(image, x, y + height - 1, x + width, color);
        vline(image, x, y, y + height, color);
        vline(image, x + width - 1, y, y + height, color);
    }

    private static Entry create(BlockPos pos) {
        try {
            NativeImage image = new NativeImage(W, H, false);
            DynamicTexture texture = new DynamicTexture(image);
            // Turns off blur and mipmapping so the pixel font stays crisp when scaled.
            texture.setFilter(false, false);
            Entry entry = new Entry();
            entry.image = image;
            entry.texture = texture;
            // The texture name is derived from the block coordinates, so each position gets a
            // distinct location.
            entry.location = Minecraft.getInstance().getTextureManager().register(
                    "create_stats/power_meter_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(), texture);
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception exception) {
            // Any failure while creating or registering the texture yields null, which
            // getOrUpdateTexture passes to its caller.
            return null;
        }
    }

    private static long gameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level the time reads as 0.
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    private static void cleanupStale(long gameTick) {
        Iterator<Map.Entry<BlockPos, Entry>> iterator = ENTRIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // Entries untouched for more than 400 ticks are released; the iterator's remove keeps
            // the map consistent during the scan.
            if (gameTick - entry.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(entry);
                iterator.remove();
            }
        }
    }

    private static void dispose(Entry entry) {
        try {
            // Releases the registration, then closes the texture. Errors are swallowed so one bad
            // entry cannot stop a cleanup pass.
            Minecraft.getInstance().getTextureManager().release(entry.location);
            entry.texture.close();
        } catch (Exception ignored) {
        }
    }

    public static void disposeAll() {
        for (Entry entry : ENTRIES.values()) dispose(entry);
        ENTRIES.clear();
    }
}
