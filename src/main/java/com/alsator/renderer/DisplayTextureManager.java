/*
 * Keeps one client-side dynamic texture per display panel position. The texture is created on
 * first request and redrawn when at least a few game ticks have passed or when it is marked dirty.
 * Textures not requested for a while are freed. Each redraw first derives a panel state from the
 * block entity's channels and sources, debounced over several redraws. It then takes the first
 * rendering path that succeeds: a custom layout, a specialized instrument panel, a dashboard, or
 * one cycled page of channels. State visuals are overlaid last and the image is uploaded. All
 * cache state is held in shared static maps, and disposeTexture and disposeAll release both the
 * textures and the per-position needle physics.
 */
package com.alsator.renderer;

import com.alsator.CreateStats;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.dashboard.DashboardLayoutEngine;
import com.alsator.dashboard.DashboardRenderer;
import com.alsator.display.MetricContract;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.instrument.InstrumentRenderDispatcher;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DisplayTextureManager {
    /**
     * Per-position cache; an entry stays until disposeTexture, disposeAll or idle cleanup removes
     * it.
     */
    private static final Map<BlockPos, TextureEntry> textures = new HashMap<>();
    /**
     * Minimum game ticks between timed redraws; for example, a last update at tick 100 makes tick
     * 105 the next timed redraw.
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 5;
    private static final int DEFAULT_RESOLUTION = 256;
    /**
     * Entries not requested for more than this many ticks are freed by cleanupStaleTextures.
     */
    private static final int MAX_IDLE_TICKS = 200;
    /**
     * Counts getOrUpdateTexture calls across all panels, not ticks, so cleanup runs once per 100
     * requests.
     */
    private static int cleanupCounter = 0;
    private static final int CLEANUP_INTERVAL = 100;
    /**
     * Ticks since the newest source data after which a panel with no active source is reported
     * STALE.
     */
    private static final long SOURCE_IDLE_TIMEOUT = 600;

    /**
     * States produced by detectPanelState, committed by updateTexture after debouncing, and passed
     * to PanelAnimationRenderer for overlay visuals.
     */
    public enum PanelState {
        UNCONFIGURED,
        SETUP_REQUIRED,
        AWAITING_DATA,
        BOOTING,
        LIVE,
        STALE,
        ERROR;

        public boolean shouldAnimate() {
            return this == BOOTING || this == LIVE || this == SETUP_REQUIRED;
        }

        public boolean isHealthy() {
            return this == LIVE || this == BOOTING;
        }
    }

    /**
     * Per-panel cache record: the CPU image, the GPU texture wrapping it, its registered location,
     * ticks used for redraw timing and eviction, and the debounced state machine.
     */
    private static class TextureEntry {
        NativeImage image;
        DynamicTexture dynamicTexture;
        ResourceLocation textureLocation;
        long lastUpdateTick;
        long lastAccessTick;
        boolean needsRedraw;
        int texWidth;
        int texHeight;
        
        /**
         * currentState is the committed state that is drawn; a differing detected state must
         * persist over several redraws before it replaces this one.
         */
        PanelState currentState = PanelState.UNCONFIGURED;
        PanelState previousState = PanelState.UNCONFIGURED;
        long stateTransitionTick = 0;
        /**
         * Boot progress in percent, from 0 to 100, recomputed on each redraw while BOOTING.
         */
        int bootAnimationProgress = 0;
        /**
         * Counts consecutive redraws in which the detected state differed from currentState; it
         * resets whenever they match.
         */
        int stateStabilityCounter = 0;
    }

    private DisplayTextureManager() {}

    /**
     * Returns the texture location to draw, or null when the texture could not be created. The
     * entry is created lazily and lastAccessTick is stamped so cleanup keeps it. A redraw happens
     * when DEFAULT_UPDATE_INTERVAL ticks have passed or a redraw was requested.
     */
    public static ResourceLocation getOrUpdateTexture(StatsDisplayPanelBE be, float partialTicks) {
        BlockPos pos = be.getBlockPos();
        TextureEntry entry = textures.get(pos);

        if (entry == null) {
            entry = createTextureEntry(be);
            if (entry == null) {
                // Nothing is cached on failure, so the next call tries creation again.
                return null;
            }
            textures.put(pos, entry);
        }

        entry.lastAccessTick = getGameTime();

        long currentTick = getGameTime();
        // A new entry has lastUpdateTick 0 and needsRedraw true, so its first call redraws again
        // even though creation already drew it once.
        if (currentTick - entry.lastUpdateTick >= DEFAULT_UPDATE_INTERVAL || entry.needsRedraw) {
            entry.needsRedraw = false;
            updateTexture(entry, be);
            entry.lastUpdateTick = currentTick;
        }

        cleanupCounter++;
        if (cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            // Cleanup may free entries for other positions; the current entry was just stamped, so
            // it survives.
            cleanupStaleTextures();
        }

        return entry.textureLocation;
    }

    /**
     * Requests a redraw on the next getOrUpdateTexture for this position; does nothing when no
     * texture exists yet.
     */
    public static void markDirty(BlockPos pos) {
        TextureEntry entry = textures.get(pos);
        if (entry != null) {
            entry.needsRedraw = true;
        }
    }

    /**
     * Frees the texture and drops needle physics for the position; a later getOrUpdateTexture
     * builds a fresh entry.
     */
    public static void disposeTexture(BlockPos pos) {
        TextureEntry entry = textures.remove(pos);
        if (entry != null) {
            disposeEntry(entry);
        }
        NeedlePhysicsRegistry.remove(pos);
    }

    /**
     * Frees every cached texture and also clears needle physics and topology renderer state.
     */
    public static void disposeAll() {
        for (TextureEntry entry : textures.values()) {
            disposeEntry(entry);
        }
        textures.clear();
        NeedlePhysicsRegistry.clear();
        TopologyRenderer.disposeAll();
    }

    /**
     * Sizes the image at 256 pixels per multiblock cell, capped at 1024 per side; for example, a
     * 3x5 panel gets 768x1024 because 1280 is clamped. The texture is registered under a name
     * built from the position and drawn once. Returns null if any step throws.
     */
    private static TextureEntry createTextureEntry(StatsDisplayPanelBE be) {
        int multiblockWidth = be.getMultiblockWidth();
        int multiblockHeight = be.getMultiblockHeight();

        int resolution = DEFAULT_RESOLUTION;
        int texWidth = resolution * multiblockWidth;
        int texHeight = resolution * multiblockHeight;

        texWidth = Math.min(texWidth, 1024);
        texHeight = Math.min(texHeight, 1024);

        try {
            NativeImage image = new NativeImage(texWidth, texHeight, false);
            DynamicTexture dynTex = new DynamicTexture(image);
            BlockPos pos = be.getBlockPos();
            String textureName = "create_stats/panel_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();

            ResourceLocation location = Minecraft.getInstance().getTextureManager().register(textureName, dynTex);

            TextureEntry entry = new TextureEntry();
            entry.image = image;
            entry.dynamicTexture = dynTex;
            entry.textureLocation = location;
            entry.lastUpdateTick = 0;
            entry.lastAccessTick = getGameTime();
            entry.needsRedraw = true;
            entry.texWidth = texWidth;
            entry.texHeight = texHeight;

            updateTexture(entry, be);

            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Full redraw pipeline. The state is resolved first so the overlays use the committed state,
     * then channels are filtered, then the first successful path draws. Every path ends by
     * applying state visuals and uploading, so the GPU copy matches the image.
     */
    private static void updateTexture(TextureEntry entry, StatsDisplayPanelBE be) {
        List<StatsDisplayPanelBE.DataChannel> allChannels = be.getActiveChannels();
        long gameTime = getGameTime();
        
        PanelState detectedState = detectPanelState(be, entry, gameTime);
        
        // Debounce: the detected state is committed only on the fourth consecutive redraw that
        // differs, because the counter must already be 3; any matching redraw resets the count.
        if (entry.currentState != detectedState) {
            if (entry.stateStabilityCounter < 3) {
                entry.stateStabilityCounter++;
            } else {
                entry.previousState = entry.currentState;
                entry.currentState = detectedState;
                entry.stateTransitionTick = gameTime;
                entry.stateStabilityCounter = 0;
                // Committing restarts the transition clock and boot progress used just below.
                entry.bootAnimationProgress = 0;
                entry.needsRedraw = true;
            }
        } else {
            entry.stateStabilityCounter = 0;
        }
        
        if (entry.currentState == PanelState.BOOTING) {
            long elapsed = gameTime - entry.stateTransitionTick;
            // The boot animation spans 40 ticks; for example, 10 ticks after entering BOOTING
            // gives 10*100/40 = 25 percent, and from 40 ticks on it stays at 100.
            entry.bootAnimationProgress = Math.min(100, (int)(elapsed * 100 / 40));
            if (entry.bootAnimationProgress < 100) {
                entry.needsRedraw = true;
            }
        }
        
        StatsDisplaySettings settings = be.getSettings();
        StatsDisplaySettings.DisplayMode mode = settings.getDisplayMode();
        StatsDisplaySettings.GraphType type = settings.getGraphType();
        
        // Topology drawing reads the current block entity from TopologyRenderer, so it is set
        // before any path draws and cleared afterwards.
        if (settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY) {
            TopologyRenderer.setCurrentBE(be);
        }
        
        List<StatsDisplayPanelBE.DataChannel> visibleChannels = collectVisibleChannels(be, allChannels, settings);
        String preferredSourceId = resolvePreferredSourceId(be, settings, visibleChannels);
        // These graph types are drawn as generic widgets: they skip the specialized instrument
        // path and the dashboard layout, and they always cycle pages.
        boolean useGenericWidget = type == StatsDisplaySettings.GraphType.TRAIN_MAP
            || type == StatsDisplaySettings.GraphType.EFFICIENCY
            || type == StatsDisplaySettings.GraphType.TOPOLOGY;
        
        // A custom layout takes priority when it is enabled and its renderer reports success;
        // otherwise control falls through to the next path.
        if (settings.isCustomScreenLayoutEnabled()
                && CustomScreenPanelRenderer.renderCustomLayout(entry.image, be, visibleChannels)) {
            if (settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY) {
                TopologyRenderer.clearCurrentBE();
            }
            PanelAnimationRenderer.applyStateVisuals(entry.image, entry.currentState, entry.bootAnimationProgress, gameTime, settings.getDisplayTheme());
            entry.dynamicTexture.upload();
            return;
        }

        // Specialized instrument panels apply only in SPECIALIZED mode and only when the
        // dispatcher reports success.
        if (mode == StatsDisplaySettings.DisplayMode.SPECIALIZED && !useGenericWidget
                && InstrumentRenderDispatcher.renderSpecializedPanel(
                    entry.image, be, visibleChannels, preferredSourceId, getGameTime())) {
            if (settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY) {
                TopologyRenderer.clearCurrentBE();
            }
            PanelAnimationRenderer.applyStateVisuals(entry.image, entry.currentState, entry.bootAnimationProgress, gameTime, settings.getDisplayTheme());
            entry.dynamicTexture.upload();
            return;
        }
        
        // Advances needle physics by the ticks since the last update, clamped to the range 1 to
        // 20, so needles catch up after a pause without long loops; for example, 7 elapsed ticks
        // run 7 physics steps. Each visible channel index has its own needle.
        if (settings.getGraphType() == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
            long elapsed = getGameTime() - entry.lastUpdateTick;
            int ticks = (int)Math.min(Math.max(1L, elapsed), 20L);
            for (int i = 0; i < visibleChannels.size(); i++) {
                NeedlePhysics physics = NeedlePhysicsRegistry.getOrCreate(be.getBlockPos(), i);
                float normalized = computeNormalizedForNeedle(visibleChannels.get(i), settings);
                // Target angle scales linearly with the normalized value; for example, 0.5 gives
                // about 2.356.
                float targetAngle = normalized * 4.712389f;
                physics.setTarget(targetAngle);
                for (int t = 0; t < ticks; t++) {
                    physics.tick();
                }
            }
        }
        
        // Default pages are one per channel of the preferred source; the analog and capacity types
        // replace this with one page per source.
        List<StatsDisplayPanelBE.DataChannel> renderChannels = buildPagedChannels(be, visibleChannels, preferredSourceId);
        if (type == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
            renderChannels = buildAnalogPages(visibleChannels, preferredSourceId);
        } else if (type == StatsDisplaySettings.GraphType.CAPACITY) {
            renderChannels = buildCapacityPages(visibleChannels, preferredSourceId);
        }
        // There is always at least one page even with no channels, so the modulo below has a
        // nonzero divisor and renderPage receives a null channel.
        int totalPages = Math.max(1, renderChannels.size());
        int pageIndex = 0;
        
        boolean forceCycling = useGenericWidget
            || type == StatsDisplaySettings.GraphType.ANALOG_GAUGE;
        // The dashboard is only tried for graph types that do not force page cycling.
        if (!forceCycling && DashboardLayoutEngine.shouldActivate(be, visibleChannels)) {
            DashboardRenderer.renderDashboard(entry.image, be, visibleChannels);
            PanelAnimationRenderer.applyStateVisuals(entry.image, entry.currentState, entry.bootAnimationProgress, gameTime, settings.getDisplayTheme());
            entry.dynamicTexture.upload();
            return;
        }
        
        int cycleInterval = settings.getCycleInterval();
        if (totalPages > 1 && cycleInterval > 0 && be.getLevel() != null) {
            long worldTime = be.getLevel().getGameTime();
            // Page comes from world time; for example, cycleInterval 100, 3 pages and time 450
            // give (450/100)%3 = 1.
            pageIndex = (int)((worldTime / cycleInterval) % totalPages);
        }
        
        StatsDisplayPanelBE.DataChannel channel = renderChannels.isEmpty() ? null : renderChannels.get(pageIndex);
        TextureGraphRenderer.renderPage(entry.image, be, channel, pageIndex, pageIndex, totalPages);
        
        if (settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY) {
            TopologyRenderer.clearCurrentBE();
        }
        
        PanelAnimationRenderer.applyStateVisuals(entry.image, entry.currentState, entry.bootAnimationProgress, gameTime, settings.getDisplayTheme());
        entry.dynamicTexture.upload();
    }

    /**
     * Frees entries idle longer than MAX_IDLE_TICKS, removing through the iterator so the map can
     * be modified during iteration.
     */
    private static void cleanupStaleTextures() {
        long currentTick = getGameTime();
        Iterator<Map.Entry<BlockPos, TextureEntry>> it = textures.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<BlockPos, TextureEntry> entry = it.next();
            long lastAccess = currentTick - entry.getValue().lastAccessTick;

            if (lastAccess > MAX_IDLE_TICKS) {
                disposeEntry(entry.getValue());
                it.remove();
            }
        }
    }

    /**
     * Close failures are logged and swallowed, so disposing the remaining entries continues.
     */
    private static void disposeEntry(TextureEntry entry) {
        try {
            if (entry.textureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(entry.textureLocation);
            }
            if (entry.dynamicTexture != null) {
                entry.dynamicTexture.close();
            }
        } catch (RuntimeException e) {
            CreateStats.LOGGER.warn("Failed to dispose display texture", e);
        }
    }

    /**
     * Uses world time when a client level exists; otherwise wall-clock milliseconds divided by 50,
     * giving 20 units per second.
     */
    private static long getGameTime() {
        if (Minecraft.getInstance().level != null) {
            return Minecraft.getInstance().level.getGameTime();
        }
        return System.currentTimeMillis() / 50;
    }
    
    /**
     * Maps the latest value into 0 to 1, and NaN or infinite values give 0.5. Bounds come from
     * settings when min is below max. Otherwise the metric's fixed range is used, or else the
     * store's observed min and max padded by ten percent.
     */
    private static float computeNormalizedForNeedle(
            StatsDisplayPanelBE.DataChannel channel, StatsDisplaySettings settings) {
        float value = channel.getStore().getLatestValue();
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0.5f;
        }
        float min = settings.getAnalogGaugeMin();
        float max = settings.getAnalogGaugeMax();
        if (min >= max) {
            float[] fixed = MetricContract.fixedRange(channel.getStore().getMetricType());
            if (fixed != null) {
                min = fixed[0];
                max = fixed[1];
            } else {
                min = channel.getStore().getMin();
                max = channel.getStore().getMax();
                float range = max - min;
                // A flat history falls back to ten percent of |min|, but at least 1; for example,
                // min=max=50 gives range 5, a lower bound of 0 because min is not negative, and an
                // upper bound of 50.5.
                if (range < 0.001f) range = Math.max(1, Math.abs(min) * 0.1f);
                min = channel.getStore().getMin() >= 0 ? 0 : min - range * 0.1f;
                max = max + range * 0.1f;
            }
        }
        float range = max - min;
        // A degenerate range gives the midpoint; otherwise the result is clamped, so min 0, max
        // 200 and value 50 give 0.25.
        if (range < 0.001f) return 0.5f;
        return Math.max(0f, Math.min(1f, (value - min) / range));
    }

    /**
     * Drops channels hidden in settings and sorts the rest with displayOrder.
     */
    private static List<StatsDisplayPanelBE.DataChannel> collectVisibleChannels(
            StatsDisplayPanelBE be, List<StatsDisplayPanelBE.DataChannel> allChannels,
            StatsDisplaySettings settings) {
        List<StatsDisplayPanelBE.DataChannel> visibleChannels = new ArrayList<>();
        for (StatsDisplayPanelBE.DataChannel channel : allChannels) {
            if (settings.isChannelHidden(channel.getId())) {
                continue;
            }
            visibleChannels.add(channel);
        }

        visibleChannels.sort(displayOrder(be));
        return visibleChannels;
    }

    private static List<StatsDisplayPanelBE.DataChannel> buildPagedChannels(
            StatsDisplayPanelBE be, List<StatsDisplayPanelBE.DataChannel> visibleChannels, String preferredSourceId) {
        // With no preferred source every visible channel passes; with one, only its channels pass,
        // which can leave the list empty.
        List<StatsDisplayPanelBE.DataChannel> renderChannels = new ArrayList<>();
        for (StatsDisplayPanelBE.DataChannel channel : visibleChannels) {
            if (preferredSourceId != null && !preferredSourceId.equals(extractSourceId(channel.getId()))) {
                continue;
            }
            renderChannels.add(channel);
        }
        if (renderChannels.isEmpty() && preferredSourceId == null) {
            renderChannels.addAll(visibleChannels);
        }
        renderChannels.sort(displayOrder(be));
        return renderChannels;
    }

    /** One page per watched source — the gauge is source-scoped. */
    private static List<StatsDisplayPanelBE.DataChannel> buildAnalogPages(
            List<StatsDisplayPanelBE.DataChannel> visibleChannels, String preferredSourceId) {
        // The first visible channel of each source id, in displayOrder, becomes that source's
        // page.
        List<StatsDisplayPanelBE.DataChannel> pages = new ArrayList<>();
        java.util.Set<String> seen = new HashSet<>();
        for (StatsDisplayPanelBE.DataChannel ch : visibleChannels) {
            String sid = extractSourceId(ch.getId());
            if (preferredSourceId != null && !preferredSourceId.equals(sid)) continue;
            if (seen.add(sid)) pages.add(ch);
        }
        return pages;
    }

    /** One page per watched source, anchored on a capacity-shaped channel. */
    private static List<StatsDisplayPanelBE.DataChannel> buildCapacityPages(
            List<StatsDisplayPanelBE.DataChannel> visibleChannels, String preferredSourceId) {
        List<StatsDisplayPanelBE.DataChannel> pages = new ArrayList<>();
        java.util.Set<String> seen = new HashSet<>();
        // For each source, anchors are tried in this order and the first channel id containing one
        // wins; a source with no match gets no page.
        String[] anchors = {"stress_pct", "stress_su", "tank_fill", "fluid_amount", "fill_pct", "stock_level"};
        for (StatsDisplayPanelBE.DataChannel ch : visibleChannels) {
            String sid = extractSourceId(ch.getId());
            if (preferredSourceId != null && !preferredSourceId.equals(sid)) continue;
            if (!seen.add(sid)) continue;
            StatsDisplayPanelBE.DataChannel pick = null;
            for (String anchor : anchors) {
                for (StatsDisplayPanelBE.DataChannel cand : visibleChannels) {
                    if (sid.equals(extractSourceId(cand.getId())) && cand.getId().contains(anchor)) {
                        pick = cand;
                        break;
                    }
                }
                if (pick != null) break;
            }
            if (pick != null) pages.add(pick);
        }
        return pages;
    }

    /**
     * Sorts by source label (the registry's observed label, or the raw source id when
     * unregistered), then channel label, then id, all case-insensitive, so the id breaks ties
     * between equal labels.
     */
    private static Comparator<StatsDisplayPanelBE.DataChannel> displayOrder(StatsDisplayPanelBE be) {
        LinkedHashMap<String, SourceConfig> registry = be.getSourceRegistry();
        return Comparator
            .comparing((StatsDisplayPanelBE.DataChannel channel) -> sourceSortLabel(registry, extractSourceId(channel.getId())),
                String.CASE_INSENSITIVE_ORDER)
            .thenComparing(StatsDisplayPanelBE.DataChannel::getLabel, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(StatsDisplayPanelBE.DataChannel::getId, String.CASE_INSENSITIVE_ORDER);
    }

    private static String sourceSortLabel(Map<String, SourceConfig> registry, String sourceId) {
        SourceConfig source = registry.get(sourceId);
        return source != null ? source.getObservedDisplayLabel() : sourceId;
    }

    /**
     * Returns the configured source only if a visible channel belongs to it or the specialized
     * renderer can draw it without channels; otherwise returns null, which means no source
     * filtering.
     */
    private static String resolvePreferredSourceId(StatsDisplayPanelBE be, StatsDisplaySettings settings,
            List<StatsDisplayPanelBE.DataChannel> visibleChannels) {
        String preferredSourceId = settings.getPreferredSourceId();
        if (preferredSourceId == null || preferredSourceId.isEmpty()) {
            return null;
        }
        for (StatsDisplayPanelBE.DataChannel channel : visibleChannels) {
            if (preferredSourceId.equals(extractSourceId(channel.getId()))) {
                return preferredSourceId;
            }
        }
        return SpecializedPanelRenderer.canRenderSourceWithoutChannels(be, preferredSourceId)
            ? preferredSourceId
            : null;
    }

    /**
     * Ids without the "src_" prefix map to "legacy". Otherwise the result is the text after the
     * prefix up to an "_auto_" or "_line" marker; for example, "src_pump1_auto_speed" gives
     * "pump1" and "src_tank_line2" gives "tank". A marker at index 0 is not treated as a cut
     * point.
     */
    private static String extractSourceId(String channelId) {
        if (!channelId.startsWith("src_")) {
            return "legacy";
        }

        String remainder = channelId.substring(4);
        int auto = remainder.indexOf("_auto_");
        if (auto > 0) {
            return remainder.substring(0, auto);
        }
        int line = remainder.indexOf("_line");
        if (line > 0) {
            return remainder.substring(0, line);
        }
        return remainder;
    }
    
    /**
     * Checks run in order: opt-in required, then neither channels nor sources, then sources only,
     * then no data tick, then the boot window, then staleness, and otherwise LIVE.
     */
    private static PanelState detectPanelState(StatsDisplayPanelBE be, TextureEntry entry, long gameTime) {
        if (be.isStatsDisplayLinkOptInRequired()) {
            return PanelState.SETUP_REQUIRED;
        }
        List<StatsDisplayPanelBE.DataChannel> channels = be.getActiveChannels();
        LinkedHashMap<String, SourceConfig> sources = be.getSourceRegistry();
        
        if (channels.isEmpty() && sources.isEmpty()) {
            return PanelState.UNCONFIGURED;
        }
        if (channels.isEmpty() && !sources.isEmpty()) {
            return PanelState.AWAITING_DATA;
        }
        
        long newestData = 0L;
        // Holds the latest first-connect tick among the channels' sources, since the maximum is
        // taken.
        long oldestConnect = 0L;
        int totalSamples = 0;
        boolean anyActive = false;
        
        for (StatsDisplayPanelBE.DataChannel channel : channels) {
            totalSamples += channel.getStore().getSampleCount();
            SourceConfig source = sources.get(extractSourceId(channel.getId()));
            if (source != null) {
                newestData = Math.max(newestData, source.getLastDataTick());
                oldestConnect = Math.max(oldestConnect, source.getFirstConnectTick());
                anyActive = anyActive || source.isActive();
            }
        }
        
        if (newestData <= 0L) {
            return PanelState.AWAITING_DATA;
        }
        
        long sinceNewestData = gameTime - newestData;
        long sinceConnect = gameTime - oldestConnect;
        // BOOTING applies within 100 ticks of that connect while fewer than 20 samples exist in
        // total; for example, 30 ticks after connecting with 12 samples. A negative elapsed time
        // is excluded.
        boolean freshConnect = sinceConnect >= 0L && sinceConnect < 100L;
        if (freshConnect && totalSamples < 20) {
            return PanelState.BOOTING;
        }
        
        // STALE requires that no source is active and that the newest data is older than
        // SOURCE_IDLE_TIMEOUT.
        if (!anyActive && sinceNewestData > SOURCE_IDLE_TIMEOUT) {
            return PanelState.STALE;
        }
        
        return PanelState.LIVE;
    }
}
