/*
 * Each frame, update gathers the scanner peers linked to the panel and passes them to a
 * PeerRoster, with this page as its delegate for ranking, colours, alarms, compare series and
 * painting. Still in update, it snapshots one reading per peer, steps the count-up springs,
 * subscribes to every reachable scanner and resolves the live MapView for the focused peer.
 * drawContent then only reads those snapshots to draw the header, the coach card, the compare
 * chart, the roster, the map on top, and the hover tag and world highlight. Input reaches the
 * active map first when the pointer is over its laid area, then goes to the roster. The single
 * mode field feeds every cached layout and is set by the layout control, the M key, or copied back
 * from the focused map's ScanContext.
 */
package com.alsator.statsmk3.page;

import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.NetscanLink;
import com.alsator.netscan.client.NetscanClient;
import com.alsator.netscan.client.NetscanScreen;
import com.alsator.netscan.client.ScanContext;
import com.alsator.netscan.client.view.MapView;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanLayout;
import com.alsator.netscan.scan.ScanLayoutMode;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Widget;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The <b>Topology Studio</b> &mdash; a roster, focus, and compare workspace
 * for every linked Topology Scanner on a panel.
 *
 * <p>The Roster ranks the linked scanners, Focus shows one of them as a live
 * {@link MapView}, and Compare overlays the load traces of the chosen ones on
 * one chart.
 *
 * <h3>Layout modes</h3>
 * <p>A single {@link ScanLayoutMode mode field} drives every diagram this page
 * draws: the focused map, every Roster sigil, every Compare thumbnail.
 */
@OnlyIn(Dist.CLIENT)
public final class TopologyView extends StudioView implements PeerRoster.Delegate {

    public static final String FAMILY = "kinetics.topology_scanner";

    /**
     * Built in the constructor from the page id and the panel's block position, or null when the
     * context has no panel; it owns mode, focus, hover, compare selection and layout rects.
     */
    private final PeerRoster roster;

    // state that outlives any one frame ---------------------------------------------------------

    /** Count-up value per peer, so a status appears rather than sits there. */
    private final Map<String, Spring> printed = new HashMap<>();

    /** Last reading per peer, so Compare can iterate every peer off-layout. */
    private final Map<String, TopoArt.Reading> readings = new HashMap<>();

    /** Cached layout per peer, recomputed only when its graph or the mode changes. */
    private final Map<String, Cached> layouts = new HashMap<>();

    /**
     * Both controls are created in build(), so they are null before it runs, which is why update
     * and controlInset null-check them.
     */
    private Segmented rosterControl;
    private Segmented layoutControl;

    /** The one layout this page shows, whichever scanner is out the front. */
    private ScanLayoutMode mode = ScanLayoutMode.DRIVE;

    /**
     * Empty when no two peers are twins; rebuilt in every update after the readings are refreshed,
     * and handed to the header.
     */
    private String twinNotice = "";

    // the focused diagram ------------------------------------------------------------------------
    // One MapView per peer rather than one for the focused scanner, so its
    // viewport survives a focus-away-and-back. stale() evicts the maps of
    // peers that have left the roster.

    private final Map<String, MapView> focusMaps = new HashMap<>();
    /**
     * One ScanContext per peer key, so the fields written in resolveFocusMap persist between
     * frames; keyPressed reads the active one back to copy its mode.
     */
    private final Map<String, ScanContext> focusCtxs = new HashMap<>();

    /** The map on screen this frame, and where it was laid &mdash; so input can be
     *  routed without re-walking the roster. */
    private MapView activeMap;
    /**
     * Empty whenever no map is on screen, so the next time any peer shows a map it counts as fresh
     * and onEnter runs again, even for the same peer.
     */
    private String activeMapKey = "";
    /**
     * EMPTY when there is no map; click and scroll reach the map only inside this rect.
     */
    private Rect activeMapArea = Rect.EMPTY;

    /** What {@link #activeMap} was last laid out to. */
    private Rect activeMapLaid = Rect.EMPTY;

    /**
     * Latest pointer position from mouseMoved, replayed into map.hover on every update so hover
     * stays correct when the map moves under a still pointer.
     */
    private double lastMx;
    private double lastMy;

