/*
 * Keeps one 512×384 CPU image and its registered GPU texture per projector block position,
 * redrawing it from the projector's channel data at a low rate. Callers use getOrUpdateTexture on
 * each render: it creates the entry on first use, records the access time, redraws at most every 5
 * game ticks unless the entry is marked dirty, and on every 100th call sweeps out entries idle
 * longer than 200 ticks. markDirty forces the next call to redraw, while cleanup and cleanupAll
 * close textures immediately. All state lives in static fields shared by every projector.
 */
package com.alsator.renderer;

import com.alsator.CreateStats;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.HologramSettings;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Manages per-projector dynamic textures.
 * Each projector gets its own NativeImage + DynamicTexture, updated at low frequency.
 * Auto-cleans textures that haven't been accessed for a long time.
 */
@OnlyIn(Dist.CLIENT)
public final class ProjectorTextureManager {

    private ProjectorTextureManager() {
    }

    /**
     * Keyed by block position, so a new projector placed at the same position reuses the existing
     * entry.
     */
    private static final Map<BlockPos, TextureEntry> textures = new HashMap<>();
    /**
     * At 20 game ticks per second this allows at most four redraws per second per projector.
     */
    private static final int UPDATE_INTERVAL = 5; // ticks
    private static final int TEX_WIDTH = 512;
    private static final int TEX_HEIGHT = 384;
    /**
     * An entry is dropped only when the gap is strictly greater than this, as checked in
     * cleanupStale.
     */
    private static final int MAX_IDLE_TICKS = 200; // cleanup after 10s idle
    private static int cleanupCounter = 0;
    /**
     * Counts calls to getOrUpdateTexture across all projectors, not ticks, so sweeps run more
     * often when more projectors are rendered.
     */
    private static final int CLEANUP_INTERVAL = 100; // check cleanup every 100 renders

    /**
     * Get or create the dynamic texture for a projector, updating it if needed.
     * Returns the ResourceLocation of the texture, or null if it could not be created.
     */
    public static ResourceLocation getOrUpdateTexture(HolographicProjectorBE be) {
        BlockPos pos = be.getBlockPos();
        TextureEntry entry = textures.get(pos);

        if (entry == null) {
            entry = createEntry(pos);
            if (entry == null) return null;
            textures.put(pos, entry);
        }

        // Comes from the client level when one is loaded, otherwise from wall-clock time converted
        // to ticks.
        long gameTime = getGameTime();
        entry.lastAccessTick = gameTime;

        // Update texture at intervals
        if (gameTime - entry.lastUpdateTick >= UPDATE_INTERVAL || entry.needsRedraw) {
            updateTexture(entry, be);
            entry.lastUpdateTick = gameTime;
            entry.needsRedraw = false;
        }

        // Periodic cleanup of stale entries
        cleanupCounter++;
        if (cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale();
        }

        return entry.location;
    }

    /**
     * Mark a projector's texture as needing redraw.
     */
    public static void markDirty(BlockPos pos) {
        // Does nothing when no entry exists yet, which loses nothing because new entries start out
        // needing a redraw.
        TextureEntry entry = textures.get(pos);
        if (entry != null) {
            entry.needsRedraw = true;
        }
    }

    /**
     * Remove and close a projector's texture.
     */
    public static void cleanup(BlockPos pos) {
        // Removing the entry means a later getOrUpdateTexture call builds and registers a fresh
        // texture.
        TextureEntry entry = textures.remove(pos);
        if (entry != null) {
            disposeEntry(entry);
        }
    }

    /**
     * Cleanup all projector textures.
     */
    public static void cleanupAll() {
        // disposeEntry logs RuntimeExceptions instead of throwing, so one failing texture cannot
        // stop the loop before clear().
        for (TextureEntry entry : textures.values()) {
            disposeEntry(entry);
        }
        textures.clear();
    }

    private static TextureEntry createEntry(BlockPos pos) {
        NativeImage image = null;
        try {
            image = new NativeImage(TEX_WIDTH, TEX_HEIGHT, false);
            DynamicTexture dynTex = new DynamicTexture(image);

            // Registered under a name built from the coordinates, e.g. position (10, 64, -3) gives
            // create_stats/projector_10_64_-3, so each projector has its own texture.
            String texPath = "create_stats/projector_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
            ResourceLocation location = Minecraft.getInstance()
                    .getTextureManager().register(texPath, dynTex);

            TextureEntry entry = new TextureEntry();
            entry.image = image;
            entry.dynTex = dynTex;
            entry.location = location;
            entry.lastUpdateTick = 0;
            entry.lastAccessTick = getGameTime();
            entry.needsRedraw = true;
            return entry;
        } catch (Exception e) {
            CreateStats.LOGGER.warn("Failed to create projector texture for {}", pos, e);
            if (image != null) {
                image.close();
            }
            return null;
        }
    }

