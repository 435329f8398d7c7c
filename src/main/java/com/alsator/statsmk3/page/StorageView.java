/*
 * Drives the Storage page from one per-frame reading cache. Each update clears the cache, rebuilds
 * the full peer list from the probes, filters it by the active kind, and keeps at most CAP peers
 * ranked by urgency for the roster. It then builds category chips from all peers and eases the
 * gauge, printed and level values of the peers shown. The roster's Delegate callbacks, the header
 * and the cells all read the same cached vessels, so each peer is read once per frame. Chip
 * clicks, the face button and Escape change the filter and face settings, and a changed setting is
 * committed through the context.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;
import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Storage page in the MK3 language.
 *
 * Peers are discovered through {@link SourceProbe#all} and
 * {@link StorageReadings#variantsOf}, one peer per probe variant. The page
 * offers roster / focus / compare under one mode control, a category filter,
 * identify-on-hover, and a toggle that shows storage on the panel face.
 */
@OnlyIn(Dist.CLIENT)
public final class StorageView extends StudioView implements PeerRoster.Delegate {

    /**
     * Owns the mode, focus, hover and cell layout. This view supplies its peers each update and
     * answers its Delegate callbacks for ranking, colour and painting.
     */
    private final PeerRoster roster;

    /**
     * Eased values keyed by Peers.Peer#key. Gauges take targets clamped to 0..100, while printed
     * keeps values above 100. Entries are made on first use and never removed here, so a peer that
     * leaves and returns resumes from its last eased value.
     */
    private final Map<String, Spring> gauges = new HashMap<>();
    private final Map<String, Spring> printed = new HashMap<>();
    /** Eased level per peer. */
    private final Map<String, Spring> levels = new HashMap<>();

    /**
     * Null until build runs, which is why update and drawContent check these before use.
     */
    private Segmented modeControl;
    private Button faceButton;
    /**
     * Active category filter, or null for all kinds. Chip clicks toggle it and Escape clears it.
     */
    private StorageReadings.Kind filter;

    /** Reading cache for one frame only, keyed by {@link Peers.Peer#key}; it
     *  is cleared at the start of every update. */
    private final Map<String, StorageReadings.Vessel> frame = new HashMap<>();

    /**
     * Every discovered peer, neither filtered nor capped. The categories and the choice of
     * empty-state message are based on this list.
     */
    private List<Peers.Peer> everything = new ArrayList<>();
    private List<StorageArt.Category> categories = List.of();
    /**
     * Number of peers that match the filter but were dropped by the cap. It is passed to the
     * header.
     */
    private int hidden;

    /** Per-peer {@link #frame}: the first call this frame reads, the rest
     *  share. */
    private StorageReadings.Vessel vesselOf(Peers.Peer peer) {
        return frame.computeIfAbsent(peer.key, k -> StorageReadings.read(peer.unit, peer.variant));
    }

    public StorageView(StudioContext ctx) {
        super(ctx);
        // The roster gets the panel's block position, or null when the context has no panel.
        roster = new PeerRoster(id(), ctx.panel == null ? null : ctx.panel.getBlockPos());
    }

    @Override public String id() { return "storage"; }
    @Override public String label() { return "Storage"; }
    @Override public boolean usesDock() { return false; }

    @Override public void drawIcon(PanelSurface p, float cx, float cy, int color) {
        StorageArt.kindIcon(p, cx, cy, 6.0F, StorageReadings.Kind.ITEMS, color);
    }

    @Override
    protected void build() {
        // The roster fills the area below a 66-unit band that the header and the top controls use.
        roster.setArea(new Rect(area.x, area.y + 66.0F, area.w, area.h - 66.0F));

        // The getter maps the roster's mode to a segment index. Selecting Focus refocuses the peer
        // the roster already has focused rather than picking a new one.
        modeControl = new Segmented(new String[] { "Roster", "Focus", "Compare" },
                () -> switch (roster.mode()) {
                    case ROSTER -> 0;
                    case FOCUS -> 1;
                    case COMPARE -> 2;
                },
                sel -> {
                    switch (sel) {
                        case 0 -> roster.toRoster();
                        case 1 -> roster.focusOn(roster.focused());
                        default -> roster.toCompare();
                    }
                });
        modeControl.textScale(1.0F);
        modeControl.setBounds(new Rect(area.right() - 216.0F, area.y, 216.0F, 26.0F));
        // This reflects the peer count at build time; update re-evaluates it every frame as peers
        // come and go.
        modeControl.setVisible(roster.size() > 1);
        widgets.add(modeControl);

        faceButton = new Button(faceLabel(), this::toggleFace);
        faceButton.textScale(0.75F);
        // Placed just left of the mode control, 2 units lower and shorter, so the two line up
        // along the top.
        faceButton.setBounds(new Rect(area.right() - 216.0F - 120.0F, area.y + 2.0F, 112.0F, 22.0F));
        widgets.add(faceButton);
    }

    /**
     * Largest number of peers the roster is given at once.
     */
    private static final int CAP = 9;

