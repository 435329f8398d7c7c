/*
 * An immediate-mode edit form: each render redraws everything onto the given canvas and rebuilds
 * the hit list. mouseClicked searches that list, so a click acts on whatever the last render laid
 * out. Typed keys edit the name, and Enter or the done button sets done, which the caller polls
 * along with name() and cover(). accept pushes fresh readings in from outside, and tick drives the
 * cursor blink.
 */
package com.alsator.battle.console;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The marker's edit form: a name field, a cover stepper, the integrity
 * reading, what the marker reports to, and a done button.
 */
public final class MarkerConsole {

    /**
     * The fixed panel size in GUI pixels; render centres it on the screen using integer division.
     */
    public static final int W = 280;
    public static final int H = 150;
    /**
     * charTyped stops adding characters at this length; an initial name longer than this is not
     * cut.
     */
    public static final int MAX_NAME = 24;
    /** Range the cover stepper allows. */
    public static final int MIN_COVER = 1;
    public static final int MAX_COVER = 8;

    /**
     * Key codes that keyPressed compares its argument against.
     */
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;

    private final ConsoleHost host;

    private String name;
    private int cover;
    /**
     * Integrity in thousandths. A negative value means there is no reading, which gets its own
     * lamp colour and label.
     */
    private int permille;
    private boolean attached;
    private String reportsTo;
    private boolean done;
    /**
     * Incremented by tick(). The cursor shows for 10 ticks and then hides for 10.
     */
    private int ticks;

    /**
     * The canvas and mouse position of the current render, kept in fields so the drawing helpers
     * can use them without extra parameters.
     */
    private ConsoleCanvas c;
    private int mx;
    private int my;

