/*
 * Draws the guns page of a bridge console onto a canvas and turns clicks on it into commands sent
 * through the host. The page shows a target line with its buttons, and below it either a contact
 * picker, a table alone, or a range plot beside the table. Data comes from the battle report in r
 * and the watch view that watch() replaces. Confirm windows and report ages are measured against
 * the tick clock. Drawing methods record the boxes of what they draw in marks. Labels placed later
 * use those boxes to find a free spot, so the order of drawing within plot matters.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.SalvoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Holds two kinds of state. Live state (report, watch, page, clock, confirm windows) persists
 * between frames. Per-frame drawing state (c, mx, my, marks, clip) must be set before any drawing
 * method runs.
 */
public final class BridgeConsole {

    /**
     * Measures text widths for layout and receives the commands built by designate and the clear
     * button.
     */
    private final ConsoleHost host;

    // ==================== live state ====================

    private BattleReport r;
    /**
     * Switched to GUNS by openPicker and openArcs.
     */
    private Page page;

    /** Tick clock; confirm timers and report ages are measured against it. */
    private long clock;

    /**
     * Each page carries a lowercase key string.
     */
    public enum Page {
        BOARD("board"),
        GUNS("guns"),
        SETUP("setup");

        final String key;

        Page(String key) {
            this.key = key;
        }
    }

    /** Confirm keys mapped to the tick until which a second click commits. */
    private final Map<String, Long> confirmUntil = new HashMap<>();

    /**
     * All fills and text go to this canvas; it must be non-null before plot, picker or targetLine
     * runs.
     */
    private ConsoleCanvas c;
    /**
     * Mouse position, used for the hover highlight of picker rows.
     */
    private int mx;
    private int my;
    /** Boxes of the marks drawn on the plot this frame. */
    private final List<int[]> marks = new ArrayList<>();

    // ==================== the plot ====================

