/*
 * Holds the editing session of one panel editor on the client: a focused channel and source, an
 * animation clock, and a paced path that sends the draft Mk3 configuration to the server. Channel
 * queries keep only the panel's live channels (those whose store has samples) and group them by a
 * source id parsed from each channel id; sources() joins those groups with the panel's source
 * registry and resolves labels. Visibility changes go out at once as a panel-settings packet,
 * while configuration edits only mark a commit pending. tick() must run every frame for a pending
 * commit to be sent, and flush() sends it immediately.
 */
package com.alsator.statsmk3.view;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.network.Mk3ConfigPacket;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.page.SourceNames;
import com.alsator.statsmk3.paint.PanelModel;
import com.alsator.statsmk3.paint.PanelModelCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Session state of one open panel editor, shared by the render and input phases.
 *
 * <p>It owns only <b>session state</b>: which channel is focused, the animation clock, the draft
 * model, the commit pacer. The layout geometry lives in {@link StudioLayout}.
 *
 * <p>One context per open panel, held by the screen.
 */
@OnlyIn(Dist.CLIENT)
public final class StudioContext {

    public final StatsDisplayPanelBE panel;
    public final Font font;

    /** Selected channel — the shared focus the metrics rail and the dock both read. */
    public String focusedChannelId = "";
    /** Selected source (device) — the sources rail groups by it; the metrics rail filters to it.
     *  Empty before one exists. */
    public String focusedSourceId = "";
    /** Animation clock, seconds. */
    public float time;
    /** Draft model for the face — what the preview and the board paint. */
    public PanelModel currentModel;

    public StudioContext(StatsDisplayPanelBE panel, Font font) {
        this.panel = panel;
        this.font = font;
        List<DataChannel> ch = panel.getVisibleChannels();
        // Focus starts on the first visible channel; with none it stays empty, and
        // focusedChannel() falls back to the first channel anyway.
        if (ch != null && !ch.isEmpty()) focusedChannelId = ch.get(0).getId();
    }

    // ---- Configuration state -------------------------------------------------------------
    //
    // The draft lives here, not in the screen: one editor state for the screen, the rail and the
    // views, so nothing can hold a stale copy.

    /** Persisted configuration (never null). */
    public Mk3Settings settings() {
        // A panel that is not Mk3 gets a fresh default object on every call, so changes made to it
        // are not kept.
        return panel instanceof Mk3PanelBlockEntity mk3 ? mk3.mk3Settings() : new Mk3Settings();
    }

    /**
     * Seconds left before the next send; it starts at zero, so the first commit goes out on the
     * next tick.
     */
    private float commitCooldown;
    private boolean commitPending;

    // ---- Commit pacing and animation clock -----------------------------------------------

    /** Stage the current draft for the server and push it on a following tick. */
    public void commit() {
        // Only marks work pending, so several commits inside one cooldown window merge into a
        // single send of whatever settings() holds at send time.
        commitPending = true;
        if (panel instanceof Mk3PanelBlockEntity mk3) mk3.holdClientEdits();
    }

    /** Advance the clock and push a pending configuration at most about six times a second. */
    public void tick(float dt) {
        time += dt;
        if (!commitPending) return;
        // The countdown only runs while something is pending, so a commit after a long idle still
        // waits the full 0.15 s left from the last send.
        commitCooldown -= dt;
        if (commitCooldown <= 0f) {
            // After each send the next one is at least 0.15 s away, about 6.7 sends a second; at
            // 60 fps with dt near 0.0167 that is roughly nine ticks between packets.
            commitCooldown = 0.15f;
            commitPending = false;
            send();
        }
    }

    private void send() {
        if (panel instanceof Mk3PanelBlockEntity mk3) mk3.holdClientEdits();
        PacketDistributor.sendToServer(new Mk3ConfigPacket(panel.getBlockPos(), settings()));
    }

    /** Push a still-pending draft now. */
    public void flush() {
        // Leaves the cooldown untouched, so the next paced send is not delayed or hastened by a
        // flush.
        if (commitPending) {
            commitPending = false;
            send();
        }
    }

    /** Live, non-empty channels for the focused source (hidden ones included — the rail marks them).
     *  Scoped to {@link #focusedSourceId} so the metrics rail reads as "this device's metrics".
     *  If the focused source has none (stale focus), falls back to all channels so the rail isn't
     *  blank. */
    public List<DataChannel> channels() {
        List<DataChannel> all = allChannels();
        if (all.isEmpty()) return new ArrayList<>();
        // With no source focused, every live channel is returned; e.g. focus "create_temp" keeps
        // "src_create_temp_auto_overworld" and drops channels of other sources.
        if (focusedSourceId.isEmpty()) return all;
        List<DataChannel> scoped = new ArrayList<>();
        for (DataChannel c : all) if (sourceIdOf(c.getId()).equals(focusedSourceId)) scoped.add(c);
        return scoped.isEmpty() ? all : scoped;
    }

    /** The focused channel, or the first available. Null if there are none at all. */
    public DataChannel focusedChannel() {
        // Unlike channels(), this reads only visible channels, so a focused channel that is hidden
        // or gone resolves to the first visible one.
        List<DataChannel> ch = panel.getVisibleChannels();
        if (ch == null || ch.isEmpty()) return null;
        for (DataChannel c : ch) if (c.getId().equals(focusedChannelId)) return c;
        return ch.get(0);
    }

