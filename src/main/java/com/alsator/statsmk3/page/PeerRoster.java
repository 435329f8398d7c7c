/*
 * Keeps one spring-animated rect per peer and moves those rects between three layouts: an
 * urgency-sorted grid, a hero with a chip rail, and pinned columns under a chart. setPeers takes
 * the peer list and caches each urgency from the Delegate, and on the first non-empty list it
 * picks the opening mode. setArea sets the geometry and snaps to it. Each update(dt) steps the
 * springs, re-ranks in roster mode, retargets every rect and advances it. Transitions and input
 * handlers only change mode, focus or pins and then call layout(false), so every change glides
 * rather than jumps. The focused key is stored per panel position and page id through
 * PeerFocusMemory.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.RectSpring;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * Selector for a family of same-kind peers. Owns every peer's rect in one
 * space and animates them with springs between three layouts:
 *
 * <ul>
 *   <li>{@link Mode#FOCUS} — one hero peer plus a side rail of chips for the
 *       others.</li>
 *   <li>{@link Mode#ROSTER} — an equal grid of all peers, sorted by urgency.</li>
 *   <li>{@link Mode#COMPARE} — pinned peers in columns below a shared chart
 *       area.</li>
 * </ul>
 *
 * Generic over content: the consumer paints a peer and supplies the urgency
 * model through {@link Delegate}.
 */
@OnlyIn(Dist.CLIENT)
public final class PeerRoster {

    /**
     * setPeers switches to FOCUS whenever exactly one peer is present, and toRoster and toCompare
     * refuse to leave it then.
     */
    public enum Mode { ROSTER, FOCUS, COMPARE }

    /** Height of the coach row sliding over the header. */
    private static final float COACH_H = 28f;

    /** Sidebar chips: fixed width, height fits the slot, clamped. */
    private static final float CHIP_W = 74f, CHIP_H_MAX = 62f, CHIP_H_MIN = 34f, CHIP_GAP = 8f;

    /** Most peers pinned in compare mode at once. */
    private static final int COMPARE_MAX = 4;

    /** Consumer hooks. */
    public interface Delegate {
        /** Paint one peer into {@code local} at the given content scales. */
        void paintPeer(PanelSurface surface, Peers.Peer peer, Rect local, float bodyScale, float headerScale, boolean active, float opacity);
        /** Urgency of a peer; the roster sorts most-urgent first. */
        float urgency(Peers.Peer peer);
        /** Status dot color. */
        int statusColor(Peers.Peer peer);
        /** Series for the compare chart. */
        float[] compareSeries(Peers.Peer peer);
        /** Whether the peer should show a "needs a look" badge. */
        boolean alarming(Peers.Peer peer);
    }

    private final String pageId;
    private final BlockPos panelPos;
    /**
     * Keyed by Peer.key. setPeers creates an entry for each new key and drops entries whose key is
     * gone, and place and rectOf ignore peers that have no entry.
     */
    private final Map<String, RectSpring> rects = new HashMap<>();
    /**
     * A badge targets 1 only when the delegate reports the peer as alarming, the peer is not
     * focused, and the mode is not ROSTER, as of the last setPeers call.
     */
    private final Map<String, Spring> badges = new HashMap<>();
    private final Spring coach = Spring.ui(0f);

    /**
     * Holds the list passed to setPeers itself. Because order stores indices into it, layout
     * re-ranks whenever the two sizes differ.
     */
    private List<Peers.Peer> peers = new ArrayList<>();
    /** Indices into {@code peers}, most-urgent first (stable by child index). */
    private List<Integer> order = new ArrayList<>();
    /**
     * Pinned keys in column order. Clicks cap this at COMPARE_MAX, and toCompare seeds at most
     * three.
     */
    private final List<String> compare = new ArrayList<>();
    private Mode mode = Mode.ROSTER;
    /**
     * An empty string means no explicit focus, and focused() then falls back to the top-ranked
     * peer.
     */
    private String focusId = "";
    private String hoverId = "";
    /** Sort freezes while the pointer is over the roster so a chip never jumps
      *  out from under the cursor. */
    private boolean sortHold;
    private boolean coachDismissed;
    /**
     * Stays true until the first non-empty setPeers call has picked the opening mode and snapped
     * the layout.
     */
    private boolean first = true;
    /** Rises while the pointer hovers a peer. */
    private final Spring identify = Spring.ui(0f);
    /**
     * While this is EMPTY, layout returns at once, so nothing is placed before setArea.
     */
    private Rect area = Rect.EMPTY;