    /**
     * Draws the range plot: range rings, bearing ticks, own ship, contacts and the target.
     * Bearing, scale and name labels only appear on plots at least 140 px across;
     * {@code labels} adds the gun trains and the focused gun's arc wedge.
     */
    private void plot(int x, int y, int size, boolean labels) {
        // Centre of the square plot; e.g. x 10 and size 200 give cx 110.
        final int cx = x + size / 2, cy = y + size / 2;
        final boolean wide = size >= 140;
        // Wide plots keep a 12 px margin for the bearing labels outside the rim; e.g. size 200
        // gives r0 88, size 100 gives r0 46.
        final int r0 = size / 2 - (wide ? 12 : 4);    // labels ring outside
        final double scan = scanRadius();
        // The ring step is the round value at or above a quarter of the scan. For example, scan
        // 320 gives step 100 and 3 rings, and scan 200 gives step 50 and 4 rings. The 1e-6 keeps
        // an exact multiple from flooring one ring short.
        final double step = niceStep(scan / 4.0);
        final int rings = (int) Math.min(6, Math.floor(scan / step + 1e-6));

        // range rings: odd inner rings lighter, the outermost one thinner
        for (int i = 1; i <= rings; i++) {
            // Ring radius scales linearly with range; e.g. r0 88, step 100, scan 320, i 3 gives
            // 82.5, rounded to 83.
            int rr = (int) Math.round(r0 * (step * i) / scan);
            // The outermost ring is never light, even when its index is odd.
            boolean light = i % 2 != 0 && i != rings;
            ring(cx, cy, rr, light ? 0xFF9DB5A7 : 0xFF5E7F6C, i == rings ? 1 : 2);
        }
        // bearing ticks every 10 degrees, longer every 30, with three-digit labels on wide plots
        ring(cx, cy, r0, 0xFF5E7F6C, 1);
        // Bearing 0 is at the top and grows clockwise, so x uses sin and y subtracts cos, because
        // canvas y grows downward.
        for (int a = 0; a < 360; a += 10) {
            double ang = Math.toRadians(a);
            int len = a % 30 == 0 ? 5 : 3;
            // Ticks run inward from the rim, one pixel per k.
            for (int k = 0; k < len; k++) {
                int px = cx + (int) Math.round(Math.sin(ang) * (r0 - k));
                int py = cy - (int) Math.round(Math.cos(ang) * (r0 - k));
                c.fill(px, py, px + 1, py + 1, 0xFF5E7F6C);
            }
            // Only wide plots label, and only every 30 degrees.
            if (!wide || a % 30 != 0) continue;
            // Locale.ROOT keeps the digits fixed; 30 becomes "030".
            String t = String.format(Locale.ROOT, "%03d", a);
            // The label is centred on a point 8 px outside the rim and raised 4 px to centre the
            // text line vertically.
            int tx = cx + (int) Math.round(Math.sin(ang) * (r0 + 8)) - host.width(t) / 2, ty = cy - (int) Math.round(Math.cos(ang) * (r0 + 7)) - 4;
            c.text(t, tx, ty, 0xFF5E7F6C);
            // The box is recorded so that later gun numbers and names avoid it.
            marks.add(new int[]{tx - 1, ty - 1, tx + host.width(t) + 1, ty + 9});
        }
        // range labels below the centre, one per ring
        if (wide) {
            for (int i = 1; i <= rings; i++) {
                String t = "" + (int) Math.round(step * i);
                // The label sits at the ring's radius straight below the centre, right-aligned 3
                // px left of the centre column.
                int ty = cy + (int) Math.round(r0 * (step * i) / scan);
                // The background fill keeps the label readable over the ring line.
                c.fill(cx - 3 - host.width(t) - 1, ty - 9, cx - 2, ty - 1, 0xFFDEE5E4);
                c.text(t, cx - 3 - host.width(t), ty - 9, 0xFF5E7F6C);
                marks.add(new int[]{cx - 3 - host.width(t) - 1, ty - 9, cx - 2, ty - 1});
            }
        }
        // own ship at the centre
        c.fill(cx, cy - 4, cx + 1, cy - 3, 0xFF2A4A78);
        c.fill(cx - 1, cy - 3, cx + 2, cy + 3, 0xFF2A4A78);
        c.fill(cx - 1, cy + 3, cx, cy + 4, 0xFF2A4A78);
        c.fill(cx + 1, cy + 3, cx + 2, cy + 4, 0xFF2A4A78);
        marks.add(new int[]{cx - 3, cy - 5, cx + 4, cy + 5});

        // gun trains in their lamp colour, numbered when there are few guns
        if (labels) {
            // Gun numbers are drawn only for six or fewer guns.
            boolean singleShot = r.guns().size() <= 6;
            for (BattleReport.GunLine g : r.guns()) {
                double bx = Math.toRadians(g.train());
                int ink = lampInk(g.gunState().lamp());
                // Five pixels from r0-6 to r0-2 mark the gun's train just inside the rim.
                for (int k = 0; k < 5; k++) {
                    int px = cx + (int) Math.round(Math.sin(bx) * (r0 - 6 + k));
                    int py = cy - (int) Math.round(Math.cos(bx) * (r0 - 6 + k));
                    c.fill(px, py, px + 1, py + 1, ink);
                }
                // The number sits 14 px inside the rim and is drawn only if placeMark accepts its
                // box.
                if (!singleShot) continue;
                String t = String.valueOf(g.id());
                int tx = cx + (int) Math.round(Math.sin(bx) * (r0 - 14)) - host.width(t) / 2, ty = cy - (int) Math.round(Math.cos(bx) * (r0 - 14)) - 4;
                placeMark(tx, ty, gw(t, 1), 9, () -> grease(t, tx, ty, ink, 1));
            }
            // arc wedge of the focused gun
            BattleReport.GunLine sw = gunById(arcGun);
            // A wedge appears only for a gun that is found by arcGun, is not fixed-mount, and
            // whose shown arc is not all-round.
            if (sw != null && !fixedMount(sw.id()) && !shownArc(sw).allRound())
                arcWedge(cx, cy, r0, shownArc(sw));
        }

        // contacts other than the target; ship names are placed after all marks are down
        List<int[]> stamps = new ArrayList<>();
        // Contacts are drawn in list order, and each mark's box is recorded before any name is
        // placed.
        for (WatchView.Contact co : watch.contacts()) {
            if (isTarget(co)) continue; // drawn as the target below
            // Contacts beyond the tolerance of dialPoint get no mark, hit area or name.
            int[] p = dialPoint(cx, cy, r0, scan, co.bearing(), co.range());
            if (p == null) continue;
            int ink = co.kind() == 2 ? 0xFF2752B8 : 0xFF242424;
            // A hostile kind-0 contact gets two X strokes, the second shifted one pixel right, to
            // make it bolder.
            if (co.kind() == 0 && co.hostile()) { // hostile: a double-stroked X
                line(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, ink);
                line(p[0] - 2, p[1] + 2, p[0] + 2, p[1] - 2, ink);
                line(p[0] - 1, p[1] - 2, p[0] + 3, p[1] + 2, ink);
                line(p[0] - 1, p[1] + 2, p[0] + 3, p[1] - 2, ink);
            } else symbol(p[0], p[1], co.kind(), ink);
            marks.add(new int[]{p[0] - 3, p[1] - 3, p[0] + 4, p[1] + 4});
            final var contact = co;
            List<String> tip = contactTip(co);
            // The 7 by 7 hit area shows the tooltip, and a click designates the contact.
            hit(p[0] - 3, p[1] - 3, 7, 7, () -> designate(contact), tip);

            // ships get a name label on wide plots
            if (co.kind() != 1 || !wide) continue;
            // Ship names on wide plots are deferred by storing the mark position and the contact's
            // index into the list.
            stamps.add(new int[]{p[0], p[1], watch.contacts().indexOf(co)});
        }
        // ship name labels, tried at four positions around the mark
        for (int[] s : stamps) {
            // Names are shortened to 70 px before placing.
            String text = fitG(contactName(watch.contacts().get(s[2])), 70);
            int tw = gw(text, 1);
            // The four tries are right, left, below and above the mark; the first free one wins,
            // and if none is free there is no label.
            int[][] tries = {{s[0] + 5, s[1] - 4}, {s[0] - 5 - tw, s[1] - 4}, {s[0] - tw / 2, s[1] + 5}, {s[0] - tw / 2, s[1] - 13}};
            for (int[] t : tries) {
                if (placeMark(t[0], t[1], tw, 9, () -> {
                    c.fill(t[0] - 1, t[1] - 1, t[0] + tw + 1, t[1] + 9, 0xFFDEE5E4);
                    grease(text, t[0], t[1], 0xFF242424, 1);
                })) break;
            }
        }

        // the target: a dotted course trail, a ring with a centre dot, and a cross at the
        // position predicted after the first gun's flight time
        BattleReport.TargetLine t = r.target();
        // A negative lostSince means the target is held; a lost target is drawn nowhere on the
        // plot.
        if (t.present() && t.lostSince() < 0L) {
            int[] p = dialPoint(cx, cy, r0, scan, t.bearing(), t.range());
            if (p != null) {
                // The trail starts 6 px out, with a dot every 2 px. For example, speed 10 gives
                // length 11 and dots at 6, 8 and 10. Speed 40 is capped at 22 and gives dots from
                // 6 to 20.
                if (t.speed() > 0.5f) { // trail toward the course
                    double a = Math.toRadians(t.course());
                    int len = (int) Math.min(22, 6 + t.speed() / 2);
                    for (int k = 6; k < len; k += 2) {
                        int px = p[0] + (int) Math.round(Math.sin(a) * k);
                        int py = p[1] - (int) Math.round(Math.cos(a) * k);
                        c.fill(px, py, px + 1, py + 1, 0xFFCE2E24);
                    }
                }
                greaseRing(p[0], p[1], 5, 5, 0xFFCE2E24, 1);
                c.fill(p[0] - 1, p[1] - 1, p[0] + 2, p[1] + 2, 0xFFCE2E24);
                // The prediction converts the target to x east and y north, adds the distance f
                // along the course, and converts back with atan2(fx, fy), which keeps the
                // clockwise-from-north convention. For example, bearing 90, range 100, course 0,
                // speed 10 and flight 40 give f 20. The cross then lands at bearing about 78.7 and
                // range about 102.
                float tof = firstFlight();
                if (tof > 0 && t.speed() > 0.5f) { // cross at the predicted position
                    double a = Math.toRadians(t.course());
                    double f = t.speed() * tof / 20.0;
                    double fx = t.range() * Math.sin(Math.toRadians(t.bearing())) + f * Math.sin(a);
                    double fy = t.range() * Math.cos(Math.toRadians(t.bearing())) + f * Math.cos(a);
                    int[] q = dialPoint(cx, cy, r0, scan, (float) Math.toDegrees(Math.atan2(fx, fy)), (float) Math.sqrt(fx * fx + fy * fy));
                    if (q != null) {
                        line(q[0] - 2, q[1] - 2, q[0] + 2, q[1] + 2, 0xFF242424);
                        line(q[0] - 2, q[1] + 2, q[0] + 2, q[1] - 2, 0xFF242424);
                    }
                }
                // target name at the first free of four positions
                if (wide) {
                    // Target names are uppercased with the root locale and shortened to 80 px.
                    String nm = fitG(targetName(t).toUpperCase(Locale.ROOT), 80);
                    int tw = gw(nm, 1);
                    // The tries sit 8 px clear of the target mark, right, left, below and above,
                    // and stop at the first accepted.
                    for (int[] d : new int[][]{{p[0] + 8, p[1] - 4}, {p[0] - 8 - tw, p[1] - 4}, {p[0] - tw / 2, p[1] + 8}, {p[0] - tw / 2, p[1] - 16}}) {
                        if (placeMark(d[0], d[1], tw, 9, () -> grease(nm, d[0], d[1], 0xFFCE2E24, 1))) break;
                    }
                }
                List<String> tip = List.of(targetName(t), tr("guns.target_tip", meters(t.range()), bearingText(t.bearing()), closingText(t.closing())));
                // A null action makes the target mark tooltip-only; it cannot be clicked to
                // designate.
                hit(p[0] - 5, p[1] - 5, 11, 11, null, tip);
            }
        }
    }

