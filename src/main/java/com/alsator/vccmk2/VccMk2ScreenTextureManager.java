/*
 * Keeps a static map from block position to an Entry holding a 160×128 NativeImage, its
 * DynamicTexture and its registered location. getOrUpdateTexture is the entry point. It creates an
 * entry on first use, redraws and uploads the image once at least 3 game ticks have passed or the
 * visual state has changed, and every 100 calls removes entries that have gone unused for more
 * than 200 ticks. renderScreen builds the picture from the drawing helpers in layer order and
 * finishes with sweep, scanlines, vignette and the LED, so these overlays act on everything drawn
 * before them. Colours are handled as ARGB and converted with BitmapFont.argbToAbgr whenever they
 * are written into the image.
 */
package com.alsator.vccmk2;

import com.alsator.CreateStats;
import com.alsator.renderer.BitmapFont;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the VCC Mk II controller screen into one dynamic texture per block position.
 * <p>
 * The screen shows a title, a state badge, an artificial horizon, a heading tape and
 * a column of readouts, all tinted by the block's visual state.
 */
@OnlyIn(Dist.CLIENT)
public final class VccMk2ScreenTextureManager {

    /**
     * Entries leave this map only through cleanupStale, which also frees their textures.
     */
    private static final Map<BlockPos, Entry> TEXTURES = new HashMap<>();

    private static final int W = 160;
    private static final int H = 128;
    private static final int UPDATE_INTERVAL = 3;
    private static final int MAX_IDLE_TICKS = 200;
    /**
     * Counted in calls to getOrUpdateTexture across all positions, not in ticks, so the sweep runs
     * more often when more screens are being drawn.
     */
    private static final int CLEANUP_INTERVAL = 100;
    private static int cleanupCounter = 0;

    private VccMk2ScreenTextureManager() {}

    public static ResourceLocation getOrUpdateTexture(BlockPos pos, VccMk2VisualState visualState) {
        Entry entry = TEXTURES.get(pos);
        if (entry == null) {
            entry = createEntry(pos);
            // A failed creation is not cached, so the next call for this position tries again.
            if (entry == null) return null;
            TEXTURES.put(pos, entry);
        }

        long tick = gameTime();
        entry.lastAccessTick = tick;

        // For a new entry, lastState is null, so the state comparison forces the first draw. The
        // tick difference against Long.MIN_VALUE overflows to a negative number and does not
        // trigger it.
        if (tick - entry.lastUpdateTick >= UPDATE_INTERVAL || tick < entry.lastUpdateTick
                || entry.lastState != visualState) {
            renderScreen(entry.image, visualState, tick);
            entry.dynamicTexture.upload();
            entry.lastUpdateTick = tick;
            entry.lastState = visualState;
        }

        cleanupCounter++;
        // Stale entries for every position are checked here, not just the one requested.
        if (cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(tick);
        }
        return entry.location;
    }

    private static Entry createEntry(BlockPos pos) {
        try {
            NativeImage image = new NativeImage(W, H, false);
            DynamicTexture texture = new DynamicTexture(image);
            // Turns off blur and mipmapping so the low-resolution pixels stay sharp when stretched
            // over the quad.
            texture.setFilter(false, false);

            // The name includes the coordinates, so each position registers its own texture; e.g.
            // (1, 64, -3) gives "create_stats/vcc_mk2_1_64_-3".
            String textureName = "create_stats/vcc_mk2_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
            ResourceLocation location = Minecraft.getInstance().getTextureManager().register(textureName, texture);

            Entry entry = new Entry();
            entry.image = image;
            entry.dynamicTexture = texture;
            entry.location = location;
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception e) {
            CreateStats.LOGGER.warn("Failed to create VCC Mk II screen texture", e);
            return null;
        }
    }

    /**
     * Colours are ARGB. powered is false only for OFF, and it selects the short offline drawing
     * path.
     */
    private record Theme(int accent, int dim, int sky, int ground, boolean powered) {}