    public PeerRoster(String pageId, BlockPos panelPos) {
        this.pageId = pageId;
        this.panelPos = panelPos;
    }

    // ===== state / geometry access =====

    public Mode mode()                  { return mode; }
    public List<Peers.Peer> peers()     { return peers; }
    public int size()                   { return peers.size(); }
    public String hoveredId()           { return hoverId; }
    public float identifyAmount()       { return identify.value(); }
    public Peers.Peer hovered()         { return byId(hoverId); }
    /**
     * If focusId is empty or stale, this returns the most urgent peer, or null when there are no
     * peers.
     */
    public Peers.Peer focused()         { Peers.Peer f = byId(focusId); return f != null ? f : (peers.isEmpty() ? null : peers.get(rankedIndex(0))); }
    public boolean isCompared(Peers.Peer p) { return p != null && compare.contains(p.key); }
    public float coachAmount()          { return coach.value(); }

    private Peers.Peer byId(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Peers.Peer p : peers) if (p.key.equals(id)) return p;
        return null;
    }

    private int rankedIndex(int rank) {
        // With no ranking yet, the first peer in the list stands in. Otherwise the rank is clamped
        // into range, so any rank past the end gives the last-ranked peer.
        if (order.isEmpty()) return 0;
        return order.get(Math.max(0, Math.min(rank, order.size() - 1)));
    }

    // ===== state changes =====

    public void setPeers(List<Peers.Peer> found, Delegate delegate) {
        this.peers = found != null ? found : new ArrayList<>();
        for (Peers.Peer p : this.peers) {
            // Urgency is cached on the peer here, so rank() sorts on this snapshot and never calls
            // the delegate itself.
            p.urgency = delegate.urgency(p);
            rects.computeIfAbsent(p.key, k -> new RectSpring());
            badges.computeIfAbsent(p.key, k -> Spring.ui(0f))
                  .set((delegate.alarming(p) && !p.key.equals(focusId) && mode != Mode.ROSTER) ? 1f : 0f);
        }
        // Prune state for vanished keys so the maps and the focus and compare selections only
        // refer to peers in the current list.
        rects.keySet().removeIf(k -> byId(k) == null);
        badges.keySet().removeIf(k -> byId(k) == null);
        if (byId(focusId) == null) focusId = "";
        compare.removeIf(k -> byId(k) == null);
        if (order.size() != this.peers.size()) rank();

        // First non-empty set picks the opening mode; later sets keep it.
        if (first && !this.peers.isEmpty()) {
            first = false;
            rank();
            // Reopen on the remembered peer if it still exists. toRoster stores an empty string,
            // which byId treats as no match, so the roster opens instead.
            String remembered = PeerFocusMemory.recall(panelPos, pageId);
            if (this.peers.size() == 1) {
                focusId = this.peers.get(0).key; mode = Mode.FOCUS;
            } else if (byId(remembered) != null) {
                focusId = remembered; mode = Mode.FOCUS;
            } else {
                mode = Mode.ROSTER;
            }
            layout(true);
        }
        // Runs on every call, so a list that shrinks to one peer always ends in FOCUS on that
        // peer.
        if (this.peers.size() == 1 && mode != Mode.FOCUS) {
            focusId = this.peers.get(0).key; mode = Mode.FOCUS;
        }
    }

    private void rank() {
        // Sorts list positions by descending urgency, with ties broken by discovery index. For
        // example, urgencies 0.2, 0.9, 0.2 at indices 0, 1, 2 give the order [1, 0, 2].
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < peers.size(); i++) idx.add(i);
        idx.sort(Comparator.<Integer>comparingDouble(i -> -peers.get(i).urgency)
                .thenComparingInt(i -> peers.get(i).index));
        order = idx;
    }

    // ===== geometry =====

    /** Offset for body content while the coach is showing. */
    public float headerExtra() { return coachShowing() ? COACH_H * coach.value() : 0f; }

    private boolean coachShowing() {
        // The coach belongs to the roster view, or to a page with fewer than two peers. Once
        // dismissed, it never returns.
        return !coachDismissed && (mode == Mode.ROSTER || peers.size() < 2);
    }

    /** The chip rail only appears once there is more than one peer. */
    private boolean railed() { return peers.size() > 1; }

    /** Body region below the header and any live coach. */
    private Rect body() { return new Rect(area.x, area.y + headerExtra(), area.w, area.h - headerExtra()); }

    /** The content area beside the rail (or all of the body). */
    private Rect contentArea() {
        Rect b = body();
        // With a single peer there is no rail, so the hero takes the whole body.
        return railed() ? b.afterLeft(90f) : b;
    }

    /** The focused hero rect. */
    public Rect heroRect() {
        return contentArea();
    }

    private float chipHeight() {
        // The other peers share the body height minus the gaps between them, clamped between 34
        // and 62. For example, a body height of 200 with four others gives (200 − 3·8) / 4 = 44.
        int others = Math.max(1, peers.size() - 1);
        return Math.max(CHIP_H_MIN, Math.min(CHIP_H_MAX, (body().h - CHIP_GAP * (others - 1)) / (float) others));
    }

    private Rect chipRect(int slot) {
        float ch = chipHeight();
        Rect b = body();
        // Chips stack down from the top-left of the body. Slots that run past the bottom of the
        // body are not clipped here.
        return new Rect(b.x, b.y + slot * (ch + CHIP_GAP), CHIP_W, ch);
    }

    private List<Rect> rosterGrid(int n) {
        Rect b = body();
        // One column for a single peer, two for up to four peers, and three after that. For
        // example, five peers give three columns and two rows with a 250 height cap.
        int cols = n <= 1 ? 1 : n <= 2 ? 2 : n <= 4 ? 2 : 3;
        int rows = (int) Math.ceil(n / (float) cols);
        float gap = 12f;
        float w = (b.w - gap * (cols - 1)) / cols;
        // A single row may grow taller than cells in a multi-row grid.
        float maxH = rows > 1 ? 250f : 340f;
        // Cells fill the body height unless the cap is smaller, so a short grid sits at the top
        // with space left below.
        float h = Math.min((b.h - gap * (rows - 1)) / rows, maxH);
        List<Rect> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Cells are filled row-major, and layout gives cell i to the i-th ranked peer, so the
            // most urgent peer lands top-left.
            int c = i % cols, r = i / cols;
            out.add(new Rect(b.x + c * (w + gap), b.y + r * (h + gap), w, h));
        }
        return out;
    }

    public Rect compareChartRect() {
        Rect s = contentArea();
        // The chart takes 42% of the content height, capped at 196.
        return new Rect(s.x, s.y, s.w, Math.min(196f, s.h * 0.42f));
    }

    private List<Rect> compareColumns() {
        Rect s = contentArea();
        float colTop = compareChartRect().bottom() + 14f;
        // At least one column, so the width division stays valid even when nothing is pinned.
        int n = Math.max(1, compare.size());
        float gap = 12f, w = (s.w - gap * (n - 1)) / n;
        List<Rect> out = new ArrayList<>();
        for (int i = 0; i < n; i++)
            out.add(new Rect(s.x + i * (w + gap), colTop, w, Math.min(244f, s.bottom() - colTop)));
        return out;
    }

    /** Sets the roster's whole area (coach included) and snaps the layout to it. */
    public void setArea(Rect a) { this.area = a; layout(true); }

    private void layout(boolean snap) {
        if (peers.isEmpty() || area.isEmpty()) return;
        // Re-ranks here when the peer count changed since the last ranking, because otherwise
        // order could index past the end of the list.
        if (order.size() != peers.size()) rank();
        switch (mode) {
            case ROSTER -> {
                List<Rect> cells = rosterGrid(peers.size());
                for (int i = 0; i < order.size(); i++)
                    place(peers.get(order.get(i)), cells.get(i), snap);
            }
            case FOCUS -> {
                Rect hero = heroRect();
                String heroKey = focused().key;
                int slot = 0;
                for (int idx : order) {
                    Peers.Peer p = peers.get(idx);
                    // Only non-focused peers consume a rail slot, so the chips stay contiguous in
                    // urgency order.
                    place(p, p.key.equals(heroKey) ? hero : chipRect(slot++), snap);
                }
            }
            case COMPARE -> {
                List<Rect> cols = compareColumns();
                int slot = 0;
                for (int idx : order) {
                    Peers.Peer p = peers.get(idx);
                    int col = compare.indexOf(p.key);
                    // A pinned peer gets the column matching its position in compare, and unpinned
                    // peers go down the rail in urgency order.
                    place(p, col >= 0 && col < cols.size() ? cols.get(col) : chipRect(slot++), snap);
                }
            }
        }
    }

    private void place(Peers.Peer p, Rect target, boolean snap) {
        RectSpring s = rects.get(p.key);
        if (s == null) return;
        // Snap is used for the first layout and for area changes, where animating from the old
        // geometry would look wrong.
        if (snap) s.jump(target); else s.to(target);
    }

    public Rect rectOf(Peers.Peer p) {
        RectSpring s = rects.get(p.key);
        return s == null ? Rect.EMPTY : s.get();
    }

    // ===== time =====

    public void update(float dt) {
        // Springs step before the new targets are set and the rects step after layout, so
        // retargeting takes effect within the same frame.
        coach.step(dt);
        identify.step(dt);
        for (Spring b : badges.values()) b.step(dt);
        // The coach target only follows coachShowing while it has not been dismissed and at least
        // one peer exists. Otherwise it keeps whatever target it last had.
        if (!coachDismissed && peers.size() >= 1) coach.set(coachShowing() ? 1f : 0f);
        // The roster re-sorts every frame unless the pointer holds it, so the grid reorders itself
        // once the pointer leaves.
        if (mode == Mode.ROSTER && !sortHold) rank();
        layout(false);
        for (RectSpring r : rects.values()) r.step(dt);
    }

    // ===== transitions — every one animates because rects do =====

    /** Hero one peer; the others move to the rail. */
    public void focusOn(Peers.Peer p) {
        if (p == null) return;
        // Drops the hover and the sort hold so that neither carries into the new layout.
        clearPointer();
        focusId = p.key;
        mode = Mode.FOCUS;
        Spring b = badges.get(p.key);
        if (b != null) b.set(0f);          // watching it clears its badge
        // Stored so that the first non-empty setPeers call reopens on this peer.
        PeerFocusMemory.remember(panelPos, pageId, p.key);
        layout(false);
    }

    /** Back to the grid of all peers. */
    public void toRoster() {
        if (peers.size() < 2) return;
        clearPointer();
        mode = Mode.ROSTER;
        focusId = "";
        // Storing an empty string makes the next opening fall back to the roster.
        PeerFocusMemory.remember(panelPos, pageId, "");
        layout(false);
    }

    public void toCompare() {
        if (peers.size() < 2) return;
        clearPointer();
        // Pins are seeded only when the list is empty: first the focused peer, then the top-ranked
        // peers until there are three. Earlier pins survive a round trip through the roster.
        if (compare.isEmpty()) {
            Peers.Peer f = byId(focusId);
            if (f != null) compare.add(f.key);
            for (int idx : order) {
                if (compare.size() >= 3) break;
                String k = peers.get(idx).key;
                if (!compare.contains(k)) compare.add(k);
            }
        }
        mode = Mode.COMPARE;
        layout(false);
    }

    /** Step the focused peer along the urgency ranking, wrapping around. */
    public void step(int dir) {
        if (mode != Mode.FOCUS || peers.size() < 2) return;
        int sel = 0;
        // If the focus is not in the ranking, stepping starts from rank 0.
        for (int i = 0; i < order.size(); i++) if (peers.get(order.get(i)).key.equals(focusId)) { sel = i; break; }
        int n = order.size();
        // Floor modulo wraps in both directions. For example, with four peers at rank 0, a step of
        // −1 gives ((−1 % 4) + 4) % 4 = 3.
        sel = ((sel + dir) % n + n) % n;
        focusOn(peers.get(order.get(sel)));
    }

    /** "Got it" — hides the coach for good. */
    public void dismissCoach() { coachDismissed = true; coach.set(0f); }

    private void clearPointer() { hoverId = ""; sortHold = false; identify.set(0f); }

    // ===== interaction =====

    /** @return true if the pointer is over a peer. */
    public boolean mouseMoved(double px, double py) {
        String ident = "";
        // When rects overlap, the last matching peer in list order wins.
        for (Peers.Peer p : peers) if (rectOf(p).contains(px, py)) ident = p.key;
        if (!ident.equals(hoverId)) {
            hoverId = ident;
            identify.set(ident.isEmpty() ? 0f : 1f);
        }
        // Holds the sort whenever the pointer is anywhere in the roster body, not just over a
        // peer.
        sortHold = mode == Mode.ROSTER && body().contains(px, py);
        return !ident.isEmpty();
    }

    public boolean mouseDown(double px, double py, int button) {
        if (button != 0) return false;
        for (Peers.Peer p : peers) {
            if (!rectOf(p).contains(px, py)) continue;
            if (mode == Mode.COMPARE) {
                // In compare mode a click toggles a pin. Unpinning is refused when only two
                // remain, and pinning a fifth peer evicts the oldest pin.
                int at = compare.indexOf(p.key);
                if (at >= 0) { if (compare.size() > 2) compare.remove(at); }   // keep at least two pinned
                else { compare.add(p.key); while (compare.size() > COMPARE_MAX) compare.remove(0); }
                layout(false);
            } else if (p.key.equals(focusId)) {
                // In focus or roster mode, the focused peer is the only one that can match here,
                // so every other click focuses the clicked peer.
                toRoster();        // clicking the focused peer goes back to the roster
            } else {
                focusOn(p);
            }
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode) {
        switch (keyCode) {
            // Arrow keys count as handled only in FOCUS mode, where step acts.
            case GLFW.GLFW_KEY_RIGHT -> { step(1); return mode == Mode.FOCUS; }
            case GLFW.GLFW_KEY_LEFT  -> { step(-1); return mode == Mode.FOCUS; }
            case GLFW.GLFW_KEY_C -> {
                // C toggles between compare and roster, and it always reports the key as handled,
                // even when fewer than two peers make the transition a no-op.
                if (mode == Mode.COMPARE) toRoster(); else toCompare();
                return true;
            }
            default -> { return false; }
        }
    }

    /** Esc backs out one level (focus/compare → roster). Returns whether it
     *  was consumed. */
    public boolean escape() {
        if (mode != Mode.ROSTER && peers.size() > 1) { toRoster(); return true; }
        return false;
    }

    // ===== paint =====

    public void draw(PanelSurface s, Delegate delegate) {
        if (peers.isEmpty()) return;
        Rect hero = heroRect();
        // Clamped to at least 1 so an empty hero rect cannot cause a division by zero below.
        float heroArea = Math.max(1f, hero.w * hero.h);
        // The focused peer is painted last, on top of the others.
        List<Peers.Peer> painted = new ArrayList<>(peers);
        // List.sort is stable, so the other peers keep their list order and only the focused peer
        // moves to the end.
        painted.sort(Comparator.comparingInt(p -> p.key.equals(focusId) ? 1 : 0));
        for (Peers.Peer p : painted) {
            Rect r = rectOf(p);
            // Rects smaller than 4 in either dimension are skipped, for example while springing in
            // from nothing.
            if (r.w < 4f || r.h < 4f) continue;
            float areaFrac = (r.w * r.h) / heroArea;
            // Content scales grow with size. The body scale uses the area relative to the hero: at
            // 0.6 of the hero area it gives (0.6 − 0.45) / 0.43 ≈ 0.35. The header scale uses the
            // width: a 74-wide chip gets 0 and a 125-wide cell gets 0.5.
            float body = ramp(areaFrac, 0.45f, 0.88f);
            float header = ramp(r.w, 80f, 170f);
            // The active flag marks the hovered peer, and opacity is always passed as 1.
            delegate.paintPeer(s, p, r, body, header, p.key.equals(hoverId), 1f);
            drawBadge(s, p, r, delegate);
        }
    }

    private void drawBadge(PanelSurface s, Peers.Peer p, Rect chip, Delegate d) {
        Spring b = badges.get(p.key);
        float amt = b == null ? 0f : b.value();
        if (amt < 0.02f) return;
        // At amount 0 the dot sits 18 to the right of its resting place. At amount 1 it sits 6 in
        // from the right edge, 6 down from the top.
        float cx = chip.right() - 6f + (1f - amt) * 18f, cy = chip.y + 6f;   // slides in from the right edge
        s.circle(cx, cy, 6f, Tokens.alpha(0xFFFF5A47, 0.9f * amt));
        s.textCenterV("!", cx, cy, Tokens.alpha(0xFF0A0B0E, amt), 0.75f);
    }

    /** The coach row, drawn over the header band while it shows. */
    public void drawCoach(PanelSurface s, String title, String legend) {
        float a = coach.value();
        // Drawn only while the spring is visibly above zero and the coach still applies to the
        // current mode and count.
        if (a < 0.02f || !coachShowing()) return;
        Rect row = new Rect(area.x, area.y, area.w, 20f);
        s.card(row, 6f, Tokens.alpha(0xFFFF5C90, 0.07f * a), Tokens.alpha(0xFFFF5C90, 0.32f * a));
        s.rect(row.x + 9f, row.y + 5f, 2f, row.h - 10f, Tokens.alpha(0xFFFF5C90, a));
        s.textV(title, row.x + 19f, row.centerY(), Tokens.alpha(0xFFECEEF2, a), 1f);
        float tw = s.textWidth(title, 1f);
        // The legend starts 8 past the measured width of the title.
        s.textV(legend, row.x + 19f + tw + 8f, row.centerY(), Tokens.alpha(0xFF98A0AD, a), 1f);
        s.textRightV("got it", row.right() - 12f, row.centerY(), Tokens.alpha(0xFFFF5C90, a), 1f);
    }

    /** Whether a click lands on the coach row while it is visible. */
    public boolean coachClicked(double px, double py) {
        // Clicks count only once the coach is more than half shown, so a row that is still fading
        // in or out does not catch them.
        if (coach.value() < 0.5f || !coachShowing()) return false;
        return new Rect(area.x, area.y, area.w, 20f).contains(px, py);
    }

    /** Compare's pinned peers, resolved in column order. */
    public List<Peers.Peer> compared() {
        List<Peers.Peer> out = new ArrayList<>();
        for (String k : compare) {
            // Pinned keys whose peer has vanished are skipped, so the result can be shorter than
            // compare.
            Peers.Peer p = byId(k);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Map {@code t} from lo→hi linearly onto [0,1], clamped. */
    public static float ramp(float t, float lo, float hi) {
        // When the range is empty or inverted, this acts as a step at hi. Otherwise it is linear,
        // for example ramp(125, 80, 170) = 0.5.
        if (hi <= lo) return t >= hi ? 1f : 0f;
        float u = (t - lo) / (hi - lo);
        return u < 0f ? 0f : Math.min(u, 1f);
    }
}