    private Button faceButton;
    private Button openButton;

    /** One peer's layout, recomputed when the graph's content hash or the mode changes. */
    private static final class Cached {
        /**
         * Holds one result only, so switching the mode away and back recomputes twice.
         */
        private ScanLayout.Result result;
        /**
         * The sentinel hash and the null result make the first call always compute.
         */
        private int hash = Integer.MIN_VALUE;
        private ScanLayoutMode mode;

        /**
         * Reuses the stored result unless there is none yet, the graph's content hash differs, or
         * the mode differs; the same Result object is returned until one of those changes.
         */
        ScanLayout.Result of(ScanGraph graph, ScanLayoutMode mode) {
            if (result == null || hash != graph.contentHash() || this.mode != mode) {
                result = ScanLayout.layout(graph, mode);
                hash = graph.contentHash();
                this.mode = mode;
            }
            return result;
        }
    }

    /**
     * The roster needs the page id and panel position at construction, so it is final and never
     * replaced.
     */
    public TopologyView(StudioContext ctx) {
        super(ctx);
        roster = new PeerRoster(id(), ctx.panel == null ? null : ctx.panel.getBlockPos());
    }

    @Override public String id() { return "topology"; }
    @Override public String label() { return "Topology"; }
    @Override public boolean usesDock() { return false; }

    /** One home node with two spokes. */
    @Override
    public void drawIcon(PanelSurface p, float cx, float cy, int c) {
        Shapes.circle(p, cx - 5, cy, 2f, c);
        Shapes.circle(p, cx + 4, cy - 4, 2f, c);
        Shapes.circle(p, cx + 4, cy + 4, 2f, c);
        // The spokes start just right of the home node's centre (cx - 4) and end just left of the
        // outer nodes' centres (cx + 3 against cx + 4).
        Shapes.line(p, cx - 4, cy, cx + 3, cy - 4, 1.1f, c);
        Shapes.line(p, cx - 4, cy, cx + 3, cy + 4, 1.1f, c);
    }

    /**
     * Places the header controls right to left: the roster control at the right edge, then the
     * face button, the open button and the layout control, each 8 px left of the one before it.
     * Each position is read from the previous widget's bounds, so this order must be kept.
     */
    @Override
    protected void build() {
        // The roster band sits under the page header.
        roster.setArea(new Rect(area.x, area.y + 62, area.w, area.h - 62));

        // Only show the roster control when there is something to switch between.
        rosterControl = new Segmented(new String[]{"Roster", "Focus", "Compare"},
                () -> switch (roster.mode()) {
                    // Maps the roster's current mode to a segment index for display.
                    case ROSTER -> 0;
                    case FOCUS -> 1;
                    case COMPARE -> 2;
                },
                i -> {
                    switch (i) {
                        case 0 -> roster.toRoster();
                        // Choosing Focus re-enters focus on whichever peer the roster currently
                        // holds as focused.
                        case 1 -> roster.focusOn(roster.focused());
                        default -> roster.toCompare();
                    }
                });
        rosterControl.textScale(1f);
        rosterControl.setBounds(new Rect(area.right() - 200, area.y, 200, 26));
        // Only the initial state; update re-applies it each frame as peers come and go.
        rosterControl.setVisible(roster.size() > 1);
        widgets.add(rosterControl);

        // The face-layout shortcut, so an operator can put the topology on the
        // panel itself.
        faceButton = new Button(faceLabel(), this::toggleFace);
        faceButton.textScale(0.75f);
        // x = rosterControl.x - 8 - 112, so the 112 px button ends 8 px left of the roster
        // control.
        faceButton.setBounds(new Rect(rosterControl.bounds().x - 8 - 112,
                area.y + 2, 112, 22));
        widgets.add(faceButton);

        // Jump from the lightweight topology view to the shared survey screen.
        openButton = new Button("Open survey  ↗", this::openFocusedSurvey);
        openButton.textScale(0.75f);
        openButton.setBounds(new Rect(faceButton.bounds().x - 8 - 104, area.y + 2, 104, 22));
        // update shows it only in FOCUS mode when the focused peer's host resolves.
        openButton.setVisible(false);
        widgets.add(openButton);

        // The layout mode is a local presentation choice; it applies to the
        // focused diagram and every roster overview at once.
        String[] labels = new String[ScanLayoutMode.values().length];
        // Labels are filled in ordinal order, so segment index i equals the ordinal that
        // byOrdinal(i) expects.
        for (int i = 0; i < labels.length; i++) labels[i] = ScanLayoutMode.values()[i].label();
        layoutControl = new Segmented(labels, () -> mode.ordinal(),
                i -> mode = ScanLayoutMode.byOrdinal(i));
        layoutControl.textScale(0.75f);
        // 46 px per segment; three modes, for example, give 138 px.
        float w = 46f * labels.length;
        layoutControl.setBounds(new Rect(openButton.bounds().x - w - 8, area.y + 2, w, 22));
        widgets.add(layoutControl);
    }