    @Override
    public void update(float dt) {
        super.update(dt);

        // Clearing first forces fresh readings this frame. The filter, the cap's urgency sort, the
        // easing and the later draw then all share one read per peer.
        frame.clear();
        everything = readPeers();

        // At most CAP peers are shown; the rest are counted as hidden.
        List<Peers.Peer> filtered = applyFilter(everything);
        // With 12 matching peers hidden is 3; with 5 it is 0. Peers excluded by the filter are
        // never counted as hidden.
        hidden = filtered.size() - Math.min(filtered.size(), CAP);
        roster.setPeers(cap(filtered), this);

        // Categories are built from all peers, not the filtered set, so every chip stays on screen
        // while a filter is active.
        List<StorageReadings.Vessel> vessels = new ArrayList<>(everything.size());
        for (Peers.Peer p : everything) vessels.add(vesselOf(p));
        categories = StorageArt.categorise(vessels);

        for (Peers.Peer p : roster.peers()) {
            StorageReadings.Vessel v = vesselOf(p);
            // The gauge target is clamped to 0..100 but the printed value only floors at 0. A 130%
            // reading therefore shows a full gauge yet prints 130.
            gauge(p).set(Math.max(0.0F, Math.min(100.0F, v.pct()))).step(dt);
            printed(p).set(Math.max(0.0F, v.pct())).step(dt);
            level(p).set(v.level()).step(dt);
        }

        // Rechecked every frame because the peer count can change. The label follows the current
        // face mode.
        if (modeControl != null) modeControl.setVisible(roster.size() > 1);
        if (faceButton != null) faceButton.setLabel(faceLabel());
        roster.update(dt);
    }

    /**
     * Indexes run across all units and variants in discovery order: a unit with two variants
     * followed by a unit with one gives 0, 1, 2. Every variant of a unit shares the bearing from
     * the panel to the unit's configured source position, and either position may be null.
     */
    private List<Peers.Peer> readPeers() {
        List<Peers.Peer> out = new ArrayList<>();
        BlockPos page = ctx.panel == null ? null : ctx.panel.getBlockPos();
        int index = 0;
        for (SourceProbe.Unit unit : SourceProbe.all(ctx.panel)) {
            SourceConfig config = unit.config();
            String bearing = Peers.bearing(page, config == null ? null : config.getSourcePos());
            for (String variant : StorageReadings.variantsOf(unit)) {
                out.add(new Peers.Peer(unit, index++, bearing, variant));
            }
        }
        return out;
    }

    private List<Peers.Peer> applyFilter(List<Peers.Peer> all) {
        // With no filter the caller gets the same list instance back.
        if (filter == null) return all;
        List<Peers.Peer> out = new ArrayList<>();
        for (Peers.Peer p : all) if (vesselOf(p).kind() == filter) out.add(p);
        return out;
    }

    /** Keeps the CAP most urgent peers, returned in their original order. */
    private List<Peers.Peer> cap(List<Peers.Peer> sorted) {
        // Peers are ranked by descending urgency, with ties broken by index, and after truncation
        // the survivors are re-sorted by index. For example, with 11 peers the two least urgent
        // are dropped and the other nine keep their discovery order.
        if (sorted.size() <= CAP) return sorted;
        List<Peers.Peer> kept = new ArrayList<>(sorted);
        kept.sort(Comparator.comparingDouble((Peers.Peer p) -> -urgency(p))
                .thenComparingInt(p -> p.index));
        List<Peers.Peer> top = new ArrayList<>(kept.subList(0, CAP));
        top.sort(Comparator.comparingInt(p -> p.index));
        return top;
    }

    // ---- eased motion --------------------------------------------------

    private Spring gauge(Peers.Peer peer) {
        return gauges.computeIfAbsent(peer.key, k -> Spring.needle(0.0F));
    }

    private Spring printed(Peers.Peer peer) {
        return printed.computeIfAbsent(peer.key, k -> Spring.ui(0.0F));
    }

    private Spring level(Peers.Peer peer) {
        return levels.computeIfAbsent(peer.key, k -> Spring.ui(0.0F));
    }

    private StorageArt.PeerArt art(Peers.Peer peer) {
        StorageReadings.Vessel v = vesselOf(peer);
        return new StorageArt.PeerArt(peer.numeral, nameOf(peer), peer.bearing, peer.series,
                roster.isCompared(peer), gauge(peer).value(), printed(peer).value(),
                level(peer).value(), v);
    }

    private String nameOf(Peers.Peer peer) {
        return StorageReadings.nameOf(peer.unit.config(),
                StorageReadings.ambiguousType(ctx.panel, peer.unit.config()));
    }

    // ---- face toggle ---------------------------------------------------

    private String faceLabel() {
        return showingOnFace() ? "On face ✓" : "Show on face";
    }

    private boolean showingOnFace() {
        return ctx.settings().faceMode == Mk3Settings.FaceMode.STORAGE;
    }

    private void toggleFace() {
        Mk3Settings settings = ctx.settings();
        boolean on = showingOnFace();
        // Any face mode other than STORAGE counts as off, so the toggle always turns storage on
        // from INSTRUMENTS or any other mode.
        settings.faceMode = on ? Mk3Settings.FaceMode.INSTRUMENTS : Mk3Settings.FaceMode.STORAGE;
        // Carry the active filter onto the face when turning it on.
        settings.storageKind = on || filter == null ? "" : filter.variant;
        // Both fields are written before a single commit.
        ctx.commit();
    }