    /** Smallest round scale step not below {@code raw}; 1000 past the list. */
    static double niceStep(double raw) {
        // For example, 8 gives 10, 50 gives 50, 80 gives 100, and 600 gives 1000.
        for (double s : new double[]{5, 10, 20, 25, 50, 100, 200, 250, 500}) if (s >= raw) return s;
        return 1000;
    }

    /** Flight time of the first watched gun that reports one (-1: none). */
    private float firstFlight() {
        // Only the first gun with a positive flight time counts, in the order of watch.guns().
        for (WatchView.Gun g : watch.guns()) if (g.flight() > 0) return g.flight();
        return -1;
    }

    /** Is this contact the one in the target line? Ships match by ship id, others by entity id. */
    private boolean isTarget(WatchView.Contact co) {
        BattleReport.TargetLine t = r.target();
        if (!t.present()) return false;
        // Without a present target, nothing matches, whatever the ids hold.
        return co.kind() == 1 ? co.shipId().equals(t.shipId()) : co.entityId() == t.entityId();
    }

    /** World point (bearing, range) -> canvas coord on the plot, or null beyond the scan radius. */
    @Nullable
    private static int[] dialPoint(int cx, int cy, int r0, double scan, float bearing, float range) {
        // Ranges up to 2% past the scan are pinned to the rim. For example, with scan 100, range
        // 101 draws on the rim and range 103 returns null.
        if (range > scan * 1.02) return null;
        double rr = r0 * Math.min(1.0, range / scan);
        double b = Math.toRadians(bearing);
        return new int[]{cx + (int) Math.round(Math.sin(b) * rr), cy - (int) Math.round(Math.cos(b) * rr)};
    }