    private String faceLabel() {
        return ctx.settings().faceMode == Mk3Settings.FaceMode.TOPOLOGY
                ? "On face ✓" : "Show on face";
    }

    /**
     * Flips between TOPOLOGY and INSTRUMENTS, and any other face mode becomes TOPOLOGY; the button
     * label catches up on the next update.
     */
    private void toggleFace() {
        Mk3Settings s = ctx.settings();
        s.faceMode = s.faceMode == Mk3Settings.FaceMode.TOPOLOGY
                ? Mk3Settings.FaceMode.INSTRUMENTS : Mk3Settings.FaceMode.TOPOLOGY;
        ctx.commit();
    }

    /** How much header row the visible right-hand controls take; the page
     *  header is inset by this. */
    private float controlInset() {
        // Adds each visible widget's width plus an 8 px gap; with only the roster control (200)
        // and the face button (112) visible this gives 328.
        float w = 0f;
        for (Widget b : new Widget[]{rosterControl, faceButton, openButton, layoutControl})
            if (b != null && b.visible()) w += b.bounds().w + 8f;
        return w;
    }

    // lifecycle --------------------------------------------------------------------------------

    @Override
    public void update(float dtSeconds) {
        super.update(dtSeconds);
        // A peer matches when its block entity is a scanner in the panel's level.
        List<Peers.Peer> peers = Peers.matching(ctx.panel,
                be -> NetscanLink.isScanner(level(), be));
        roster.setPeers(peers, this);

        // The control hides itself with one scanner; re-assert that every frame
        // as the peer count changes.
        if (rosterControl != null) rosterControl.setVisible(roster.size() > 1);

        // Cleared and refilled from the current roster, so a peer that has left keeps no old
        // reading and reading() falls back to absent.
        readings.clear();
        for (Peers.Peer p : roster.peers()) {
            TopoArt.Reading reading = TopoArt.readingOf(hostOf(p));
            readings.put(p.key, reading);
            // Only a live peer counts up; one that is not live settles to empty.
            printed(p).set(reading.live() ? reading.pct() : 0f).step(dtSeconds);
        }
        // Must follow the readings loop, because art() reads this frame's readings and springs.
        twinNotice = twinNotice();

        if (faceButton != null) {
            String next = faceLabel();
            faceButton.setLabel(next);
            // With no peers there is nothing to put on the face, so the button hides.
            faceButton.setVisible(!roster.peers().isEmpty());
        }

        subscribe();
        roster.update(dtSeconds);

        // The focused diagram is created, laid out, fed and driven here rather
        // than in drawContent, so the next input event sees its state.
        resolveFocusMap(dtSeconds);
    }