    private static Theme themeFor(VccMk2VisualState state) {
        return switch (state) {
            case STANDBY -> new Theme(0xFFF5CD78, 0xFF8A6E3C, 0xFF2C2410, 0xFF1C160A, true);
            case ACTIVE  -> new Theme(0xFF78F0C8, 0xFF328E72, 0xFF103030, 0xFF0A1A1A, true);
            case WARNING -> new Theme(0xFFFF6E6E, 0xFF8E2C2C, 0xFF2C1010, 0xFF180A0A, true);
            case OFF     -> new Theme(0xFF39414C, 0xFF20262E, 0xFF0C0E12, 0xFF080A0D, false);
        };
    }

    private static void renderScreen(NativeImage image, VccMk2VisualState state, long tick) {
        Theme theme = themeFor(state);

        // Clears the whole image on every redraw, because each frame is painted over the last one.
        TextureGraphRenderer.fillRect(image, 0, 0, W, H, 0xFF05080B);

        // Inner display bezel/backlight.
        int ox = 4;
        int oy = 4;
        // With 4 px margins, the inner panel is 152×120, starting at (4, 4).
        int innerW = W - ox * 2;
        int innerH = H - oy * 2;
        TextureGraphRenderer.fillRect(image, ox, oy, innerW, innerH, 0xFF080C10);
        TextureGraphRenderer.drawBorder(image, ox, oy, innerW, innerH, 1, theme.dim());

        // OFF draws only the label and overlays, plus a dim LED, then returns before the horizon,
        // readouts and sweep.
        if (!theme.powered()) {
            BitmapFont.drawString(image, "OFFLINE", ox + 10, oy + innerH / 2 - 3, theme.accent(), 1);
            scanlines(image, ox, oy, innerW, innerH);
            vignette(image, ox, oy, innerW, innerH);
            powerLed(image, ox + innerW - 8, oy + 5, 0xFF3A2222, tick, false);
            return;
        }

        BitmapFont.drawString(image, "VCC MK II", ox + 5, oy + 4, theme.accent(), 1);

        // State badge in the top-right corner.
        String stateName = state.getSerializedName().toUpperCase();
        // The badge is text width plus 4 px padding on each side, right-aligned 2 px inside the
        // panel.
        int badgeW = BitmapFont.measureString(stateName, 1) + 8;
        int badgeX = ox + innerW - badgeW - 2;
        TextureGraphRenderer.fillRect(image, badgeX, oy + 3, badgeW, 11, dark(theme.dim()));
        TextureGraphRenderer.drawBorder(image, badgeX, oy + 3, badgeW, 11, 1, theme.accent());
        BitmapFont.drawString(image, stateName, badgeX + 4, oy + 5, theme.accent(), 1);

        // Artificial horizon: sways while active, fixed tilt on warning, near level otherwise.
        int horizonX = ox + 38;
        int horizonY = oy + 64;
        // The dial is centred at (42, 68) with a 30 px radius, on the left half of the panel.
        int radius = 30;
        boolean active = state == VccMk2VisualState.ACTIVE;
        boolean warning = state == VccMk2VisualState.WARNING;
        double roll;
        double pitch;
        if (active) {
            // Roll swings ±7° and is converted to radians for drawHorizon's tangent. Pitch is a
            // pixel shift of up to ±5.
            roll = Math.toRadians(7.0 * Math.sin(tick * 0.045));
            pitch = 5.0 * Math.sin(tick * 0.03);
        } else if (warning) {
            roll = Math.toRadians(13.0);
            pitch = 4.0;
        } else {
            roll = Math.toRadians(1.5 * Math.sin(tick * 0.02));
            pitch = 0.0;
        }
        drawHorizon(image, horizonX, horizonY, radius, roll, pitch, theme);
        // The tape starts at x = 4 + 76 + 6 = 86, at y = 26, and is 64 px wide. Passing 0 when not
        // active freezes its scroll.
        drawHeadingTape(image, ox + innerW / 2 + 6, oy + 22, innerW / 2 - 12, active ? tick : 0L, theme);

        // Animated readouts on the right half.
        int speed = active ? 120 + (int) (40.0 * Math.sin(tick * 0.05)) : 0;
        int rpm = active ? 180 + (int) (60.0 * Math.sin(tick * 0.08 + 1.0)) : 0;
        // One degree per two ticks; tick 1000 gives 500 % 360 = 140, shown as "140". Idle screens
        // show a fixed 127.
        int heading = active ? (int) (tick / 2L % 360L) : 127;
        int altitude = active ? 80 + (int) (8.0 * Math.sin(tick * 0.02)) : 84;
        String[][] stats = {
            {"SPD", String.format("%.1f", speed / 10.0)},
            {"ALT", Integer.toString(altitude)},
            {"HDG", pad3(heading)},
            {"RPM", Integer.toString(rpm)}
        };
        // Labels start at x = 88. The four rows sit 16 px apart at y = 56, 72, 88 and 104, with
        // values 30 px to the right of their labels.
        int statsX = ox + innerW / 2 + 8;
        for (int i = 0; i < stats.length; i++) {
            int rowY = oy + 52 + i * 16;
            BitmapFont.drawString(image, stats[i][0], statsX, rowY, theme.dim(), 1);
            BitmapFont.drawString(image, stats[i][1], statsX + 30, rowY, theme.accent(), 1);
        }

        sweep(image, ox, oy, innerW, innerH, tick, theme.accent());
        scanlines(image, ox, oy, innerW, innerH);
        vignette(image, ox, oy, innerW, innerH);
        powerLed(image, ox + innerW - 8, oy + 5, theme.accent(), tick, true);
    }