    /**
     * Update the texture with current visible channel data, applying hologram settings.
     */
    private static void updateTexture(TextureEntry entry, HolographicProjectorBE be) {
        HologramSettings settings = be.getHologramSettings();
        DisplayTheme theme = settings.getDisplayTheme();
        List<HolographicProjectorBE.DataChannel> allChannels = be.getActiveChannels();

        // Apply channel visibility filter
        List<HolographicProjectorBE.DataChannel> channels = new ArrayList<>();
        for (HolographicProjectorBE.DataChannel ch : allChannels) {
            if (!settings.getHiddenChannelIds().contains(ch.getId())) {
                channels.add(ch);
            }
        }

        // When nothing is visible, the whole image is filled with the theme's graph background and
        // uploaded, so old content does not remain.
        if (channels.isEmpty()) {
            TextureGraphRenderer.fillRect(entry.image, 0, 0, TEX_WIDTH, TEX_HEIGHT, theme.graphBg);
            entry.dynTex.upload();
            return;
        }

        int channelCount = channels.size();

        // Apply cycle interval: compute which page to show
        int cyclePage = 0;
        int cycleInterval = settings.getCycleInterval();
        if (channelCount > 1 && cycleInterval > 0 && be.getLevel() != null) {
            long gameTime = be.getLevel().getGameTime();
            cyclePage = (int) ((gameTime / cycleInterval) % channelCount);
        }
        // Keeps the page a valid index into the filtered list.
        cyclePage = Math.min(cyclePage, channelCount - 1);

        HolographicProjectorBE.DataChannel displayChannel = channels.get(cyclePage);

        // Find original index in activeChannels
        int origIndex = cyclePage;
        List<HolographicProjectorBE.DataChannel> allActive = allChannels;
        for (int i = 0; i < allActive.size(); i++) {
            if (allActive.get(i).getId().equals(displayChannel.getId())) {
                origIndex = i;
                break;
            }
        }

        // Build StatsDisplaySettings from hologram settings for rendering
        StatsDisplaySettings renderSettings = buildRenderSettings(settings);

        TextureGraphRenderer.renderProjectorPage(
                entry.image, displayChannel, origIndex, cyclePage, channelCount,
                theme, renderSettings
        );
        // Copies the redrawn CPU image to the GPU texture; without it the drawing would not become
        // visible.
        entry.dynTex.upload();
    }

    /**
     * Convert HologramSettings to StatsDisplaySettings for the texture renderer.
     */
    private static StatsDisplaySettings buildRenderSettings(HologramSettings hs) {
        // Only these five settings are copied; everything else keeps the StatsDisplaySettings
        // defaults.
        StatsDisplaySettings ss = new StatsDisplaySettings();
        ss.setGraphType(mapDisplayModeToGraphType(hs.getDisplayMode()));
        ss.setTimeRange(hs.getTimeRange());
        ss.setShowGrid(hs.isShowGrid());
        ss.setShowAxisLabels(hs.isShowLabels());
        ss.setDisplayTheme(hs.getDisplayTheme());
        return ss;
    }

    private static StatsDisplaySettings.GraphType mapDisplayModeToGraphType(HologramDisplayMode mode) {
        // BAR_3D and GAUGE_3D have their own graph types; every other mode is drawn as a line
        // chart.
        return switch (mode) {
            case BAR_3D -> StatsDisplaySettings.GraphType.BAR_CHART;
            case GAUGE_3D -> StatsDisplaySettings.GraphType.GAUGE;
            default -> StatsDisplaySettings.GraphType.LINE_CHART;
        };
    }

    private static void cleanupStale() {
        long gameTime = getGameTime();
        // Removes entries through the iterator, so the map can be changed during the loop without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<BlockPos, TextureEntry>> it = textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, TextureEntry> e = it.next();
            if (gameTime - e.getValue().lastAccessTick > MAX_IDLE_TICKS) {
                disposeEntry(e.getValue());
                it.remove();
            }
        }
    }

    /**
     * Only the DynamicTexture is closed here; the entry's image field is not closed separately.
     */
    private static void disposeEntry(TextureEntry entry) {
        try {
            if (entry.location != null) {
                Minecraft.getInstance().getTextureManager().release(entry.location);
            }
            if (entry.dynTex != null) {
                entry.dynTex.close();
            }
        } catch (RuntimeException e) {
            CreateStats.LOGGER.warn("Failed to dispose projector texture", e);
        }
    }

    private static long getGameTime() {
        if (Minecraft.getInstance().level != null) {
            return Minecraft.getInstance().level.getGameTime();
        }
        // Used when no level is loaded: 50 ms per tick turns wall-clock milliseconds into
        // tick-sized steps.
        return System.currentTimeMillis() / 50;
    }

    /**
     * Mutable per-projector record; the tick fields hold values from getGameTime.
     */
    private static class TextureEntry {
        NativeImage image;
        DynamicTexture dynTex;
        ResourceLocation location;
        long lastUpdateTick;
        long lastAccessTick;
        boolean needsRedraw;
    }
}