    /**
     * A map exists only when the roster is in FOCUS, the focused host resolves, its reading is
     * live, its rect matches the hero rect, and the diagram rect is non-empty. In every other case
     * activeMap, activeMapArea and activeMapKey are reset to null, EMPTY and "".
     */
    private void resolveFocusMap(float dtSeconds) {
        MapView map = null;
        Rect laid = Rect.EMPTY;
        Peers.Peer f = roster.focused();
        NetscanHost host = hostOf(f);
        boolean focused = roster.mode() == PeerRoster.Mode.FOCUS && host != null;
        // Set before the live and position checks, so the button can show while the map itself is
        // not yet drawn.
        if (openButton != null) openButton.setVisible(focused);

        if (focused) {
            Rect holder = roster.rectOf(f);
            Rect hero = roster.heroRect();
            TopoArt.Reading r = reading(f);
            Rect map1 = TopoArt.diagramRect(holder);
            // Live and positioned, or there is nothing to draw against.
            if (r.live() && sameRect(holder, hero) && !map1.isEmpty()) {
                laid = map1;
                // Created once per peer with the font and position; the fields below are
                // overwritten every frame from the latest reading and host.
                ScanContext sc = focusCtxs.computeIfAbsent(f.key,
                        k -> new ScanContext(ctx.font, f.pos()));
                sc.tier = r.tier();
                sc.form = r.form();
                sc.graph = r.graph();
                sc.powered = host.scanPowered();
                sc.seedMissing = host.scanSeed() == null;
                // Live sweep state, so the map's spinner and age are truthful.
                sc.sweeping = host.scanEngine().sweeping();
                sc.sweepCount = host.scanEngine().sweepCount();
                // The scan history, for the map's temporal controls.
                sc.history = host.scanEngine().history();
                map = focusMaps.computeIfAbsent(f.key, k -> new MapView(sc));
                // Re-lay the map when a different peer takes focus or its rect
                // moves; onEnter only when the peer changes.
                boolean fresh = !f.key.equals(activeMapKey);
                // Re-lays the map when the peer changes or the laid rect moves by 1.5 px or more
                // on any side; otherwise it only updates and hovers.
                if (fresh || !sameRect(activeMapLaid, laid)) {
                    map.layout(laid);
                    map.frame();
                    activeMapLaid = laid;
                    if (fresh) map.onEnter();
                }
                map.update(dtSeconds);
                map.hover(lastMx, lastMy);
                // While a map is shown, the page adopts the context's mode each frame, so the
                // map's choice drives every diagram; the layout control is hidden during this
                // time.
                mode = sc.mode;
            }
        }
        // Written on every call, so a map from an earlier frame never survives once the conditions
        // fail.
        activeMap = map;
        activeMapArea = laid;
        activeMapKey = map == null ? "" : f.key;

        // Layout modes only show when no focused map is on screen.
        if (layoutControl != null) layoutControl.setVisible(map == null && !roster.peers().isEmpty());

        // A peer that left the roster takes its map and context with it.
        focusMaps.keySet().removeIf(this::stale);
        focusCtxs.keySet().removeIf(this::stale);
    }

    /**
     * True when no peer in the current roster carries this key.
     */
    private boolean stale(String key) {
        for (Peers.Peer p : roster.peers()) if (p.key.equals(key)) return false;
        return true;
    }

    /**
     * Compares all four edges with a 1.5 px tolerance: x values of 10 and 11.4 match, 10 and 11.5
     * do not.
     */
    private static boolean sameRect(Rect a, Rect b) {
        return Math.abs(a.x - b.x) < 1.5f && Math.abs(a.y - b.y) < 1.5f
                && Math.abs(a.w - b.w) < 1.5f && Math.abs(a.h - b.h) < 1.5f;
    }

    /** Watch every reachable scanner, the focused one first. */
    private void subscribe() {
        // The focused peer goes first, then the others in roster order, skipped when their host
        // does not resolve and deduplicated by position; the full list is passed to watch every
        // frame.
        List<BlockPos> want = new ArrayList<>();
        Peers.Peer f = roster.focused();
        if (f != null && hostOf(f) != null) want.add(f.pos());
        for (Peers.Peer p : roster.peers())
            if (hostOf(p) != null && !want.contains(p.pos())) want.add(p.pos());
        NetscanClient.watch(want);
        NetscanClient.tickWatch();
    }

    /**
     * Null when the page has no panel, which makes the scanner match in update see no level.
     */
    private Level level() { return ctx.panel == null ? null : ctx.panel.getLevel(); }