    /**
     * A pixel inside the circle is sky when dy + pitchOffset − slope·dx < 0, i.e. above the line
     * dy = slope·dx − pitchOffset. With the warning tilt of 13° (slope ≈ 0.231) and pitch 4, at dx
     * = 20 the line sits at dy ≈ 0.6.
     */
    private static void drawHorizon(NativeImage image, int cx, int cy, int radius, double roll, double pitch,
                                    Theme theme) {
        double slope = Math.tan(roll);
        int pitchOffset = (int) Math.round(pitch);
        for (int y = cy - radius; y <= cy + radius; y++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                int dx = x - cx;
                int dy = y - cy;
                if (dx * dx + dy * dy <= radius * radius) {
                    setPx(image, x, y, dy + pitchOffset - slope * dx < 0.0 ? theme.sky() : theme.ground());
                }
            }
        }
        // The outline is drawn after the fill, so it stays on top of the sky and ground colours.
        drawCircle(image, cx, cy, radius, theme.dim());

        // Wing markers and centre cross.
        int accent = theme.accent();
        hline(image, cx - radius + 5, cy, 10, accent);
        hline(image, cx + radius - 15, cy, 10, accent);
        setPx(image, cx, cy - 1, accent);
        setPx(image, cx, cy, accent);
        setPx(image, cx - 1, cy, accent);
        setPx(image, cx + 1, cy, accent);

