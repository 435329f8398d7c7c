/*
 * Drives the Stress page. Each update pulls the panel's stressometer peers into the roster, eases
 * a needle and a printed value toward each reading, records the highest load seen, and recomputes
 * the shared-network notice. The Delegate callbacks rank and colour peers from the same reading,
 * and drawContent paints the header, empty state, coach, compare chart, cells and hover identify
 * from that state. There is no filter or cap: every peer found for the family goes to the roster.
 */
package com.alsator.statsmk3.page;

import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Stressometer page in the MK3 language.
 *
 * Peers are the stressometers linked to the panel; each gets an eased needle,
 * a printed load and a remembered peak. Offers roster / focus / compare under
 * one mode control, identify-on-hover, and a notice when two stressometers
 * report the same network.
 */
@OnlyIn(Dist.CLIENT)
public final class StressometerView extends StudioView implements PeerRoster.Delegate {

    /**
     * Reuses the page's family id so the page and the view select the same sources.
     */
    public static final String FAMILY = StressometerPage.FAMILY;

    /** Metric ids by which stressometers report the same network. */
    private static final String[] SHARED_NETWORK_METRICS = { "capacity_su", "stress_su" };

    private final PeerRoster roster;

    /** Eased needle per peer, keyed by {@link Peers.Peer#sourceId}. */
    private final Map<String, Spring> needles = new HashMap<>();
    /**
     * Printed values keyed by sourceId. Like needles and peaks, its entries stay for the life of
     * the view.
     */
    private final Map<String, Spring> printed = new HashMap<>();
    /** Highest load seen per peer, as {@code (pct, used)}. */
    private final Map<String, float[]> peaks = new HashMap<>();

    private Segmented modeControl;
    /**
     * Recomputed every update, and empty when no pair of peers reports the same network.
     */
    private String twinNotice = "";

    public StressometerView(StudioContext ctx) {
        super(ctx);
        roster = new PeerRoster(id(), ctx.panel == null ? null : ctx.panel.getBlockPos());
    }

    @Override public String id() { return "stress"; }
    @Override public String label() { return "Stress"; }
    @Override public boolean usesDock() { return false; }

    @Override public void drawIcon(PanelSurface p, float cx, float cy, int color) {
        // Arc + needle, drawn with the dial's own geometry.
        Shapes.arc(p, cx, cy + 2.0F, 5.5F, 1.4F,
                StressArt.DIAL_START, StressArt.DIAL_SWEEP, color);
        Shapes.line(p, cx, cy + 2.0F, cx + 2.6F, cy - 3.2F, 1.4F, color);
    }

    @Override
    protected void build() {
        roster.setArea(new Rect(area.x, area.y + 66.0F, area.w, area.h - 66.0F));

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
        modeControl.setVisible(roster.size() > 1);
        widgets.add(modeControl);
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // Peers are re-read every frame, so the mode control's visibility is rechecked right
        // after.
        roster.setPeers(Peers.of(ctx.panel, FAMILY), this);
        if (modeControl != null) modeControl.setVisible(roster.size() > 1);

        for (Peers.Peer peer : roster.peers()) {
            StressArt.Reading r = StressArt.readingOf(peer.unit);
            // Negative percentages floor at 0 for the needle, the printed value and the peak
            // alike.
            float target = Math.max(0.0F, r.pct());
            // The needle may swing up to 115%; the printed number stays true.
            needle(peer).set(Math.min(target, 115.0F)).step(dt);
            printed(peer).set(target).step(dt);

            // The peak only grows, and used is captured together with its percentage, so both come
            // from the same reading. Readings of 40, 85 and 60 leave the peak at 85 with the used
            // value seen at 85.
            float[] peak = peaks.computeIfAbsent(peer.sourceId, k -> new float[] { 0.0F, 0.0F });
            if (target > peak[0]) { peak[0] = target; peak[1] = r.used(); }
        }
        twinNotice = twinNotice(roster.peers());

        roster.update(dt);
    }

    /** Notice naming the first pair of stressometers that report the same
     *  network, or empty if there is none. */
    private static String twinNotice(List<Peers.Peer> peers) {
        // Only the first duplicate pair returned is named; any further pairs go unmentioned.
        List<int[]> dupes = Peers.twins(peers, SHARED_NETWORK_METRICS);
        if (dupes.isEmpty()) return "";
        return Peers.describe(peers, dupes.get(0)) + " report the same network";
    }

    private Spring needle(Peers.Peer peer) {
        return needles.computeIfAbsent(peer.sourceId, k -> Spring.needle(0.0F));
    }