    /** Re-resolve a peer by {@link BlockPos}, never by a held reference; an
     *  unloaded position resolves to nothing. */
    private NetscanHost hostOf(Peers.Peer p) {
        // Returns null for a null peer, no panel, no level, an unloaded position, or a block
        // entity that is not a NetscanHost.
        BlockPos pos = p == null ? null : p.pos();
        if (pos == null || ctx.panel == null || ctx.panel.getLevel() == null) return null;
        if (!ctx.panel.getLevel().isLoaded(pos)) return null;
        return ctx.panel.getLevel().getBlockEntity(pos) instanceof NetscanHost h ? h : null;
    }

    private TopoArt.Reading reading(Peers.Peer p) {
        // Peers missing from this frame's snapshot read as absent rather than null.
        return readings.getOrDefault(p.key, TopoArt.Reading.absent());
    }

    private Spring printed(Peers.Peer p) {
        // Created on first use starting at 0, so a new live peer counts up from empty.
        return printed.computeIfAbsent(p.key, k -> Spring.ui(0f));
    }

    private ScanLayout.Result layoutOf(Peers.Peer p) {
        // Uses the page's current mode, so one mode change makes every peer's cache recompute on
        // its next call.
        return layouts.computeIfAbsent(p.key, k -> new Cached()).of(reading(p).graph(), mode);
    }

    private TopoArt.PeerArt art(Peers.Peer p) {
        // Rebuilt on every call; the label gets roster.size() > 1 so a lone scanner can be
        // labelled differently, and the layout comes from the per-peer cache.
        return new TopoArt.PeerArt(p.numeral, p.label(roster.size() > 1), p.bearing,
                p.series, roster.isCompared(p), printed(p).value(),
                reading(p), layoutOf(p));
    }

    private String twinNotice() {
        List<TopoArt.PeerArt> arts = new ArrayList<>();
        for (Peers.Peer p : roster.peers()) arts.add(art(p));
        // twins returns index pairs into arts; only the first pair is named in the notice.
        List<int[]> pairs = TopoArt.twins(arts);
        if (pairs.isEmpty()) return "";
        return TopoArt.describe(arts, pairs.get(0)) + " survey the same network";
    }

    // PeerRoster.Delegate ----------------------------------------------------------------------

    @Override
    public float urgency(Peers.Peer p) {
        // For example, a live peer at 40 ranks below a peer with no reading (85), and a live peer
        // at 95 ranks above it.
        TopoArt.Reading r = reading(p);
        // A peer without a live reading ranks high: having no data on it must
        // not sort it below a healthy peer.
        return r.live() ? r.pct() : 85f;
    }

    @Override
    public int statusColor(Peers.Peer p) { return TopoArt.statusColor(reading(p)); }

    @Override
    public boolean alarming(Peers.Peer p) {
        TopoArt.Reading r = reading(p);
        // A live peer alarms when over or at 90 % or more; a peer that is not live alarms only if
        // it is present, so a present scanner with no live reading is flagged and an absent one is
        // not.
        return r.live() ? (r.over() || r.pct() >= 90f) : r.present();
    }

    @Override
    public float[] compareSeries(Peers.Peer p) {
        return TopoArt.percentSeries(reading(p));
    }

    @Override
    public void paintPeer(PanelSurface p, Peers.Peer peer, Rect area, float cx, float cy,
                          boolean compared, float life) {
        // Draws with the page-wide mode and the context clock.
        TopoArt.paintPeer(p, art(peer), area, cx, cy, compared,
                mode, ctx.time);
    }

    // drawing ----------------------------------------------------------------------------------