    /**
     * A rectangle recorded during render. left is the click action and tip the tooltip lines;
     * either may be null.
     */
    private record Hit(int x, int y, int w, int h,
                       @Nullable Runnable left, @Nullable List<String> tip) {
        boolean contains(double px, double py) {
            // Bounds are half-open: the pixel at x + w is outside, so two touching rectangles
            // never both claim the same point.
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        @Nullable
        public Runnable left() { return left; }

        @Nullable
        public List<String> tip() { return tip; }
    }

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Recomputed on every render; it is empty when no hit with a tip is under the cursor.
     */
    private List<String> tooltip = List.of();

    public MarkerConsole(ConsoleHost host, String initialName, int initialCover,
                         int initialPermille, boolean isAttached,
                         String parentName) {
        this.host = host;
        this.name = initialName == null ? "" : initialName;
        // The cover is clamped into range, so 0 becomes 1 and 12 becomes 8. A null name or parent
        // becomes an empty string.
        this.cover = Math.max(MIN_COVER, Math.min(MAX_COVER, initialCover));
        this.permille = initialPermille;
        this.attached = isAttached;
        this.reportsTo = parentName == null ? "" : parentName;
    }

    /** Updates the shown state: integrity, attachment and parent name. */
    public void accept(int shown, boolean arrayAttached, String parentName) {
        this.permille = shown;
        this.attached = arrayAttached;
        this.reportsTo = parentName == null ? "" : parentName;
    }

    /**
     * Whitespace is stripped only on read. The stored name keeps it, so the text being typed is
     * unchanged.
     */
    public String name() { return name.strip(); }
    public int cover() { return cover; }
    public boolean done() { return done; }

    public List<String> tooltip() { return tooltip; }

    public void tick() { ticks++; }

    public void render(ConsoleCanvas canvas, int guiWidth, int guiHeight,
                       int mouseX, int mouseY) {
        this.c = canvas;
        mx = mouseX;
        my = mouseY;
        // Hits and tooltip start empty on every frame, so mouseClicked before the first render
        // finds nothing.
        hits.clear();
        tooltip = List.of();

        int x0 = (guiWidth - W) / 2;
        int y0 = (guiHeight - H) / 2;
        bevel(x0, y0, W, H, false);

        int pad = 8;
        int ix = x0 + pad;
        int rx = x0 + W - pad;
        int y = y0 + pad - 1;

        c.text(tr("marker.title"), ix, y, 0xFF404040);
        y += 16;

        // The value column starts past the widest of the three captions.
        String lName = tr("marker.name");
        String lCover = tr("marker.cover");
        String lInt = tr("marker.integrity");
        // The value column starts 8 pixels past the widest caption, so the fields line up whatever
        // the translated caption lengths are.
        int lw = Math.max(host.width(lName),
                Math.max(host.width(lCover), host.width(lInt))) + 8;

        // ── NAME: a well with a blinking cursor ──
        c.text(lName, ix, y + 3, 0xFF404040);
        int wx = ix + lw;
        well(wx, y, rx - wx, 14, 0xFF000000);
        // A name too long to fit shows its tail, where the typing happens.
        String nm = fitTail(name, rx - wx - 10);
        c.text(nm, wx + 4, y + 3, 0xFFE0E0E0);
        // ticks / 10 changes parity every 10 ticks: ticks 0 to 9 draw the cursor, and 10 to 19 do
        // not.
        if ((ticks / 10) % 2 == 0) {
            // The cursor sits right after the shown text. Because fitTail keeps the tail, that is
            // always the end of the name.
            int bx = wx + 4 + host.width(nm);
            c.fill(bx, y + 2, bx + 1, y + 12, 0xFFE0E0E0);
        }
        hit(wx, y, rx - wx, 14, null, List.of(tr("marker.name.hint")));
        y += 20;

        // ── COVER: a stepper clamped to MIN_COVER..MAX_COVER ──
        c.text(lCover, ix, y + 3, 0xFF404040);
        // The translation receives the cover and 2 * cover + 1, so a cover of 3 passes 3 and 7.
        String val = tr("marker.cover_value", cover, 2 * cover + 1);
        // The value slot is as wide as the text at MAX_COVER, so the + button keeps its place, and
        // each value is centred in that slot.
        int vw = host.width(tr("marker.cover_value", MAX_COVER, 2 * MAX_COVER + 1));
        // The actions run later from mouseClicked and clamp again, so repeated clicks stop at each
        // end of the range.
        button(wx, y, 12, "-", () -> cover = Math.max(MIN_COVER, cover - 1),
                List.of(tr("marker.cover.hint")));
        c.text(val, wx + 16 + (vw - host.width(val)) / 2, y + 3, 0xFF202020);
        button(wx + 16 + vw + 4, y, 12, "+",
                () -> cover = Math.min(MAX_COVER, cover + 1),
                List.of(tr("marker.cover.hint")));
        y += 20;

        // ── INTEGRITY: a coloured lamp and the percentage ──
        c.text(lInt, ix, y + 1, 0xFF404040);
        // Picks one of four lamp colours by band: negative (no reading), 1000 and above, 900 to
        // 999, and below 900.
        int col = permille < 0 ? 0xFF8B8B8B
                : permille >= 1000
                        ? 0xFF2E9D3A
                        : (permille >= 900 ? 0xFFE0A000 : 0xFFD0301C);
        c.fill(wx, y + 1, wx + 6, y + 7, 0xFF000000);
        c.fill(wx + 1, y + 2, wx + 5, y + 6, col);
        String pct = permille < 0 ? tr("marker.integrity_none") : BridgeConsole.pct(permille);
        // The percentage is cut with an ellipsis to the width left of the lamp.
        c.text(fit(pct, rx - wx - 10), wx + 10, y + 1, 0xFF202020);
        y += 14;

        // ── REPORTS TO ──
        String rep = attached
                ? (reportsTo.isEmpty() ? tr("marker.reports_ground") : tr("marker.reports", reportsTo))
                : tr("marker.alone");
        // Attached with an empty parent name reads as reporting to ground, and detached reads as
        // alone. The line is cut to the panel's inner width.
        c.text(fit(rep, rx - ix), ix, y, 0xFF6B6B6B);
        hit(ix, y, rx - ix, 10, null,
                List.of(tr(attached ? "marker.reports.hint" : "marker.alone.hint")));

        // ── DONE ──
        int bw = host.width(tr("marker.done")) + 20;
        // The done button is anchored to the panel's bottom-right corner rather than to the
        // running y, and it has no tooltip.
        button(rx - bw, y0 + H - pad - 14, bw, tr("marker.done"),
                () -> done = true, null);

        // The tooltip comes from the last hit under the cursor, so of an
        // overlapping pair the topmost wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.tip != null && !h.tip.isEmpty() && h.contains(mx, my)) {
                tooltip = h.tip;
                break;
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Searches from the last hit added, so of overlapping rectangles the later one wins. A hit
        // without an action is skipped, letting the click reach an action underneath. The sound
        // plays only after an action has run.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (!h.contains(mouseX, mouseY)) continue;
            if (button == 0 && h.left != null) {
                h.left.run();
                host.click();
                return true;
            }
        }
        return false;
    }