    private Spring printed(Peers.Peer peer) {
        return printed.computeIfAbsent(peer.sourceId, k -> Spring.ui(0.0F));
    }

    private float[] peak(Peers.Peer peer) {
        // getOrDefault returns a fresh zero pair without storing it, so a peer that has not been
        // updated yet shows no peak.
        return peaks.getOrDefault(peer.sourceId, new float[] { 0.0F, 0.0F });
    }

    private StressArt.PeerArt art(Peers.Peer peer) {
        // The label form depends on whether more than one peer is linked. The eased needle and
        // printed values go in alongside the raw reading, which is fetched again here.
        return new StressArt.PeerArt(peer.numeral, peer.label(roster.size() > 1), peer.bearing,
                peer.series, roster.isCompared(peer),
                needle(peer).value(), printed(peer).value(),
                peak(peer)[0], peak(peer)[1], StressArt.readingOf(peer.unit));
    }

    // ---- delegate ------------------------------------------------------

    @Override public float urgency(Peers.Peer peer) {
        // Urgency is the raw load percentage, so the roster ranks by load, and a reading over 100
        // ranks above any reading below it.
        return StressArt.readingOf(peer.unit).pct();
    }

    @Override public int statusColor(Peers.Peer peer) {
        return StressArt.statusColor(StressArt.readingOf(peer.unit));
    }

    @Override public boolean alarming(Peers.Peer peer) {
        StressArt.Reading r = StressArt.readingOf(peer.unit);
        // An alarm needs a live reading plus either the overstressed flag or a load of at least
        // 90%. A live reading at 92% alarms; the same 92% from a reading that is not live does
        // not.
        return r.live() && (r.overstressed() || r.pct() >= 90.0F);
    }

    @Override public float[] compareSeries(Peers.Peer peer) {
        return StressArt.percentSeries(StressArt.readingOf(peer.unit));
    }

    @Override
    public void paintPeer(PanelSurface p, Peers.Peer peer, Rect cell, float reveal, float lift,
                          boolean compared, float now) {
        StressArt.paintPeer(p, art(peer), cell, reveal, lift, compared, ctx.time);
    }

    // ---- draw & interaction -------------------------------------------

    @Override
    protected void drawContent(PanelSurface p) {
        List<Peers.Peer> shown = roster.peers();

        List<StressArt.PeerArt> arts = new ArrayList<>();
        for (Peers.Peer peer : shown) arts.add(art(peer));
        StressArt.header(p, area, arts, twinNotice,
                modeControl != null && modeControl.visible() ? 72.0F + 152.0F : 0.0F);

        // A single empty-state message covers the case where no stressometer is linked.
        if (shown.isEmpty()) {
            StressArt.empty(p, area);
            return;
        }

        roster.drawCoach(p,
                shown.size() > 1
                        ? Peers.count(shown.size(), "stress network") + " are linked to this panel."
                        : "One stressometer is linked.",
                shown.size() > 1
                        ? "Ranked by load. Click any to open it, or Compare to overlay them."
                        : "Link another and this page becomes a roster you can compare.");

        // The chart is drawn first and the cells after it, so the cells paint on top.
        if (roster.mode() == PeerRoster.Mode.COMPARE) {
            List<StressArt.PeerArt> sel = new ArrayList<>();
            for (Peers.Peer peer : roster.compared()) sel.add(art(peer));
            StressArt.compareChart(p, roster.compareChartRect(), sel);
        }

        roster.draw(p, this);

        Peers.Peer hovered = roster.hovered();
        if (hovered != null) {
            StressArt.identify(p, area, roster.rectOf(hovered), art(hovered),
                    roster.identifyAmount());
            PeerIdentifyHighlight.show(hovered.pos(),
                    StressArt.statusColor(StressArt.readingOf(hovered.unit)) & 0xFFFFFF);
        } else {
            PeerIdentifyHighlight.clear();
        }
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // The coach bubble takes the click before the roster.
        if (roster.coachClicked(mx, my)) { roster.dismissCoach(); return true; }
        return roster.mouseDown(mx, my, button);
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        boolean widget = super.mouseMoved(mx, my);
        // Both handlers always run: widgets first, then the roster, which is evaluated before the
        // ||.
        return roster.mouseMoved(mx, my) || widget;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Escape goes straight to the roster once widgets decline it, and other keys are offered
        // to the roster the same way.
        if (keyCode == 256) return roster.escape();
        return roster.keyPressed(keyCode);
    }

    // ---- introspection -------------------------------------------------

    public PeerRoster roster() { return roster; }
}