    /**
     * The contact class marks: a hollow square for ships (kind 1), a small triangle for
     * players (kind 2), a small cross for everything else.
     */
    private void symbol(int x, int y, int kind, int ink) {
        switch (kind) {
            case 1 -> { // hollow 5x5 square
                c.fill(x - 2, y - 2, x + 3, y - 1, ink);
                c.fill(x - 2, y + 2, x + 3, y + 3, ink);
                c.fill(x - 2, y - 2, x - 1, y + 3, ink);
                c.fill(x + 2, y - 2, x + 3, y + 3, ink);
            }
            case 2 -> { // small triangle
                c.fill(x, y - 2, x + 1, y - 1, ink);
                c.fill(x - 1, y - 1, x, y + 1, ink);
                c.fill(x + 1, y - 1, x + 2, y + 1, ink);
                c.fill(x - 2, y + 1, x + 3, y + 2, ink);
            }
            default -> { // 3x3 cross
                // Any kind other than 1 or 2 falls through to the cross, including hostile kind 0
                // drawn outside plot.
                line(x - 1, y - 1, x + 1, y + 1, ink);
                line(x - 1, y + 1, x + 1, y - 1, ink);
            }
        }
    }

    /** The tooltip for a contact mark - name, range/bearing/closing, crew warning, click hint. */
    private List<String> contactTip(WatchView.Contact co) {
        // Each line of the list is one tooltip row, and rows are only added when they apply.
        List<String> tip = new ArrayList<>();
        tip.add(contactName(co));
        tip.add(tr("guns.target_tip", meters(co.range()), bearingText(co.bearing()), closingText(co.closing())));
        if (co.targetsCrew()) tip.add(tr("picker.targets_crew"));
        tip.add(tr(co.kind() == 2 ? "picker.click_player" : "picker.click"));
        return tip;
    }

