/*
 * Keeps one screen bitmap per Smart Home panel position, creating it on first request and
 * redrawing it only when the panel's shown state changes or enough game ticks pass. The renderer
 * calls getOrUpdateTexture each frame. It looks up or creates the cached entry, compares a
 * signature string of the displayed values, and if needed rasterises the whole face into the
 * entry's image and uploads it. The cache is a static map shared by all panels, so every request
 * also advances one shared counter that periodically frees textures no panel has asked for
 * recently. disposeFor and disposeAll release textures explicitly.
 */
package com.alsator.renderer;

import com.alsator.block.SmartHomePanelBlock;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.power.FeRates;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Owns the front-face screen texture of each live Smart Home panel: a
 * {@link DynamicTexture} registered under a per-panel {@link ResourceLocation},
 * keyed by {@link BlockPos}.
 *
 * The face is drawn with {@link HiFiCanvas} and {@link HiFiFont}: a light ground, a white
 * card with a soft drop shadow holding a circular on/total readout arc, and two pills for
 * the power draw and the status. It is rasterised into a {@link NativeImage} at the face's
 * aspect ({@link #W} x {@link #H}) and redrawn when the shown state changes.
 *
 * Thread safety: all GL/texture work runs on the render thread.
 */
@OnlyIn(Dist.CLIENT)
public final class SmartHomeFaceTextureManager {

    /**
     * Static utility only; all state lives in the static cache below.
     */
    private SmartHomeFaceTextureManager() {}

    // The face quad is 8x10 model px -> 0.5 x 0.625 UV ratio. The texture is 256 wide and 320
    // tall (8:10) so the bitmap fills the face with no letterboxing - the glyphs read big.
    private static final int W = 256;
    private static final int H = 320;

    // --- palette ---
    private static final int GROUND_TOP = 0xFFFFFFFF;  // white top of the ground gradient
    /**
     * Bottom of the ground gradient that verticalGradient blends to from GROUND_TOP.
     */
    private static final int GROUND_BOTTOM = 0xFFE8F0EB;
    private static final int CARD = 0xFFFFFFFF;       // opaque white display card
    private static final int LINE = 0xFFE2EAE5;        // calm hairline rule
    private static final int TRACK = 0xFFE4EDE8;       // ring track on the light ground
    private static final int TEXT = 0xFF0F1A14;        // near-black ink
    private static final int TEXT_DIM = 0xFF5B6B62;    // secondary text
    private static final int GREEN = 0xFF18A957;       // normal accent
    private static final int AMBER = 0xFFE0A03A;       // alert accent
    private static final int SHADOW = 0x38101C15;     // soft floating drop shadow

    // Redraw at least every IDLE_REDRAW_TICKS; release a texture not requested for
    // MAX_IDLE_TICKS; look for such textures every CLEANUP_INTERVAL requests.
    private static final int IDLE_REDRAW_TICKS = 100;
    /**
     * Must stay well above IDLE_REDRAW_TICKS, since any panel still rendered refreshes
     * lastAccessTick on every request.
     */
    private static final int MAX_IDLE_TICKS = 400;
    private static final int CLEANUP_INTERVAL = 200;

    /**
     * Cached state for one panel position. The image is drawn into, then pushed to the GPU through
     * the texture, and the renderer binds the texture by location.
     */
    private static final class Entry {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation location;
        long lastAccessTick;
        long lastDrawTick = Long.MIN_VALUE;
        /**
         * Empty never matches a real signature, which always contains "|", so the first request
         * after creation always draws.
         */
        String signature = "";
    }

    /**
     * Accessed without locking, so every caller must be on the render thread.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    /**
     * Counts requests from all panels together, not per panel.
     */
    private static int cleanupCounter;

    /** Returns the {@link ResourceLocation} for a HiFi panel, rasterising a {@link DynamicTexture}.
     *  Returns null if creation fails. */
    public static ResourceLocation getOrUpdateTexture(SmartHomePanelBE be) {
        BlockPos pos = be.getBlockPos();
        // Entries are keyed by position, so a different panel placed at the same position reuses
        // the same texture.
        Entry entry = ENTRIES.get(pos);
        if (entry == null) {
            entry = create(pos);
            // Nothing is cached on failure, so creation is retried on the next request.
            if (entry == null) return null;
            ENTRIES.put(pos, entry);
        }
        // With no level loaded the time reads 0, which makes the idle and stale checks compare
        // against 0.
        long now = gameTime();
        entry.lastAccessTick = now;

        // Redraw when the shown state changes, or after IDLE_REDRAW_TICKS anyway.
        String sig = signatureOf(be);
        boolean changed = !sig.equals(entry.signature);
        // Example: drawn at tick 1000, a request at tick 1100 gives 100 >= 100 and forces a redraw
        // even with an unchanged signature.
        boolean idleElapsed = (now - entry.lastDrawTick) >= IDLE_REDRAW_TICKS;
        if (changed || idleElapsed) {
            entry.signature = sig;
            entry.lastDrawTick = now;
            draw(entry, be);
        }

        // Runs after this panel's own draw, and may also free other panels' textures; this panel's
        // was just touched, so it survives.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(now);
        }
        return entry.location;
    }

    /** What visibly differs between frames; anything not captured is re-drawn anyway by the idle tick. */
    private static String signatureOf(SmartHomePanelBE be) {
        // The band is included because it switches the accent colour and the status pill text.
        return be.houseName().getString() + "|"
                + be.shownOn() + "/" + be.shownDevices() + "|"
                + be.shownDrawFe() + "|"
                + band(be) + "|" + be.shownStarved() + "|" + be.shownRunning();
    }

    /** The status pill's text: on an alert "nothing found" for an empty fleet, the count without
     *  power, or "alert"; otherwise the count running, or "live". */
    static String pillText(boolean offPalette, int devices, int starved, int running) {
        // Example: alert with 3 devices and 2 starved gives "2 no power"; no alert with 0 running
        // gives "live".
        if (offPalette) return devices == 0 ? "nothing found" : (starved > 0 ? starved + " no power" : "alert");
        return running > 0 ? running + " running" : "live";
    }

    private static SmartHomePanelBlock.Screen band(SmartHomePanelBE be) {
        BlockState st = be.getBlockState();
        // Falls back to DARK when the block state lacks the SCREEN property, rather than letting
        // getValue throw.
        return st.hasProperty(SmartHomePanelBlock.SCREEN) ? st.getValue(SmartHomePanelBlock.SCREEN)
                : SmartHomePanelBlock.Screen.DARK;
    }

    /** Rasterise the whole front face: ground, header, the card with the on/total readout arc,
     *  and the two pills. */
    private static void draw(Entry entry, SmartHomePanelBE be) {
        NativeImage img = entry.image;
        int devices = Math.max(0, be.shownDevices());
        // Clamps on into 0..devices so the arc never overshoots. Example: shownOn 7 with 5 devices
        // draws 5 and a full ring.
        int on = Math.max(0, Math.min(be.shownOn(), devices));

        SmartHomePanelBlock.Screen band = band(be);
        // An alert band turns the accent amber instead of green.
        boolean offPalette = band == SmartHomePanelBlock.Screen.ALERT;
        int accent = offPalette ? AMBER : GREEN;

        HiFiCanvas.verticalGradient(img, GROUND_TOP, GROUND_BOTTOM);

        // Header: status dot in the accent colour + the panel's name on one line.
        int hdrCy = 33;
        // The header text starts at y = hdrCy - 7 = 26, so the 15-unit-tall name is vertically
        // centred on the 7-radius dot.
        HiFiCanvas.dot(img, 27, hdrCy, 7, accent);
        // Clip the panel's name to the header's width.
        HiFiFont.draw(img, HiFiFont.clip(be.houseName().getString(), 15f, 174f),
                44f, hdrCy - 7f, 15f, 2.4f, TEXT_DIM);

        // White card for the readout: drop shadow, fill, hairline edge.
        HiFiCanvas.dropShadow(img, 16f, 56f, 224f, 166f, 28f, 10f, 5f, SHADOW);
        // The card spans x 16..240 and y 56..222, leaving 16 px margins at the 256-wide edges.
        HiFiCanvas.fillRoundRect(img, 16f, 56f, 224f, 166f, 28f, CARD);
        HiFiCanvas.strokeRoundRect(img, 16f, 56f, 224f, 166f, 28f, 1f, LINE);
        // === "Devices on" - a radial completion ring (fraction of the fleet on) ===
        //  - a faint full track, the lit arc sweeps from 12 o'clock clockwise through the on/total
        //    fraction, and at 100% it closes into a ring. The lit arc uses the accent colour.
        float cx = W / 2f, cy = 128f, radius = 52f, stroke = 14f;
        HiFiCanvas.ring(img, cx, cy, radius, stroke, TRACK);
        if (devices > 0 && on > 0) {
            // Example: 3 of 4 on gives frac 0.75, so the arc runs from -90 to 180 degrees, a
            // 270-degree sweep.
            float frac = (float) on / devices;
            HiFiCanvas.arc(img, cx, cy, radius, -90f, -90f + 360f * frac, stroke, accent);
        }
        // The "on" count, centred in the ring: a dimmed "0" for an empty fleet, otherwise the
        // count in solid ink. The caption reads "nothing found" for an empty fleet, "of N on" else.
        if (devices == 0) {
            HiFiFont.drawCentred(img, "0", cx, cy - 30f, 60f, 8f, TEXT_DIM);
        } else {
            HiFiFont.drawCentred(img, Integer.toString(on), cx, cy - 30f, 60f, 8.5f, TEXT);
        }
        // The caption sits below the ring, whose outer edge reaches about cy + 59 with radius 52
        // plus half the 14 stroke.
        HiFiFont.drawCentred(img, devices == 0 ? "nothing found" : "of " + devices + " on",
                cx, cy + 68f, 13f, 2.1f, TEXT_DIM);

        // === Two pills ===
        //  - left: the current power draw per tick, on white
        //  - right: the status text (see pillText), on the accent colour
        int drawFe = be.shownDrawFe();
        String rate = FeRates.perTick(drawFe);
        // The left pill spans x 16..146 and the right one x 154..240, an 8 px gap with both
        // aligned to the card's edges.
        drawPill(img, 16f, 240f, 130f, 54f, CARD, LINE, rate, TEXT);
        String status = pillText(offPalette, devices, be.shownStarved(), be.shownRunning());
        drawPill(img, 154f, 240f, 86f, 54f, accent, accent, status, 0xFFFFFFFF);

        // The image is only CPU-side until uploaded; skipping this would leave the previous frame
        // on screen.
        entry.texture.upload();
        // Blur on, mipmaps off, so the scaled-down face is smoothed without extra mip levels.
        entry.texture.setFilter(true, false);
    }

    /** A rounded pill (fill + stroke, drop shadow) with one autofitted, centred line of text. */
    private static void drawPill(NativeImage img, float x, float y, float w, float h,
                                  int fill, int stroke, String text, int textColor) {
        // Radius of half the height makes the ends full semicircles.
        float r = h / 2f;
        HiFiCanvas.dropShadow(img, x, y, w, h, r, 8f, 4f, SHADOW);
        HiFiCanvas.fillRoundRect(img, x, y, w, h, r, fill);
        HiFiCanvas.strokeRoundRect(img, x, y, w, h, r, 1f, stroke);
        // Autofit: shrink the scale until the line fits inside the pill, then centre it.
        float scale = 17f;
        while (scale > 9f && HiFiFont.width(text, scale) > w - 22f) scale -= 0.5f;
        // Centres the glyph box, taken as scale units tall, vertically in the pill.
        float top = y + (h - scale) / 2f;
        // Stroke weight follows the scale but never drops below 1.8. At scale 17 it is about 2.6;
        // at the floor of 9 it is 1.8.
        HiFiFont.drawCentred(img, text, x + w / 2f, top, scale, Math.max(1.8f, scale / 6.5f), textColor);
    }

    private static Entry create(BlockPos pos) {
        try {
            NativeImage img = new NativeImage(W, H, false);
            DynamicTexture texture = new DynamicTexture(img);
            Entry entry = new Entry();
            entry.image = img;
            entry.texture = texture;
            // The name embeds the coordinates so each panel position registers a distinct texture.
            entry.location = Minecraft.getInstance().getTextureManager().register(
                    "create_stats/smart_home_face_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(), texture);
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    private static void cleanupStale(long now) {
        Iterator<Map.Entry<BlockPos, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            // Strictly greater, so an entry last touched at 1000 is freed at 1401 but not at 1400.
            if (now - e.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(e);
                // Removing through the iterator avoids a concurrent modification while walking the
                // map.
                it.remove();
            }
        }
    }

    private static void dispose(Entry entry) {
        try {
            // Release drops the registration by location; close frees the texture and its image.
            Minecraft.getInstance().getTextureManager().release(entry.location);
            entry.texture.close();
        } catch (Exception ignored) {
        }
    }

    /** Free every cached panel texture. */
    public static void disposeAll() {
        for (Entry e : ENTRIES.values()) dispose(e);
        // Clearing after disposal means later requests start from fresh entries.
        ENTRIES.clear();
    }

    /** Free one panel's texture. */
    public static void disposeFor(BlockPos pos) {
        Entry e = ENTRIES.remove(pos);
        if (e != null) dispose(e);
    }

    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }
}