        // Pitch ladder, kept inside the dial.
        for (int step = -2; step <= 2; step++) {
            if (step != 0) {
                int ladderY = cy + step * 8 + pitchOffset;
                if (ladderY > cy - radius + 3 && ladderY < cy + radius - 3) {
                    hline(image, cx - 6, ladderY, 12, theme.dim());
                }
            }
        }
    }

    /**
     * Ticks are 12 px apart and shift left by tick % 12. Labels follow the mark index, mark·3 %
     * 36, so a 64 px tape gives 64 / 12 + 2 = 7 marks labelled 00 to 18. The triangle marks the
     * tape centre.
     */
    private static void drawHeadingTape(NativeImage image, int x, int y, int width, long tick, Theme theme) {
        hline(image, x, y, width, theme.dim());
        int scroll = (int) (tick % 12L);
        for (int mark = 0; mark < width / 12 + 2; mark++) {
            int markX = x + mark * 12 - scroll;
            if (markX >= x && markX < x + width) {
                vline(image, markX, y - 3, 4, theme.accent());
                BitmapFont.drawString(image, pad2(mark * 3 % 36), markX - 4, y + 3, theme.dim(), 1);
            }
        }
        fillTri(image, x + width / 2, y - 6, 4, theme.accent());
    }

    // ====== Primitive drawing helpers ======================================

    private static void hline(NativeImage image, int x, int y, int length, int argb) {
        for (int k = 0; k < length; k++) setPx(image, x + k, y, argb);
    }

    private static void vline(NativeImage image, int x, int y, int length, int argb) {
        for (int k = 0; k < length; k++) setPx(image, x, y + k, argb);
    }

    /**
     * Plots 90 points every 4°, so a 30 px radius (about 188 px around) comes out as a dotted
     * ring.
     */
    private static void drawCircle(NativeImage image, int cx, int cy, int radius, int argb) {
        for (int angle = 0; angle < 360; angle += 4) {
            double t = Math.toRadians(angle);
            setPx(image, cx + (int) Math.round(Math.cos(t) * radius), cy + (int) Math.round(Math.sin(t) * radius), argb);
        }
    }

    /**
     * Rows widen by 2 px going down from the single-pixel tip at (cx, cy); a size of 4 gives
     * widths 1, 3, 5 and 7.
     */
    private static void fillTri(NativeImage image, int cx, int cy, int size, int argb) {
        for (int row = 0; row < size; row++) {
            hline(image, cx - row, cy + row, row * 2 + 1, argb);
        }
    }

    private static void sweep(NativeImage image, int x, int y, int w, int h, long tick, int argb) {
        // The band moves down the panel once every 110 ticks. Alpha is 16 on the centre row and
        // falls linearly to 0 at ±band rows, with band = max(4, 120 / 10) = 12. Border columns are
        // skipped.
        int curY = y + (int) (((tick % 110L) * h) / 110.0);
        int band = Math.max(4, h / 10);
        for (int row = Math.max(y, curY - band); row < Math.min(y + h, curY + band); row++) {
            int alpha = Math.round((1.0f - (float) Math.abs(row - curY) / band) * 16.0f);
            for (int col = x + 1; col < x + w - 1; col++) blend(image, col, row, withAlpha(argb, alpha));
        }
    }

    /**
     * Darkens every other row to 80%. mul keeps each pixel's alpha.
     */
    private static void scanlines(NativeImage image, int x, int y, int w, int h) {
        for (int row = y; row < y + h; row += 2) {
            for (int col = x; col < x + w; col++) {
                image.setPixelRGBA(col, row, BitmapFont.argbToAbgr(mul(abgrToArgb(image.getPixelRGBA(col, row)), 0.8f)));
            }
        }
    }

    /**
     * The factor falls from 1 at the centre to 0.5 at the corners, because maxD is the squared
     * half-diagonal. Pixels at 0.999 or above are left untouched.
     */
    private static void vignette(NativeImage image, int x, int y, int w, int h) {
        float cx = x + w / 2.0f;
        float cy = y + h / 2.0f;
        float maxD = (cx - x) * (cx - x) + (cy - y) * (cy - y);
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                float dx = col - cx;
                float dy = row - cy;
                float d = dx * dx + dy * dy;
                float f = 1.0f - 0.5f * (d / maxD);
                if (f >= 0.999f) continue;
                image.setPixelRGBA(col, row,
                    BitmapFont.argbToAbgr(mul(abgrToArgb(image.getPixelRGBA(col, row)), Math.max(0.0f, f))));
            }
        }
    }

    private static void powerLed(NativeImage image, int x, int y, int argb, long tick, boolean on) {
        // Pulses alpha between 80 and 240; the clamp keeps the value within a byte. An off LED
        // uses a fixed 90.
        int a = on ? Math.max(0, Math.min(255, 160 + (int) (80 * Math.sin(tick * 0.2)))) : 90;
        int c = withAlpha(argb, a);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) blend(image, x + col, y + row, c);
    }

    // ====== Pixel helpers ==================================================

    private static void setPx(NativeImage image, int x, int y, int argb) {
        // Out-of-bounds pixels are silently dropped, so shapes may cross the image edge without
        // checks by the caller.
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return;
        image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(argb));
    }

    private static void blend(NativeImage image, int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return;
        // Alpha 0 leaves the pixel unchanged and 255 overwrites it; anything else mixes linearly
        // and writes an opaque result. At a = 16, a source of 255 over a destination of 0 gives
        // 16.
        int a = (argb >>> 24) & 0xFF;
        if (a == 0) return;
        if (a == 255) { image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(argb)); return; }
        int dst = abgrToArgb(image.getPixelRGBA(x, y));
        int r = (((argb >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * (255 - a)) / 255;
        int g = (((argb >> 8) & 0xFF) * a + ((dst >> 8) & 0xFF) * (255 - a)) / 255;
        int b = ((argb & 0xFF) * a + (dst & 0xFF) * (255 - a)) / 255;
        image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(0xFF000000 | (r << 16) | (g << 8) | b));
    }

    private static int withAlpha(int rgb, int alpha) { return ((alpha & 0xFF) << 24) | (rgb & 0x00FFFFFF); }
    /**
     * Scales each RGB channel to 35%; used for the badge background.
     */
    private static int dark(int rgb) { return mul(rgb, 0.35f); }

    /**
     * Channels are truncated and capped at 255, and alpha passes through unchanged.
     */
    private static int mul(int argb, float f) {
        int a = (argb >>> 24) & 0xFF;
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Swapping the red and blue channels is its own inverse.
    private static int abgrToArgb(int abgr) { return BitmapFont.argbToAbgr(abgr); }

    /**
     * The heading tape feeds this values from 0 to 33, so 3 becomes "03".
     */
    private static String pad2(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    /**
     * Wraps negative values into 0–359 before padding; -10 becomes 350 and shows as "350".
     */
    private static String pad3(int value) {
        return String.format("%03d", (value % 360 + 360) % 360);
    }

    // ====== Housekeeping ===================================================

    private static void cleanupStale(long now) {
        // Removes through the iterator so the map can shrink while it is being iterated.
        Iterator<Map.Entry<BlockPos, Entry>> iterator = TEXTURES.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // Entries unused for more than 200 ticks, or last used at a later game time than now,
            // are freed.
            if (now - entry.lastAccessTick > MAX_IDLE_TICKS || now < entry.lastAccessTick) {
                release(entry);
                iterator.remove();
            }
        }
    }

    /**
     * Unregisters the location before closing the texture. Any exception is swallowed, so one
     * failure does not halt the sweep, which has already decided to drop the entry.
     */
    private static void release(Entry entry) {
        try {
            Minecraft.getInstance().getTextureManager().release(entry.location);
            entry.dynamicTexture.close();
        } catch (Exception ignored) {}
    }

    /**
     * Without a loaded level the time is 0, which keeps the update and cleanup checks working.
     */
    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null ? mc.level.getGameTime() : 0L;
    }

    /**
     * lastAccessTick is set when the entry is created. lastUpdateTick and lastState change only on
     * a redraw.
     */
    private static final class Entry {
        NativeImage image;
        DynamicTexture dynamicTexture;
        ResourceLocation location;
        long lastUpdateTick = Long.MIN_VALUE;
        long lastAccessTick;
        VccMk2VisualState lastState;
    }
}