    /**
     * Designate a contact. Ships and other contacts take one click; a player takes a second
     * click within {@link #ANSWER_TICKS} of the first.
     */
    private void designate(WatchView.Contact co) {
        // The second send argument is the contact kind; ships send their ship id, and other
        // contacts send the entity id.
        switch (co.kind()) {
            case 1 -> host.send(10, 1, 0, co.shipId());
            case 2 -> {
                String ck = "player" + co.entityId();
                // The first click only opens a window of ANSWER_TICKS and returns, so the picker
                // stays open; a later click inside the window commits. Keys include the entity id,
                // so arming one player does not arm another.
                if (!confirming(ck)) { confirmUntil.put(ck, clock + ANSWER_TICKS); return; }
                confirmUntil.remove(ck);
                host.send(10, 2, co.entityId(), "");
            }
            default -> host.send(10, 0, co.entityId(), "");
        }
        // Any committed designation closes the picker.
        pickerOpen = false;
    }

    /**
     * Starts empty so drawing works before the first watch update.
     */
    private WatchView watch = WatchView.empty("");
    private boolean  pickerOpen;
    private int      pickerScroll;
    private int      tableScroll;

    private boolean problemsOpen;
    /**
     * A value of -1 selects no gun, so no wedge is drawn.
     */
    private int     arcGun = -1; // gun whose arc wedge is shown on the plot
    private boolean arcReveal;   // set when the arcs are opened for a gun
    private int     editingGun = -1;
    private String  editText   = "";
    /**
     * Screen bounds of the table area.
     */
    private int     tableX0, tableX1, tableY0, tableY1;
    /** Vertical bounds of the last drawn contact list. */
    private int pickerY0, pickerY1;

    // ==================== designation ====================

    /** A second click on a player within this many clock ticks commits. */
    static final long ANSWER_TICKS = 60;

    static final int OPT_WEAPONS = 100, OPT_MODE = 200;
    static final int OPT_ARC = 10_000;

    /**
     * Scroll resets so a reopened list starts at the top.
     */
    void openPicker() {
        page = Page.GUNS;
        pickerOpen = true;
        pickerScroll = 0;
    }

    /**
     * Shows the given gun's arc on the guns page.
     */
    void openArcs(int gunId) {
        page = Page.GUNS;
        arcGun = gunId;
        arcReveal = true;
    }

    // ==================== inputs ====================

    public void watch(@Nullable WatchView w) {
        // A null view is replaced by an empty one keyed to the report, so r must be set before
        // this is called.
        watch = w != null ? w : WatchView.empty(r.key());
    }

    /** Guns page: the target line, then the contact picker, the table alone when narrow, or
     *  the plot beside the table. */
    private void gunsPage(int x, int y, int x1, int y1) {
        // Each exit path calls acrylic over the whole page after drawing its content.
        paper(x, y, x1, y1, true);

        int cx = x + 6, cx1 = x1 - 6;
        // The target line's height decides where the content starts, 4 px below its rule.
        int top = targetLine(cx, y + 5, cx1) + 4;
        if (pickerOpen) {
            picker(cx, top, cx1, y1 - 5);
            acrylic(x, y, x1, y1);
            return;
        }
        int w = cx1 - cx;
        // Below 350 px of inner width the plot is dropped entirely.
        if (w < 350) { table(cx, top, cx1, y1 - 5); acrylic(x, y, x1, y1); return; }

        // The plot takes 40% of the width, clamped to 104..240 and to the height left. For
        // example, w 500 gives 200, and w 700 gives 240.
        int psize = Math.min(y1 - 5 - top, clampInt(w * 40 / 100, 104, 240));
        // clip bounds the plot's drawing and is cleared before the table draws.
        clip = new int[]{cx - 2, top, cx + psize + 4, y1 - 3};
        plot(cx, top, psize, true);
        clip = null;   // released before the table
        table(cx + psize + 8, top, cx1, y1 - 5);
        acrylic(x, y, x1, y1);
    }