    /** ALL live channels (incl. manually-hidden), for the sources rail. */
    public List<DataChannel> allChannels() {
        var all = panel.getAllChannels();
        List<DataChannel> out = new ArrayList<>();
        if (all == null) return out;
        for (DataChannel c : all.values())
            if (c != null && c.getStore() != null && c.getStore().getSampleCount() > 0) out.add(c);
        return out;
    }

    /** Is this channel hidden by the user? Direct panel-setting read. */
    public boolean isHidden(String channelId) { return panel.getSettings().isChannelHidden(channelId); }

    /** Set a channel's visibility. No-op when already in the desired state. */
    public void setHidden(String channelId, boolean hidden) {
        // toggleChannelVisibility flips the state, so this equality guard keeps a repeated call
        // from flipping it back and from sending a needless packet.
        if (channelId == null || channelId.isEmpty() || isHidden(channelId) == hidden) return;
        panel.getSettings().toggleChannelVisibility(channelId);
        pushPanelSettings();
    }

    /** Hide/show every channel of a source (all of its metrics). Single settings push. */
    public void setSourceHidden(String sourceId, boolean hidden) {
        boolean changed = false;
        for (DataChannel c : allChannels()) {
            // Each channel is compared with the target, so a source with mixed states converges on
            // the requested one and only the changed channels are toggled.
            if (sourceIdOf(c.getId()).equals(sourceId) && panel.getSettings().isChannelHidden(c.getId()) != hidden) {
                panel.getSettings().toggleChannelVisibility(c.getId());
                changed = true;
            }
        }
        if (changed) pushPanelSettings();
    }

    private void pushPanelSettings() {
        panel.setSettings(panel.getSettings());
        panel.holdClientSettings();
        PacketDistributor.sendToServer(ConfigSyncPacket.settingsChange(panel.getBlockPos(), panel.getSettings()));
    }

    /**
     * One group of live channels sharing a source id, with the registry config attached by
     * sources() and the label filled in by name().
     */
    public static final class Source {
        public final String id;
        public final List<DataChannel> channels = new ArrayList<>();
        public SourceConfig config;      // null if no config yet
        private String name = "";         // display name resolved via SourceNames.label
        Source(String id) { this.id = id; }
        /** The label to show — the resolved name, falling back to a pretty id. */
        public String displayName() { return name.isEmpty() ? pretty(id) : name; }
    }

    /** Channels grouped by source id, in insertion order, with each source's config. */
    public List<Source> sources() {
        Map<String, Source> map = new LinkedHashMap<>();
        var registry = panel.getSourceRegistry();
        var all = allChannels();
        if (all != null) {
            for (DataChannel c : all)
                map.computeIfAbsent(sourceIdOf(c.getId()), Source::new).channels.add(c);
        }
        // Registry entries with no live channel are ignored, so only sources that have data are
        // listed.
        if (registry != null) for (var e : registry.entrySet()) {
            Source s = map.get(e.getKey());
            if (s != null) s.config = e.getValue();
        }
        List<Source> out = new ArrayList<>(map.values());
        name(out);
        return out;
    }

    /** Resolve display names through {@link SourceNames#label}. {@code ambiguous} is computed over
     *  all configured sources at once. */
    static void name(List<Source> sources) {
        java.util.List<SourceConfig> cfgs = new java.util.ArrayList<>(sources.size());
        // Only configured sources take part in the ambiguity check, and each label is checked
        // against all of them.
        for (Source s : sources) if (s.config != null) cfgs.add(s.config);
        for (Source s : sources) {
            s.name = s.config == null ? pretty(s.id)
                    : SourceNames.label(s.config, false,
                                        SourceNames.ambiguous(cfgs, s.config));
        }
    }

    /** Display name of the source a channel belongs to. */
    public String sourceNameOf(String channelId) {
        String id = sourceIdOf(channelId);
        // Rebuilds and relabels the whole source list on each call; an id with no live source
        // falls back to its pretty form.
        for (Source s : sources()) if (s.id.equals(id)) return s.displayName();
        return pretty(id);
    }

    /** The live face model for a page, built through the per-position {@link PanelModelCache}. */
    public PanelModel model(int page) {
        return com.alsator.statsmk3.paint.PanelModelCache.get(panel.getBlockPos()).build(panel, page, time);
    }

    /** "src_create_temp…_auto_<dim>" → "create_temp…"; a non-id falls back to as-is. */
    public static String sourceIdOf(String channelId) {
        if (channelId != null && channelId.startsWith("src_")) {
            int at = channelId.indexOf("_auto_");
            // "src_create_temp_auto_nether" gives at = 15 and returns "create_temp"; requiring at
            // > 4 means an empty middle, as in "src__auto_x", returns the whole id instead.
            if (at > 4) return channelId.substring(4, at);
        }
        return channelId == null ? "" : channelId;
    }

    /** "create_temperature" → "Create temperature". */
    public static String pretty(String id) {
        if (id == null || id.isEmpty()) return "Source";
        // "create_temperature" becomes "create temperature", then "Create temperature"; only the
        // first letter is raised, and an id of underscores alone trims to empty and yields
        // "Source".
        String s = id.replace('_', ' ').trim();
        if (s.isEmpty()) return "Source";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Visible (not hidden) channels in a source. */
    public int visibleCount(Source src) {
        int n = 0;
        // Counts by the panel's hidden flag, so hidden channels stay in src.channels but are left
        // out of this number.
        for (DataChannel c : src.channels) if (!isHidden(c.getId())) n++;
        return n;
    }

}
