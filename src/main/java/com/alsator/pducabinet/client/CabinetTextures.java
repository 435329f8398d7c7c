/*
 * Keeps one dynamic 512 by 256 texture per owner object, keyed by identity, and repaints it from
 * the readout only when the readout no longer equals the one last shown. Every lookup stamps the
 * entry's time and prunes other entries unused for over 20 seconds, releasing their GPU textures.
 * Entries are created on demand, so clearing the cache only makes the next lookups rebuild and
 * repaint.
 */
package com.alsator.pducabinet.client;

import com.alsator.pducabinet.CabinetFace;
import com.alsator.pducabinet.CabinetReadout;
import com.alsator.pducabinet.CabinetSurface;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-cabinet {@link DynamicTexture} cache: draws the readout via
 * {@link CabinetFace} and re-uploads the bitmap only when the readout changes.
 */
final class CabinetTextures {
    private static final Map<Object, Entry> CACHE = new IdentityHashMap<>();
    private static final Object ITEM = new Object();

    private static final class Entry {
        final DynamicTexture texture = new DynamicTexture(512, 256, true);
        final ResourceLocation location =
            Minecraft.getInstance().getTextureManager().register("pdu_cabinet", texture);
        CabinetReadout shown;
        long touched;
    }

    private CabinetTextures() {
    }

    /** Returns the up-to-date panel texture for this cabinet read-out. */
    static ResourceLocation get(Object owner, CabinetReadout readout) {
        Entry entry = CACHE.computeIfAbsent(owner, key -> new Entry());
        entry.touched = System.currentTimeMillis();
        // shown starts null, so a new entry always paints on its first lookup.
        if (!readout.equals(entry.shown)) {
            CabinetSurface surface = CabinetFace.atlas(readout);
            NativeImage image = entry.texture.getPixels();
            if (image != null) {
                for (int y = 0; y < surface.height; y++) {
                    for (int x = 0; x < surface.width; x++) {
                        int argb = surface.pixels[y * surface.width + x];
                        // Swaps the red and blue bytes; for example 0xFF112233 becomes 0xFF332211.
                        image.setPixelRGBA(x, y, (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
                    }
                }
                entry.texture.upload();
                // Recorded only after a successful upload, so a missing pixel buffer is retried on
                // the next lookup.
                entry.shown = readout;
            }
        }
        // Any entry not drawn for 20 s is dropped and its GPU texture freed.
        Iterator<Map.Entry<Object, Entry>> stale = CACHE.entrySet().iterator();
        while (stale.hasNext()) {
            Entry e = stale.next().getValue();
            // Measured against the caller's fresh timestamp, so the entry just looked up is never
            // removed.
            if (entry.touched - e.touched > 20_000L) {
                Minecraft.getInstance().getTextureManager().release(e.location);
                stale.remove();
            }
        }
        return entry.location;
    }

    /** Panel texture for the item form, showing an empty readout. */
    static ResourceLocation item() {
        return get(ITEM, CabinetReadout.empty());
    }

    /** Drop every texture, forcing a redraw of all live cabinets. */
    static void clear() {
        for (Entry entry : CACHE.values()) {
            Minecraft.getInstance().getTextureManager().release(entry.location);
        }
        CACHE.clear();
    }
}