    @Override
    protected void drawContent(PanelSurface p) {
        List<Peers.Peer> peers = roster.peers();
        List<TopoArt.PeerArt> arts = new ArrayList<>();
        for (Peers.Peer peer : peers) arts.add(art(peer));

        // The header is drawn even with no peers, inset by the visible controls so its text stays
        // clear of them.
        TopoArt.header(p, area, arts, twinNotice, controlInset());
        if (peers.isEmpty()) { TopoArt.empty(p, area); return; }

        // The coach text depends on the count: several peers get the counted sentence plus the
        // compare hint, and one peer gets the link-another prompt.
        roster.drawCoach(p,
                peers.size() > 1 ? Peers.count(peers.size(), "Topology Scanner")
                        + " are linked to this panel."
                        : "One Topology Scanner is linked.",
                peers.size() > 1 ? "Ranked by load. Click any to open it, or Compare to overlay them."
                        : "Link another and this page becomes a roster you can compare.");

        // The compare chart is drawn before the roster, so the roster paints over it.
        if (roster.mode() == PeerRoster.Mode.COMPARE) {
            List<TopoArt.PeerArt> taken = new ArrayList<>();
            for (Peers.Peer peer : roster.compared()) taken.add(art(peer));
            TopoArt.compareChart(p, roster.compareChartRect(), taken);
        }

        roster.draw(p, this);

        // The live map draws over the roster.
        if (activeMap != null) activeMap.draw(p);

        Peers.Peer hv = roster.hovered();
        if (hv != null) {
            // The identity tag answers hover, except over the peer whose live
            // map is on screen.
            if (activeMap == null || !hv.key.equals(activeMapKey)) {
                // The tag is skipped over the focused peer whose map is showing, so it does not
                // cover the live diagram.
                TopoArt.identify(p, area, roster.rectOf(hv), art(hv), roster.identifyAmount());
            }
            // Highlight the hovered scanner in the world.
            PeerIdentifyHighlight.show(hv.pos(),
                    TopoArt.statusColor(reading(hv)) & 0x00FFFFFF);
        } else {
            // Cleared when nothing is hovered, so the world highlight does not stay on the last
            // scanner.
            PeerIdentifyHighlight.clear();
        }
    }

    /** Open the focused scanner in the shared survey screen. */
    private void openFocusedSurvey() {
        // Resolved again at click time; if the focused scanner is no longer loaded, nothing opens.
        NetscanHost host = hostOf(roster.focused());
        if (host != null) Minecraft.getInstance().setScreen(new NetscanScreen(host));
    }

    // input ------------------------------------------------------------------------------------

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // The map first when the click lands on it, before the roster can take it.
        if (activeMap != null && activeMapArea.contains(mx, my)
                && activeMap.mouseClicked(mx, my, button)) return true;
        // The explainer card answers its own click.
        if (roster.coachClicked(mx, my)) { roster.dismissCoach(); return true; }
        // The roster only gets the click after the map and the coach card have passed on it.
        return roster.mouseDown(mx, my, button);
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        // The release is always forwarded, wherever the pointer is, so a drag that ends off the
        // map still finishes inside it.
        if (activeMap != null) activeMap.mouseReleased(mx, my, button);
        return super.mouseUp(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags go to the map before the base class, whether or not the pointer is over the map.
        if (activeMap != null && activeMap.mouseDragged(mx, my, button, dx, dy)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Scroll goes to the map only while the pointer is over it.
        return activeMap != null && activeMapArea.contains(mx, my)
                && activeMap.mouseScrolled(mx, my, delta);
    }

    /**
     * roster.mouseMoved is evaluated first in the return expression, so it always runs and its
     * result is combined with the base class's.
     */
    @Override
    public boolean mouseMoved(double mx, double my) {
        lastMx = mx;
        lastMy = my;
        boolean v = super.mouseMoved(mx, my);
        if (activeMap != null) activeMap.hover(mx, my);
        return roster.mouseMoved(mx, my) || v;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Order: base class, then the active map, then M, then Escape, then the roster.
        if (super.keyPressed(key, scan, mods)) return true;
        // The map's own keyboard handling comes first.
        if (activeMap != null && activeMap.keyPressed(key, scan, mods)) {
            // The map may have changed its layout mode; keep the page's in step.
            ScanContext sc = focusCtxs.get(activeMapKey);
            // Copied straight away so the diagrams follow the map's mode without waiting for the
            // next update.
            if (sc != null) mode = sc.mode;
            return true;
        }
        // M cycles the layout mode.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_M) {
            // Steps to the next ordinal and wraps the last mode back to the first.
            mode = ScanLayoutMode.byOrdinal((mode.ordinal() + 1) % ScanLayoutMode.values().length);
            return true;
        }
        // Escape goes to the roster, which decides whether it consumes the key.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) return roster.escape();
        return roster.keyPressed(key);
    }

    /** The roster. */
    public PeerRoster roster() { return roster; }

    /** The one layout mode every diagram on this page shares. */
    public ScanLayoutMode mode() { return mode; }
}