    /** Appends a printable character to the name, up to MAX_NAME. */
    public boolean charTyped(char ch) {
        // Control characters and DEL are refused with false, leaving them to the caller.
        if (ch < ' ' || ch == 127) return false;
        if (name.length() >= MAX_NAME) return true;   // consumed, not added
        name = name + ch;
        return true;
    }

    /** Backspace deletes the last character; Enter finishes the form. */
    public boolean keyPressed(int keyCode) {
        if (keyCode == KEY_BACKSPACE) {
            // Backspace on an empty name is still reported as consumed.
            if (!name.isEmpty()) name = name.substring(0, name.length() - 1);
            return true;
        }
        if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) {
            done = true;
            return true;
        }
        return false;
    }

    // ── drawing helpers

    private void hit(int x, int y, int w, int h, @Nullable Runnable left,
                     @Nullable List<String> tip) {
        hits.add(new Hit(x, y, w, h, left, tip));
    }

    private void button(int x, int y, int w, String label,
                        @Nullable Runnable left, @Nullable List<String> tip) {
        // Hover is tested against the mouse position stored by the current render.
        boolean hot = mx >= x && my >= y && mx < x + w && my < y + 14;
        bevel(x, y, w, 14, hot);
        c.text(label, x + (w - host.width(label)) / 2, y + 3, 0xFF404040);
        hit(x, y, w, 14, left, tip);
    }

    /**
     * Draws a one-pixel frame and the face, then edge lines in one colour along the top and left
     * and in another along the bottom and right. hot swaps the frame and face colours.
     */
    private void bevel(int x, int y, int w, int h, boolean hot) {
        c.fill(x, y, x + w, y + h, hot ? 0xFFFFFFFF : 0xFF000000);
        c.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                hot ? 0xFFD8D8D8 : 0xFFC6C6C6);
        c.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFFFFFFF);
        c.fill(x + 1, y + 1, x + 2, y + h - 1, 0xFFFFFFFF);
        c.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF555555);
        c.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, 0xFF555555);
    }

    /**
     * The second fill covers all but the top and left edges, so the frame colour shows only there.
     * The paper then fills the inside, leaving the bottom and right edges in the second colour.
     */
    private void well(int x, int y, int w, int h, int paper) {
        c.fill(x, y, x + w, y + h, 0xFF555555);
        c.fill(x + 1, y + 1, x + w, y + h, 0xFFFFFFFF);
        c.fill(x + 1, y + 1, x + w - 1, y + h - 1, paper);
    }

    /**
     * Every key gets a fixed prefix before the host translates it.
     */
    private String tr(String key, Object... args) {
        return host.tr("battle.create_stats." + key, args);
    }

    private String fit(String s, int width) {
        // Drops characters from the end until the kept text plus "..." fits. If even "..." is too
        // wide, n reaches 0 and "..." alone is returned.
        if (host.width(s) <= width) return s;
        int n = s.length();
        while (n > 0 && host.width(s.substring(0, n) + "...") > width) n--;
        return s.substring(0, n) + "...";
    }

    private String fitTail(String s, int width) {
        if (host.width(s) <= width) return s;
        int i = 0;
        while (i < s.length() && host.width(s.substring(i)) > width) i++;
        return s.substring(i);
    }
}