    /** The target line and the buttons below it; returns the y below the closing rule. */
    private int targetLine(int x, int y, int x1) {
        BattleReport.TargetLine t = r.target();
        // a fresh salvo report takes the place of the target line for a while
        boolean shotBoard = r.salvoAt() >= 0 && clock - r.salvoAt() < ANSWER_TICKS && !r.salvo().isEmpty();
        int ink = 0xFF242424;
        boolean empty = false;
        String msg;
        // The salvo takes precedence, then no target, then lost target, then the held target in
        // red.
        if (shotBoard) msg = SalvoResult.decode(r.salvo()).describe((key, args) -> tr(key, args));
        else if (!t.present()) { msg = tr("guns.no_target"); empty = true; }
        else if (t.lostSince() >= 0) msg = tr("guns.target_lost", targetName(t), age(clock - t.lostSince()));
        else { msg = tr("guns.target", targetName(t), meters(t.range()), bearingText(t.bearing()), closingText(t.closing())); ink = 0xFFCE2E24; }
        // The no-target text is drawn plain in its own colour; others go through grease. Each is
        // shortened by its matching fit method.
        String shown = empty ? fit(msg, x1 - x) : fitG(msg, x1 - x);
        if (empty) c.text(shown, x, y, 0xFF6F86A6);
        else grease(shown, x, y, ink, 1);
        List<String> tip = new ArrayList<>();
        // The full text goes into the tooltip only when it was shortened.
        if (!shown.equals(msg)) tip.add(msg);
        if (t.present() && !t.by().isEmpty())
            tip.add(tr("guns.set_by", t.by(), age(clock - t.at())));
        // Without any tooltip lines, no hit area is registered.
        if (!tip.isEmpty()) hit(x, y - 1, x1 - x, 10, null, tip);

        // buttons
        int by = y + 12;
        String pick = tr(pickerOpen ? "guns.pick_close" : "guns.pick");
        int pw = host.width(pick) + 10;
        // Toggling the picker also resets its scroll.
        tag(x, by, pw, 12, pick, 0xFFF4F4EE, () -> { pickerOpen = !pickerOpen; pickerScroll = 0; }, List.of(tr("guns.pick.hint")));
        int bx = x + pw + 4;
        if (t.present()) {
            // clearing a player target takes a confirming second click
            String clr = t.kind() == 2 && confirming("clear") ? tr("confirm") : tr("guns.clear");
            int cw = Math.max(host.width(tr("guns.clear")), t.kind() == 2 ? host.width(tr("confirm")) : 0) + 10;
            Runnable act = () -> send(11, 0, 0);
            if (t.kind() == 2) confirmTag(bx, by, cw, clr, "clear", act, List.of(tr("guns.clear.hint")));
            else tag(bx, by, cw, 12, clr, 0xFFF4F4EE, act, List.of(tr("guns.clear.hint")));
            bx += cw + 4;
        }
        if (!r.guns().isEmpty()) {
            String ready = tr("plot.ready", r.gunsReady(), r.gunCount());
            int rw = gw(ready, 1);
            // The ready count is drawn only if it fits right of the buttons with an 8 px gap.
            if (x1 - rw > bx + 8) grease(ready, x1 - rw, by + 2, r.gunsReady() > 0 ? 0xFF2C8A3E : 0xFF242424, 1);
        }
        // The rule lies 3 px under the 12 px buttons, and the returned y is just below it.
        c.fill(x - 1, by + 12 + 3, x1 + 1, by + 12 + 4, 0xFF2A4A78);
        return by + 12 + 4;
    }

