/*
 * Builds and caches one reusable PanelModel per panel position for client-side rendering, filling
 * it each frame from a panel block entity and its Mk3 settings. The static map hands out one cache
 * per position, and build mutates that cache's single model in place and returns it. Each build
 * refreshes the style and settings, reads only the data for the active face mode, then turns each
 * visible channel into a ChannelView with a spring-smoothed value and a copied history. Views and
 * springs not used by a build are dropped, and the layout, title, status and lamps are derived
 * last from the finished channel list. evictIdle drops caches whose build has not run within the
 * timeout.
 */
package com.alsator.statsmk3.paint;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.efficiency.GradeHistory;
import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.NetscanLink;
import com.alsator.netscan.client.NetscanClient;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.page.RsReadings;
import com.alsator.statsmk3.page.SourceNames;
import com.alsator.statsmk3.page.StorageReadings;
import com.alsator.statsmk3.page.SurveyArt;
import com.alsator.statsmk3.page.TopoArt;
import com.alsator.statsmk3.ui.Spring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Per-position cache that builds a reusable {@link PanelModel} from a panel block
 * entity, keeping per-channel views and value springs between frames.
 *
 * <p>Entries that have not been built for a while are dropped by
 * {@link #evictIdle()}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PanelModelCache {
    /**
     * One cache per panel position; get stores an immutable copy of the key, so a mutable position
     * passed in cannot later move the entry.
     */
    private static final Map<BlockPos, PanelModelCache> INSTANCES = new HashMap<>();
    /**
     * Idle timeout in nanoseconds: 10_000_000_000 ns is 10 seconds.
     */
    private static final long IDLE_EVICT_NANOS = 10_000_000_000L;

    /**
     * Value springs keyed by channel id; an entry lives only as long as the view with the same id.
     */
    private final Map<String, Spring> springs = new HashMap<>();
    /**
     * Channel views keyed by channel id and reused across builds; a view whose usedInBuild misses
     * the current buildRevision is dropped at the end of build.
     */
    private final Map<String, ChannelView> views = new HashMap<>();
    /**
     * The single model returned by every build; its contents are replaced on the next build, so
     * callers should not keep it across frames.
     */
    private final PanelModel model = new PanelModel();
    /**
     * Nano time of the last build, compared against IDLE_EVICT_NANOS in evictIdle.
     */
    private long lastTouched;

    /** Real time of the previous build, used for the spring time step. */
    private long lastBuildNanos;

    /**
     * Incremented once per build and stamped on every view that build touches.
     */
    private long buildRevision;

    private PanelModelCache() {}

    public static PanelModelCache get(BlockPos face) {
        return INSTANCES.computeIfAbsent(face.immutable(), key -> new PanelModelCache());
    }

    /** Drops the cached model for a panel position. */
    public static void dispose(BlockPos face) {
        INSTANCES.remove(face);
    }

    /** Drops all cached models. */
    public static void disposeAll() {
        INSTANCES.clear();
    }

    /** Drops caches that have not been built within the idle timeout. */
    public static void evictIdle() {
        long now = System.nanoTime();
        Iterator<Map.Entry<BlockPos, PanelModelCache>> entries = INSTANCES.entrySet().iterator();
        while (entries.hasNext()) {
            // Iterator removal lets entries be dropped during the walk; subtracting nanoTime
            // values keeps the comparison valid even if the raw counter wraps.
            if (now - entries.next().getValue().lastTouched > IDLE_EVICT_NANOS) entries.remove();
        }
    }

    public PanelModel build(StatsDisplayPanelBE host, int maxSamples, float time) {
        long now = System.nanoTime();
        // The first build uses a 1/60 s step; later steps are the real gap clamped to 0 to 0.05 s,
        // so a 200 ms stall advances springs by only 0.05 s instead of overshooting.
        float dt = lastBuildNanos == 0L ? 1.0F / 60.0F
                : Math.max(0.0F, Math.min((now - lastBuildNanos) / 1_000_000_000.0F, 0.05F));
        lastBuildNanos = now;
        lastTouched = now;

        // buildRevision must rise before toView runs, so that views touched in this build carry
        // the new stamp and the rest can be retired.
        model.channels.clear();
        buildRevision++;
        Mk3PanelBlockEntity mk3 = host instanceof Mk3PanelBlockEntity m ? m : null;
        // A null or non-Mk3 host gets a fresh default settings object, so layout changes made
        // through ensureLayout below are not kept between builds for such hosts.
        Mk3Settings settings = mk3 != null ? mk3.mk3Settings() : new Mk3Settings();
        applyStyle(model.style, settings);
        model.instrumentId = settings.instrument;
        model.autoTiny = settings.autoTiny;
        model.autoWide = settings.autoWide;
        model.autoSquare = settings.autoSquare;
        model.faceMode = settings.faceMode;
        model.boardStation = settings.boardStation;
        model.diagramLine = settings.diagramLine;
        model.focusTrain = settings.focusTrain;
        model.mapFocus = settings.mapFocus;
        model.mapRadius = settings.mapRadius;
        model.storageKind = settings.storageKind;
        model.faceFlags = settings.faceFlags;
        model.time = time;
        if (host != null) {
            // The face centre is the block centre; with a null host the previous position stays in
            // the model.
            model.faceX = host.getBlockPos().getX() + 0.5;
            model.faceZ = host.getBlockPos().getZ() + 0.5;
        }
        // Storage readings are only gathered while the storage face is active;
        // a failed read leaves the list empty.
        model.storage.clear();
        if (settings.faceMode == Mk3Settings.FaceMode.STORAGE) {
            model.storage.addAll(safeStores(host));
        }
        // Topology readings come from the bound scanners while the topology face is active.
        model.topology.clear();
        if (settings.faceMode == Mk3Settings.FaceMode.TOPOLOGY) resolveTopology(host);
        // Refined Storage boards are only read while that face is active;
        // a failed read leaves the list empty.
        model.refinedStorage.clear();
        model.rsFocusItem = settings.rsFocusItem;
        model.rsWindow = settings.rsWindow;
        if (settings.faceMode == Mk3Settings.FaceMode.REFINED_STORAGE) {
            model.refinedStorage.addAll(safeRefinedStorage(host));
        }
        // Efficiency score, trace and grade trend are read from the host.
        model.efficiency = null;
        model.efficiencyTrace = null;
        model.efficiencyTrend = null;
        if (settings.faceMode == Mk3Settings.FaceMode.EFFICIENCY && host != null) {
            model.efficiency = host.getLatestEfficiencyScore();
            model.efficiencyTrace = host.getLatestEfficiencyTrace();
            GradeHistory grades = host.getGradeHistory();
            model.efficiencyTrend = grades == null ? null : grades.getSparklineData(60);
        }
        // The aerial feed is read from the controller if there is one, otherwise
        // from this panel.
        model.aero = null;
        model.aeroLinked = false;
        if (settings.faceMode.isAero() && host != null) {
            // A panel under a controller reads the controller's feed; the drive and survey
            // branches below resolve their source the same way.
            StatsDisplayPanelBE aero = host.getControllerBE() != null ? host.getControllerBE() : host;
            model.aeroLinked = aero.aerialLinks().hasLinks();
            model.aero = aero.aerialLinks().feed()
                    .frame(System.nanoTime());
        }
        // The ground feed is resolved the same way and framed at the current game time.
        model.drive = null;
        model.driveLinked = false;
        model.driveLook = settings.driveLook;
        if (settings.faceMode.isDrive() && host != null) {
            StatsDisplayPanelBE ground = host.getControllerBE() != null ? host.getControllerBE() : host;
            model.driveLinked = ground.groundLinks().hasLinks();
            // Without a level the feed and the survey are framed at game time 0.
            long gameTime = host.getLevel() == null ? 0L : host.getLevel().getGameTime();
            model.drive = ground.groundLinks().feed()
                    .frame(System.nanoTime(), gameTime, 0.0F);
        }
        // The survey face requests seismic readings when needed before building its model.
        model.survey = null;
        if (settings.faceMode.isSurvey() && host != null) {
            StatsDisplayPanelBE seismic = host.getControllerBE() != null
                    ? host.getControllerBE() : host;
            long gameTime = host.getLevel() == null ? 0L : host.getLevel().getGameTime();
            seismic.seismicLinks().requestIfNeeded(gameTime);
            model.survey = SurveyArt.modelOf(seismic, settings, gameTime);
        }

        // Runs on every build, whatever the face mode; the topology face also ticks it inside
        // resolveTopology.
        NetscanClient.tickWatch();

        // A null host makes getVisibleChannels throw, which safeChannels turns into an empty list,
        // so the model then shows NO DATA.
        List<StatsDisplayPanelBE.DataChannel> sourceChannels = safeChannels(host);
        boolean alerting = false;
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            ChannelView view = toView(channel, dt, maxSamples, settings.timeRangeSeconds);
            if (view != null) {
                model.channels.add(view);
                alerting |= view.alerting;
            }
        }
        // Retire views and springs not used by this build.
        views.values().removeIf(view -> view.usedInBuild != buildRevision);
        springs.keySet().removeIf(id -> !views.containsKey(id));
        // Mk3 hosts size the layout to their own columns and rows; default settings only get a
        // layout when theirs is empty, keeping its own dimensions.
        if (mk3 != null) settings.ensureLayout(mk3.layoutCols(), mk3.layoutRows(), model.channels.size());
        else if (settings.layout.isEmpty())
            settings.ensureLayout(settings.layout.cols(), settings.layout.rows(), model.channels.size());
        model.layout = settings.layout;
        // Binding comes before titleFor, which reads model.slots and the primary slot.
        LayoutResolver.bind(model);
        model.title = titleFor(model, safeRegistry(host));
        // Status precedence is empty, then alert, then live; colours are ARGB with full alpha.
        if (model.channels.isEmpty()) {
            model.status = "NO DATA";
            model.statusColor = 0xFF5F6773;
        } else if (alerting) {
            model.status = "ALERT";
            model.statusColor = 0xFFFF5A47;
        } else {
            model.status = "LIVE";
            model.statusColor = 0xFF34D399;
        }
        model.timeRange = Mk3Settings.TIME_RANGE_LABELS[Mk3Settings.timeRangeIndex(settings.timeRangeSeconds)];
        // The helper lamp is derived from the same alert state that sets the panel status.
        model.helperFiring = alerting;
        // Runs after the channel list is final, because unassigned lamps index into it.
        fillLamps(model, settings);
        return model;
    }

    /**
     * Card title: the primary channel's label for a single slot, otherwise the name
     * of the source shared by all slots, or a signal count when sources are mixed.
     */
    private static String titleFor(PanelModel model, Map<String, SourceConfig> sources) {
        // With several slots, ids "src_mill_auto_rpm" and "src_mill_auto_su" both give "mill",
        // which becomes the registry label or "Mill"; a second origin instead gives the channel
        // count, for example "3 signals".
        if (model.channels.isEmpty()) return "Stats Display";
        if (model.slots.size() <= 1) {
            // Falls back to the first channel when there is no primary slot or when its slot has
            // no channel.
            ChannelView primary = LayoutResolver.primary(model) == null
                    ? model.channels.get(0) : LayoutResolver.primary(model).channel;
            return primary == null ? model.channels.get(0).label : primary.label;
        }
        String origin = null;
        for (PanelModel.Slot slot : model.slots) {
            if (slot.channel == null) continue;
            String id = sourceIdOf(slot.channel.id);
            if (origin == null) origin = id;
            else if (!origin.equals(id)) return model.channels.size() + " signals";
        }
        // Reached with a null origin when every slot is empty.
        if (origin == null || origin.isEmpty()) return model.channels.size() + " signals";
        SourceConfig source = sources.get(origin);
        return source == null ? pretty(origin) : SourceNames.label(source, false, false);
    }

    private static Map<String, SourceConfig> safeRegistry(StatsDisplayPanelBE host) {
        try {
            Map<String, SourceConfig> registry = host == null ? null : host.getSourceRegistry();
            // A null host, a null registry or a runtime failure all yield an empty immutable map.
            return registry == null ? Map.of() : registry;
        } catch (RuntimeException ignored) {
            return Map.of();
        }
    }

    /**
     * Extracts the source id from a channel id of the form
     * {@code src_<source>_auto_...}; other ids are returned unchanged.
     */
    private static String sourceIdOf(String channelId) {
        if (channelId != null && channelId.startsWith("src_")) {
            int gap = channelId.indexOf("_auto_");
            // Requiring gap > 4 rejects an empty source: "src_mill_auto_x" has gap 8 and yields
            // "mill", while "src__auto_x" has gap 4 and is returned whole.
            if (gap > 4) return channelId.substring(4, gap);
        }
        return channelId == null ? "" : channelId;
    }

    private static String pretty(String id) {
        // "steam_engine" becomes "Steam engine"; a blank or underscore-only id becomes "Source".
        String text = id.replace('_', ' ').trim();
        return text.isEmpty() ? "Source" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Refined Storage boards for the host, or an empty list if reading them fails. */
    private static List<RsReadings.Board> safeRefinedStorage(StatsDisplayPanelBE host) {
        try {
            return RsReadings.boardsOf(host);
        } catch (RuntimeException ignored) {
            // Returns a new mutable list; build copies from it with addAll.
            return new ArrayList<>();
        }
    }

    /**
     * Storage stores for the host, or an empty list if reading them fails.
     */
    private static List<StorageReadings.Store> safeStores(StatsDisplayPanelBE host) {
        try {
            return StorageReadings.storesOf(host);
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Reads the loaded scanners bound to the host into the topology list and
     * keeps the client watching them for this face.
     */
    private void resolveTopology(StatsDisplayPanelBE host) {
        try {
            List<BlockPos> scanners = NetscanLink.scannersFor(host);
            for (BlockPos scanner : scanners) {
                // Scanners in unloaded chunks are skipped, but they are still passed to watchFace
                // below.
                if (host.getLevel() == null || !host.getLevel().isLoaded(scanner)) continue;
                if (host.getLevel().getBlockEntity(scanner) instanceof NetscanHost netscanner) {
                    model.topology.add(TopoArt.readingOf(netscanner));
                }
            }
            NetscanClient.watchFace(host.getBlockPos(), scanners);
            NetscanClient.tickWatch();
        } catch (RuntimeException ignored) {
            // A failed read leaves the topology empty.
            model.topology.clear();
        }
    }

    private static List<StatsDisplayPanelBE.DataChannel> safeChannels(StatsDisplayPanelBE host) {
        try {
            List<StatsDisplayPanelBE.DataChannel> channels = host.getVisibleChannels();
            return channels == null ? new ArrayList<>() : channels;
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns null for a channel without an id or store; such a channel gets no fresh stamp, so an
     * existing view for it is retired in the same build.
     */
    private ChannelView toView(StatsDisplayPanelBE.DataChannel channel, float dt, int maxSamples, int rangeSeconds) {
        if (channel == null || channel.getId() == null) return null;
        TimeSeriesStore store = channel.getStore();
        if (store == null) return null;
        ChannelView view = views.computeIfAbsent(channel.getId(), ChannelView::new);
        view.usedInBuild = buildRevision;
        view.label = channel.getLabel() == null ? channel.getId() : channel.getLabel();
        MetricType metric = store.getMetricType();
        view.unit = metric == null || metric.getUnit() == null ? "" : metric.getUnit();
        float raw = store.getLatestValue();
        // A new spring is created at the current value and jumped to it, so a channel seen for the
        // first time shows its value at once instead of animating in.
        Spring spring = springs.computeIfAbsent(channel.getId(), key -> {
            Spring created = Spring.ui(raw);
            created.jump(raw);
            return created;
        });
        // The target is set before stepping, so the shown value moves toward the latest reading by
        // one clamped time step.
        view.value = spring.set(raw).step(dt);
        if (maxSamples > 0) {
            // With maxSamples 120 and a range the store maps to 300 samples, count is 120; if the
            // store holds only 50 samples, count drops to 50.
            int count = rangeSeconds <= 0 ? maxSamples : Math.min(maxSamples, store.getSampleCountForSeconds(rangeSeconds));
            count = Math.min(store.getSampleCount(), Math.max(1, count));
            long revision = store.getRevision();
            // History is copied again only when the store's revision or the sample budget changes,
            // so unchanged stores are not copied every frame.
            if (view.historyRevision != revision || view.historyBudget != count) {
                view.ensureHistoryCapacity(count);
                view.historyCount = store.copyRecent(view.history, count);
                view.historyRevision = revision;
                view.historyBudget = count;
            }
        } else {
            view.historyCount = 0;
            // Resetting the budget makes a later build that requests history compare against 0
            // instead of a stale count.
            view.historyBudget = 0;
        }
        // The graph range covers the stored history and the current value,
        // with some headroom above the top.
        float top = Math.max(raw, store.getMax());
        // A non-finite or non-positive top falls back to at least 1; with all values negative, for
        // example a raw value of -5, top becomes 5.
        if (!Float.isFinite(top) || top <= 0.0F) top = Math.max(1.0F, Math.abs(raw));
        // The bottom never rises above 0, so the graph baseline always includes zero.
        float bottom = Math.min(0.0F, store.getMin());
        if (!Float.isFinite(bottom)) bottom = 0.0F;
        view.min = bottom;
        // Eight percent headroom plus a small constant: a top of 50 gives a maximum of 54.001.
        view.max = top * 1.08F + 0.001F;
        // Alerts count only when enabled and triggered, and this flag feeds the panel status and
        // the lamps.
        view.alerting = channel.isAlertEnabled() && channel.isAlertTriggered();
        return view;
    }

    /**
     * Copies style fields onto the model's reused style object on every build.
     */
    private static void applyStyle(PanelStyle style, Mk3Settings settings) {
        style.ground = settings.ground;
        style.accent = settings.accent;
        style.grid = settings.grid;
        style.glass = settings.glass;
        style.glow = settings.glow;
        style.density = settings.density;
        style.faceScale = settings.faceScale;
    }

    /**
     * Lamp states are 0 for no channel, 1 for present and 2 for alerting; lamps beyond the
     * configured list count as unassigned.
     */
    private static void fillLamps(PanelModel model, Mk3Settings settings) {
        for (int index = 0; index < model.lamps.length; index++) {
            String channelId = index < settings.lampChannels.length ? settings.lampChannels[index] : "";
            if (channelId == null || channelId.isEmpty()) {
                // Unassigned lamps follow the channel at the same index.
                ChannelView bound = index < model.channels.size() ? model.channels.get(index) : null;
                model.lamps[index] = bound == null ? 0 : bound.alerting ? 2 : 1;
                continue;
            }
            int state = 0;
            for (ChannelView view : model.channels) {
                // An assigned id with no matching visible channel leaves the lamp at 0.
                if (view.id.equals(channelId)) {
                    state = view.alerting ? 2 : 1;
                    break;
                }
            }
            model.lamps[index] = state;
        }
    }
}