    // ---- delegate ------------------------------------------------------

    @Override public float urgency(Peers.Peer peer) { return vesselOf(peer).urgency(); }
    /**
     * These callbacks read the per-frame vessel cache, so the roster's calls during update and
     * draw cost no extra reads.
     */
    @Override public int statusColor(Peers.Peer peer) { return vesselOf(peer).statusColor(); }
    @Override public boolean alarming(Peers.Peer peer) { return vesselOf(peer).alarming(); }
    @Override public float[] compareSeries(Peers.Peer peer) { return vesselOf(peer).percentSeries(); }

    @Override
    public void paintPeer(PanelSurface p, Peers.Peer peer, Rect cell, float reveal,
                          float lift, boolean compared, float now) {
        StorageArt.paintPeer(p, art(peer), cell, reveal, lift, compared, ctx.time);
    }

    // ---- draw & interaction -------------------------------------------

    @Override
    protected void drawContent(PanelSurface p) {
        List<Peers.Peer> shown = roster.peers();

        List<StorageArt.PeerArt> arts = new ArrayList<>(shown.size());
        for (Peers.Peer peer : shown) arts.add(art(peer));

        // Leave room for the mode control when it is shown.
        float dy = modeControl != null && modeControl.visible() ? 72.0F + 152.0F : 0.0F;
        // The header offset is 122 units, plus another 224 when the mode control is visible.
        StorageArt.header(p, area, categories, arts, filter, dy + 122.0F, hidden);

        if (shown.isEmpty()) {
            // A filter that matches nothing while peers exist gets its own message. With no peers
            // at all the generic empty state shows, even if a filter is still set.
            if (filter != null && !everything.isEmpty()) {
                StorageArt.emptyFilter(p, area, filter);
            } else {
                StorageArt.empty(p, area);
            }
            return;
        }

        roster.drawCoach(p,
                shown.size() > 1
                        ? Peers.count(shown.size(), "store") + " are linked to this panel."
                        : "One store is linked.",
                shown.size() > 1
                        ? "Ranked by how close each is to an end. Click one to open it."
                        : "Link another and this page becomes a roster you can compare.");

        // The compare chart is drawn before the roster cells, so the cells paint over it where
        // they overlap.
        if (roster.mode() == PeerRoster.Mode.COMPARE) {
            List<StorageArt.PeerArt> sel = new ArrayList<>();
            for (Peers.Peer peer : roster.compared()) sel.add(art(peer));
            StorageArt.compareChart(p, roster.compareChartRect(), sel);
        }

        roster.draw(p, this);

        Peers.Peer hovered = roster.hovered();
        if (hovered != null) {
            StorageArt.identify(p, area, roster.rectOf(hovered), art(hovered), roster.identifyAmount());
            // Masking with 0xFFFFFF drops the top byte and keeps only RGB for the in-world
            // highlight. When nothing is hovered the highlight is cleared every frame so it cannot
            // linger.
            PeerIdentifyHighlight.show(hovered.pos(), statusColor(hovered) & 0xFFFFFF);
        } else {
            PeerIdentifyHighlight.clear();
        }
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // The coach bubble gets the click first, then the category chips, then the roster; the
        // first to claim the click stops the rest.
        if (roster.coachClicked(mx, my)) { roster.dismissCoach(); return true; }
        if (categoryClicked(mx, my)) return true;
        return roster.mouseDown(mx, my, button);
    }

    private boolean categoryClicked(double mx, double my) {
        for (int index = 0; index < categories.size(); index++) {
            if (!StorageArt.categoryChip(area, index).contains(mx, my)) continue;
            StorageReadings.Kind kind = categories.get(index).kind();
            // Clicking the active chip clears the filter, and any other chip replaces it. The
            // roster then returns to Roster mode whichever chip was clicked.
            filter = filter == kind ? null : kind;
            roster.toRoster();
            // While storage is shown on the face, the face follows the filter.
            if (showingOnFace()) {
                ctx.settings().storageKind = filter == null ? "" : filter.variant;
                ctx.commit();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        // Widgets see the move first, and roster.mouseMoved sits on the left of the ||, so both
        // handlers always run.
        boolean widget = super.mouseMoved(mx, my);
        return roster.mouseMoved(mx, my) || widget;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Widgets get the key first and can consume it before the filter or the roster sees it.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 256) {
            // Escape clears the filter first; the next press goes to the roster.
            if (filter != null) {
                filter = null;
                // While storage is shown on the face, the face follows the filter.
                if (showingOnFace()) {
                    ctx.settings().storageKind = "";
                    ctx.commit();
                }
                return true;
            }
            return roster.escape();
        }
        return roster.keyPressed(keyCode);
    }

    // ---- introspection -------------------------------------------------

    public PeerRoster roster() { return roster; }

    public StorageReadings.Kind filter() { return filter; }
}