    /** The longest reach among the watched guns, clamped to 32..320. */
    private double scanRadius() {
        // With no guns the result is 32; a reach of 500 gives 320.
        double rr = 0;
        for (WatchView.Gun g : watch.guns()) rr = Math.max(rr, g.reach());
        return Math.max(32, Math.min(320, rr));
    }

    /** The contact list instead of the plot: name, range, bearing, closing - with the
     * row's hit area doubling as the designation click. */
    private void picker(int x, int y, int x1, int y1) {
        // Bounds are kept for later use outside drawing.
        pickerY0 = y; pickerY1 = y1;
        List<WatchView.Contact> cs = watch.contacts();
        if (cs.isEmpty()) {
            int ty = y + 6;
            for (String ln : wrap(tr("picker.none", (int) scanRadius()), x1 - x - 12)) {
                c.text(ln, x + 6, ty, 0xFF6F86A6);
                ty += 10;
            }
            return;
        }
        int row = 11;
        // At least one row is assumed, even for a tiny area.
        int maxRows = Math.max(1, (y1 - y - 6) / row);
        // clamp the scroll to the rows that don't fit
        int overflow = Math.max(0, cs.size() + 1 - maxRows);
        pickerScroll = clampInt(pickerScroll, 0, overflow);
        // columns from the right: closing, bearing, range; the name takes the rest
        int xRng = host.width("999 m") + 6, xBear = host.width(tr("dial.bearing", 179)) + 8, xClo = host.width(tr("dial.closing", -99)) + 4;
        int name = x + 14;
        int nameW = x1 - 6 - xClo - xBear - xRng - name;
        int yy = y + 3;
        int shown = 0, baseIdx = 0;
        boolean inPlayers = false;
        for (int i = 0; i < cs.size(); i++) {
            WatchView.Contact co = cs.get(i);
            // The divider goes before the first contact whose band is 6 or more, unless that
            // contact heads the list.
            boolean playerSec = !inPlayers && co.band() >= 6 && i > 0;
            if (playerSec) {
                inPlayers = true;
                // The divider uses a scroll index like a row, so scrolling can hide it.
                if (baseIdx++ >= pickerScroll && shown < maxRows) {
                    c.fill(x + 4, yy + row / 2 - 1, x1 - 4, yy + row / 2, 0xFFB4C3C8);
                    c.text(tr("picker.players"), x + 6, yy, 0xFF6F86A6);
                    yy += row;
                    shown++;
                }
            }
            // Rows above the scroll or past the fitting count are skipped, but the loop continues
            // so that indices stay counted.
            if (baseIdx++ < pickerScroll || shown >= maxRows) continue;
            boolean hover = mx >= x && mx < x1 && my >= yy - 1 && my < yy + row - 1;
            if (hover) c.fill(x + 2, yy - 1, x1 - 2, yy + row - 1, 0x33FFFFFF);
            boolean armed = co.kind() == 2 && confirming("player" + co.entityId()); // first click on a player done
            int symInk = co.kind() == 2 ? 0xFF2752B8 : 0xFF242424;
            symbol(x + 7, yy + 4, co.kind(), symInk);
            // An armed player row shows the repeat-click prompt in place of its name.
            if (armed) grease(fitG(tr("picker.again"), nameW), name, yy, 0xFFCE2E24, 1);
            else {
                String n = fit(contactName(co), nameW);
                // The current target's name is drawn in red through grease.
                if (isTarget(co)) grease(fitG(contactName(co), nameW), name, yy, 0xFFCE2E24, 1);
                else c.text(n, name, yy, 0xFF2A4A78);
            }
            String range = meters(co.range());
            c.text(range, x1 - 6 - xClo - xBear - host.width(range), yy, 0xFF2A4A78);
            c.text(bearingText(co.bearing()), x1 - 6 - xClo - xBear + 6, yy, 0xFF6F86A6);
            String clo = closingText(co.closing());
            // Contacts closing faster than 0.5 show their closing value in red.
            c.text(clo, x1 - 6 - host.width(clo), yy, co.closing() > 0.5f ? 0xFFCE2E24 : 0xFF6F86A6);
            // The whole row is the click area and designates its contact.
            hit(x + 2, yy - 1, x1 - x - 4, row, () -> designate(co), contactTip(co));
            yy += row;
            shown++;
        }
    }

    // clip box while the plot draws; null otherwise
    @Nullable
    private int[] clip;
}
