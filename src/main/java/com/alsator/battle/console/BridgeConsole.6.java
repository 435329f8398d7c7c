/*
 * Draws the gun table of the battle console from the current BattleReport and handles clicks on
 * it. The layout drops columns as width shrinks. Each gun gets a row, and one gun at a time can be
 * expanded into train and elevation arc-limit rows. A collapsible problems panel sits at the
 * bottom, and a top-down plan with the expanded gun's arc is drawn only when every row fits. Click
 * callbacks passed to hit and tag either change console state (arcGun, editingGun, problemsOpen,
 * tableScroll) or call send. Mode and weapons clicks also store the chosen value in optimistic as
 * {value, clock + 100}, and gunRow reads the mode back through option(200 + id, ...). table is the
 * entry point and needs r, c, host and watch set.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.GunArc;
import com.alsator.battle.core.GunState;
import com.alsator.battle.core.HeaderStatus;
import com.alsator.battle.core.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class BridgeConsole {
    private final ConsoleHost host;
    /**
     * Current report; note that the row loop in table declares an int r that shadows this field
     * inside the loop body.
     */
    private BattleReport r;

    @Nullable
    private ShapeView shape;
    /**
     * Tick counter: drives the edit caret blink (clock / 6 % 2) and the expiry stamp stored with
     * optimistic values.
     */
    private long clock;
    @Nullable
    private String selectedJob;

    /**
     * Keyed option values chosen locally, each stored as {value, clock + 100}; key 100 is weapons,
     * 200 + gun id is that gun's mode.
     */
    private final Map<Integer, long[]> optimistic = new HashMap<>();

    private ConsoleCanvas c;

    /**
     * Mouse position, compared against row bounds for the hover highlight.
     */
    private int mx;
    private int my;
    /**
     * Rectangles {x0, y0, x1, y1}; gunsPlan appends the area of its header line.
     */
    private final List<int[]> marks = new ArrayList<>();

    private WatchView watch = WatchView.empty("");

    private int tableScroll;

    private boolean problemsOpen;

    /**
     * Id of the single gun whose arc rows are expanded, or -1 for none.
     */
    private int arcGun = -1;

    /**
     * One-shot flag set by toggleArcs and cleared by the next table call, which uses it to scroll
     * the new arc rows into view.
     */
    private boolean arcReveal;

    /**
     * Gun whose name is being edited (-1 for none), with the edit buffer in editText.
     */
    private int editingGun = -1;
    private String editText = "";

    /**
     * Table bounds written by table: x from l to r2, y from the first gun row to y + visible * 11.
     */
    private int tableX0;
    private int tableX1;
    private int tableY0;
    private int tableY1;

    /**
     * Non-null only while gunsPlan draws, holding {x0, y0, x1, y1} of the plan area; it is reset
     * to null before gunsPlan returns.
     */
    private int[] clip = null;
    private void table(int l, int top, int r2, int bottom) {
        tableX0 = l;
        tableX1 = r2;
        List<BattleReport.GunLine> guns = r.guns();
        // With no guns, only the wrapped "none" message is drawn and no bounds below tableX1 are
        // updated.
        if (guns.isEmpty()) {
            int y = top + 2;
            for (String line : wrap(tr("guns.none"), r2 - l))
                { c.text(line, l, y, 0xFF6F86A6); y += 10; }
            return;
        }
        // Fixed columns are sized to their widest possible label, and the gun-name column takes
        // what is left.
        int modeW = Math.max(host.width(tr("mode.1")), Math.max(host.width(tr("mode.0")), host.width(tr("mode.2")))) + 10;
        int loadW = host.width("9999") + 4;
        int aimW = host.width("-179 -89") + 4;
        int typeW = Math.max(host.width(tr("gun.type.0")),
                Math.max(host.width(tr("gun.type.1")), host.width(tr("gun.type.2")))) + 4;
        // State column is 30% of the width clamped to 50..110, e.g. 300 px gives 90 and 100 px
        // gives 50.
        int stateW = clampInt((r2 - l) * 30 / 100, 50, 110);
        int gunW = r2 - l - modeW - loadW - aimW - typeW - stateW - 10;
        // While the name column is under 36 px, aim, then type, then load are dropped in that
        // order, each also freeing its 2 px gap; state and mode are never dropped.
        if (gunW < 36) { aimW = 0; gunW = r2 - l - modeW - loadW - typeW - stateW - 8; }
        if (gunW < 36) { typeW = 0; gunW = r2 - l - modeW - loadW - stateW - 6; }
        if (gunW < 36) { loadW = 0; gunW = r2 - l - modeW - stateW - 4; }
        int typeX = l + gunW + 2;
        int stateX = typeX + typeW + (typeW > 0 ? 2 : 0);
        int loadX = stateX + stateW + 2;
        int aimX = loadX + loadW + (loadW > 0 ? 2 : 0);
        int modeX = r2 - modeW;
        int y = top;
        c.text(fit(tr("guns.col.gun"), gunW - 8), l + 8, y, 0xFF6F86A6);
        if (typeW > 0) c.text(fit(tr("guns.col.type"), typeW), typeX, y, 0xFF6F86A6);
        c.text(fit(tr("guns.col.state"), stateW), stateX, y, 0xFF6F86A6);
        if (loadW > 0) c.text(fit(tr("guns.col.load"), loadW), loadX, y, 0xFF6F86A6);
        if (aimW > 0) c.text(fit(tr("guns.col.aim"), aimW), aimX, y, 0xFF6F86A6);
        c.text(fit(tr("guns.col.mode"), modeW), modeX, y, 0xFF6F86A6);
        y += 11;
        c.text(tr("guns.all"), l, y + 2, 0xFF2A4A78);
        // Three right-aligned "all guns" mode buttons: each is at most modeW + 6 and at most a
        // third of the space right of the name column, but never under 20 px, with 3 px gaps.
        int mw0 = Math.max(20, Math.min(modeW + 6, (r2 - l - gunW - 6) / 3 - 3)), mg = 3;
        int mx0 = r2 - (mw0 + mg) * 3 + mg;
        for (int i = 0; i < 3; i++) {
            final int id = i;
            // Passing -1 as the gun id makes setMode apply the mode to every listed gun.
            tag(mx0 + i * (mw0 + mg), y, mw0, 12, fit(tr("mode." + i), mw0 - 4), 0xFFF4F4EE,
                    () -> setMode(-1, id), List.of(tr("guns.all.hint", tr("mode." + id)),
                            tr("mode." + id + ".hint")));
        }

        y += 16;
        c.fill(l - 1, y - 2, r2 + 1, y - 1, 0xFFB4C3C8);

        // A gun counts as a problem if its lamp is red or its state is blocked, out of range, out
        // of arc or off bore.
        List<String> problems = new ArrayList<>();
        for (BattleReport.GunLine gl : guns) {
            GunState state = gl.gunState();
            if (state.lamp() == HeaderStatus.Lamp.RED || state == GunState.BLOCKED
                    || state == GunState.OUT_OF_RANGE || state == GunState.OUT_OF_ARC
                    || state == GunState.OFF_BORE)
                problems.add(tr("guns.problem", gl.name(), sentence(gl)));
        }

        List<String> wrapped = new ArrayList<>();
        for (String s : problems) wrapped.addAll(wrap(s, r2 - l - 4));

        // each row is {gun index, kind}: 0 = gun row, 1 = train arc row, 2 = elevation arc row
        List<int[]> rows = new ArrayList<>();
        // held ends up as the index of the expanded gun's train arc row; fixed mounts get only
        // that row, and arcRow fills it with the fixed text.
        int held = -1;
        for (int g = 0; g < guns.size(); g++) {
            rows.add(new int[]{g, 0});
            if (guns.get(g).id() == arcGun) {
                held = rows.size();
                rows.add(new int[]{g, 1});
                if (!fixedMount(arcGun)) rows.add(new int[]{g, 2});
            }
        }
        int avail = bottom - y;
        // One extra line is counted when the report has more guns than it lists, for the "more"
        // note.
        int total = rows.size() + (r.gunCount() > guns.size() ? 1 : 0);
        // The panel shows its lines if the user opened it, or if rows, an 11 px spare and 10 px
        // per wrapped line all fit; otherwise only its header line shows.
        boolean open = problemsOpen || total * 11 + 11 + wrapped.size() * 10 <= avail;
        int panelRows = problems.isEmpty() ? 0 : (open ? 1 + wrapped.size() : 1);
        int panel = problems.isEmpty() ? 0 : panelRows * 10 + 4;
        tableY0 = y;
        // At least one row is always visible even when the panel leaves no room.
        int visible = Math.max(1, (bottom - y - panel) / 11);
        tableY1 = y + visible * 11;
        int max = Math.max(0, total - visible);
        // First scroll so the last arc row is on screen, then so the gun row (held - 1) is, so the
        // gun row wins when both can't fit; e.g. held 5, elevation row 6, visible 4, scroll 0
        // gives scroll 3.
        if (arcReveal && held >= 0) {
            int head = held + 1 < rows.size() && rows.get(held + 1)[1] == 2 ? held + 1 : held;
            if (head >= tableScroll + visible) tableScroll = head - visible + 1;
            if (held - 1 < tableScroll) tableScroll = held - 1;
        }
        arcReveal = false;
        // Clamped after the reveal so a stale or overshooting scroll stays within 0..total -
        // visible.
        tableScroll = clampInt(tableScroll, 0, max);
        int drawn = 0;
        // Here r is the row index, not the report; row[1] picks gun row or train/elevation arc
        // row.
        for (int r = tableScroll; r < rows.size() && drawn < visible; r++, drawn++) {
            int[] row = rows.get(r);
            BattleReport.GunLine gl = guns.get(row[0]);
            if (row[1] == 0) gunRow(gl, l, y, r2, gunW, typeX, typeW, stateX, stateW, loadX, loadW, aimX, aimW, modeX, modeW);
            else arcRow(gl, row[1] == 1, l, y, r2);
            y += 11;
        }
        // The "more guns" note is drawn only if a visible slot is left after the rows.
        if (r.gunCount() > guns.size() && drawn < visible) {
            c.text(fit(tr("guns.more", r.gunCount() - guns.size()), r2 - l), l, y, 0xFF6F86A6);
            y += 11;
        }
        // total minus the note equals rows.size(), so the plan is drawn only when every gun and
        // arc row is on screen.
        if (drawn >= total - (r.gunCount() > guns.size() ? 1 : 0)) gunsPlan(l, y + 6, r2, bottom - panel - 4);

        if (!problems.isEmpty()) {
            // The panel is anchored to the bottom, above which the rows were limited by
            // subtracting panel.
            int py = bottom - panel + 3;
            c.fill(l - 1, py - 2, r2 + 1, py - 1, 0xFF2A4A78);
            String head = tr(open ? "guns.problems" : "guns.problems_closed", problems.size());
            grease(fitG(head, r2 - l), l, py, 0xFFCE2E24, 1);
            // Clicking the header flips problemsOpen; the header key switches between open and
            // closed wording.
            hit(l, py - 1, gw(head, 1), 10, () -> problemsOpen = !problemsOpen,
                    List.of(tr("guns.problems.hint")));
            py += 10;
            if (open) {
                for (String line : wrapped) {
                    // Stops drawing problem lines once one would pass the bottom edge.
                    if (py + 11 - 1 > bottom + 1) return;
                    c.text(line, l + 4, py, 0xFF2A4A78);
                    py += 10;
                }
            }
        }
    }

    private void gunRow(BattleReport.GunLine gl, int l, int y, int r2,
                        int nameW, int typeX, int typeW, int stateX, int stateW,
                        int loadX, int loadW, int aimX, int aimW, int modeX, int modeW) {
        int h = 11;
        // Hover spans the row from one pixel above its text baseline.
        boolean hot = mx >= l && mx < r2 && my >= y - 1 && my < y + h - 1;
        // A selected job id of "gun:<id>" or "load:<id>" highlights the row and takes precedence
        // over hover.
        boolean job = selectedJob != null
                && (selectedJob.equals("gun:" + gl.id()) || selectedJob.equals("load:" + gl.id()));
        if (job)
            c.fill(l - 2, y - 1, r2, y + h - 1, 0x55E7C21C);
        else if (hot) c.fill(l - 2, y - 1, r2, y + h - 1, 0x33FFFFFF);
        int id = gl.id();
        boolean expanded = arcGun == id;
        disclosure(l, y, expanded);
        hit(l - 1, y - 1, 8, h, () -> toggleArcs(id),
                List.of(tr(expanded ? "guns.arcs.close" : "guns.arcs.open"), arcSummary(gl)));
        int nameX = l + 8;
        int nw = nameW - 8;
        // While editing, the name cell becomes a bordered input box, with the caret "_" appended
        // on alternate six-tick periods.
        if (editingGun == gl.id()) {
            c.fill(nameX - 1, y - 2, nameX - 1 + nw, y + h - 2, 0xFF2A4A78);
            c.fill(nameX, y - 1, nameX - 2 + nw, y + h - 3, 0xFFF4F4EE);
            String shown = fitTail(editText + (clock / 6 % 2 == 0 ? "_" : ""), nw - 4);
            c.text(shown, nameX + 1, y, 0xFF1B1B1B);
        } else {
            String shown = fit(gl.name(), nw);
            c.text(shown, nameX, y, 0xFF2A4A78);
            String full = gl.name();
            // The click area on the name is at least 12 px wide so that very short names stay
            // clickable.
            hit(nameX, y - 1, Math.max(12, host.width(shown)), h,
                    () -> startEdit(id, full), List.of(gl.name(), tr("guns.rename.hint")));
        }
        if (typeW > 0) {
            // kind is clamped to 0..2 before building the type label key.
            String type = tr("gun.type." + Math.max(0, Math.min(2, gl.kind())));
            c.text(fit(type, typeW), typeX, y, 0xFF6F86A6);
        }
        GunState state = gl.gunState();
        String stateText = tr("gun.state." + state.key());
        // The full state text is used if it fits the column, otherwise the brief label; the
        // tooltip always carries the full text and sentence.
        String stateShown = gw(stateText, 1) <= stateW ? stateText
                : tr("gun.brief." + state.key());
        grease(fitG(stateShown, stateW), stateX, y, lampInk(state.lamp()), 1);
        hit(stateX, y - 1, stateW, h, null, List.of(stateText, sentence(gl)));
        if (loadW > 0) {
            String load;
            // A negative load shows "?"; kind 1 shows the count, with 9999 or more shown as the
            // creative label; other kinds show yes or no.
            if (gl.load() < 0) load = "?";
            else if (gl.kind() == 1)
                load = gl.load() >= 9999 ? tr("gun.load.creative") : String.valueOf(gl.load());
            else load = tr(gl.load() > 0 ? "gun.load.yes" : "gun.load.no");
            c.text(fit(load, loadW), loadX, y, 0xFF2A4A78);
        }
        if (aimW > 0) {
            // Signed and zero-padded, e.g. train -12.6 and elevation 7 give "-013 +07".
            String aim = String.format(Locale.ROOT, "%+04d %+03d",
                    Math.round(gl.train()), Math.round(gl.elev()));
            c.text(fit(aim, aimW), aimX, y, 0xFF6F86A6);
            hit(aimX, y - 1, aimW, h, () -> toggleArcs(id), rowDetail(gl));
        }
        // The displayed mode comes from option with key 200 + id, and clicking cycles to (mode +
        // 1) % 3, e.g. 2 goes to 0.
        int mode = option(200 + gl.id(), gl.mode());
        String mt = tr("mode." + mode);
        int nextMode = (mode + 1) % 3;
        tag(modeX, y - 1, modeW, 10, fit(mt, modeW - 4), 0xFFF4F4EE,
                () -> setMode(id, nextMode),
                List.of(tr("mode." + mode + ".hint"), tr("guns.mode.cycle", tr("mode." + nextMode))));
    }

    private void gunsPlan(int l, int top, int r2, int bottom) {
        // Requires a shape, a reference in the report and at least 50 px of height.
        if (shape == null || !r.hasReference() || bottom - top < 50) return;
        Projection.Frame frame = shape.frame();
        int length = frame.planW(), beam = frame.planH();
        int w = r2 - l - 4, h = bottom - top - 14, scale = 1, cw = 4;
        // grow the pooling scale until at least one pixel per cell fits
        do {
            int cols = Projection.ceilDiv(length, scale), rows = Projection.ceilDiv(beam, scale);
            cw = Math.min(4, Math.min(w / Math.max(1, cols), h / Math.max(1, rows)));
            if (cw >= 1 || scale > 64) break;
            scale++;
        } while (true);
        int cols = Projection.ceilDiv(length, scale), rows = Projection.ceilDiv(beam, scale);
        // Gives up if cells are still under a pixel or the drawn plan would be narrower than 80
        // px.
        if (cw < 1 || cols * cw < 80) return;

        c.fill(l - 1, top - 3, r2 + 1, top - 2, 0xFFB4C3C8);
        String head = tr(r.ground() ? "sheet.plan.ground" : "sheet.plan");
        c.text(head, l, top, 0xFF2A4A78);
        marks.add(new int[]{l - 3, top - 1, r2 + 3, top + 9});
        byte[] block = cells(shape.plan(), length, beam, true);
        // Downsamples the cell grid by scale so its size matches the cols and rows computed above.
        if (scale > 1) block = Projection.pool(block, length, beam, scale);
        // Centres the plan horizontally within the available width.
        int ox = l + 2 + (w - cols * cw) / 2, oy = top + 13;
        clip = new int[]{l - 3, top - 1, r2 + 3, bottom};
        drawShip(block, cols, rows, ox, oy, cw, true);
        planSymbols(ox, oy, cw, scale, block, cols, rows);
        // The arc overlay is drawn only for an expanded, non-fixed gun whose train arc is limited.
        BattleReport.GunLine fixed = gunById(arcGun);
        if (fixed != null && !fixedMount(fixed.id()) && !shownArc(fixed).allRound())
            planArc(fixed, ox, oy, cw, scale);
        hoverCell(ox, oy, cols, rows, cw, scale, true);
        clip = null;
    }

    private void planArc(BattleReport.GunLine gl, int ox, int oy, int cw, int scale) {
        // A negative packed position means the gun has no cell to anchor the arc on.
        int packed = gunPacked(gl.id());
        if (packed < 0 || shape == null) return;
        int[] planAndBlock = shape.planCell(packed);
        // The plan cell is divided by scale to match the pooled grid and then offset to the centre
        // of its cell.
        int x = ox + planAndBlock[0] / scale * cw + cw / 2;
        int yy = oy + planAndBlock[1] / scale * cw + cw / 2;
        GunArc arc = shownArc(gl);
        int len = Math.max(14, cw * 6);
        // Green dots every 3 degrees from arc.from() through from + width, at radius 14 px or six
        // cells, whichever is larger.
        for (int a = 0; a <= arc.width(); a += 3) {
            double ang = Math.toRadians(arc.from() + a);
            // On ground, 0 degrees points up and 90 right, like a bearing; otherwise 0 points
            // along +x and 90 down the screen.
            double dx = r.ground() ? Math.sin(ang) : Math.cos(ang);
            double dy = r.ground() ? -Math.cos(ang) : Math.sin(ang);
            int px = x + (int) Math.round(dx * len), py = yy + (int) Math.round(dy * len);
            c.fill(px, py, px + 2, py + 2, 0xFF2C8A3E);
        }
        // Both stops are drawn as dotted red rays from radius 5 out to len.
        for (int edge : new int[]{arc.from(), arc.to()}) {
            double ang = Math.toRadians(edge);
            double dx = r.ground() ? Math.sin(ang) : Math.cos(ang);
            double dy = r.ground() ? -Math.cos(ang) : Math.sin(ang);
            for (int rr = 5; rr <= len; rr += 3) {
                int px = x + (int) Math.round(dx * rr), py = yy + (int) Math.round(dy * rr);
                c.fill(px, py, px + 1, py + 1, 0xFFCE2E24);
            }
        }
    }

    /**
     * Tooltip for the aim cell: aim, arc summary and a click hint, then live figures from watch if
     * it has this gun.
     */
    private List<String> rowDetail(BattleReport.GunLine gl) {
        List<String> lines = new ArrayList<>();
        lines.add(tr("guns.aim_tip", Math.round(gl.train()), Math.round(gl.elev())));
        lines.add(arcSummary(gl));
        lines.add(tr("guns.arcs.click"));
        WatchView.Gun vg = watch.gun(gl.id());
        if (vg == null) return lines;
        // flight is divided by 20 and speed multiplied by 20 before one-decimal formatting.
        if (vg.flight() > 0f) lines.add(tr("detail.flight", String.format(Locale.ROOT, "%.1f", vg.flight() / 20f), String.format(Locale.ROOT, "%.1f", vg.lead())));
        lines.add(tr("detail.error", String.format(Locale.ROOT, "%.2f", vg.error()), String.format(Locale.ROOT, "%.1f", vg.miss())));
        if (vg.speed() > 0f) lines.add(tr("detail.speed", String.format(Locale.ROOT, "%.1f", vg.speed() * 20f)));
        // Mount 2 (the fixed mount checked by fixedMount) has no yaw/pitch rpm or gain lines.
        if (vg.mount() != 2) lines.add(tr("detail.rpm", vg.yawRpm(), vg.pitchRpm()));
        if (vg.mount() != 2) lines.add(tr("detail.gain", String.format(Locale.ROOT, "%+.3f", vg.yawGain()), String.format(Locale.ROOT, "%+.3f", vg.pitchGain())));
        if (vg.reach() > 0f) lines.add(tr("detail.reach", Math.round(vg.reach())));
        return lines;
    }

    private void setMode(int gunId, int mode) {
        // mode options are keyed 200 + gun id; a negative id applies to every gun
        if (gunId < 0) for (BattleReport.GunLine gl : r.guns())
            optimistic.put(200 + gl.id(), new long[]{mode, clock + 100});
        else optimistic.put(200 + gunId, new long[]{mode, clock + 100});
        // send receives -1 as the gun id when the mode applies to all guns.
        send(12, gunId, mode);
    }

    private void setWeapons(boolean open) {
        optimistic.put(100, new long[]{open ? 1 : 0, clock + 100});
        send(13, open ? 1 : 0, 0);
    }

    private void startEdit(int gunId, String name) {
        editingGun = gunId;
        // Default names such as "G3" start the edit empty, while any other name, e.g. "Main", is
        // kept for editing.
        editText = name.matches("G\\d+") ? "" : name;
    }

    private void toggleArcs(int gunId) {
        // Clicking the expanded gun collapses it; reveal is requested only when a gun is opened.
        arcGun = arcGun == gunId ? -1 : gunId;
        arcReveal = arcGun >= 0;
    }

    @Nullable
    private BattleReport.GunLine gunById(int id) {
        // Negative ids, such as arcGun's -1, return null without scanning.
        if (id < 0) return null;
        for (BattleReport.GunLine g : r.guns()) if (g.id() == id) return g;
        return null;
    }

    private boolean fixedMount(int gunId) {
        WatchView.Gun vg = watch.gun(gunId);
        // A gun missing from watch is treated as not fixed.
        return vg != null && vg.mount() == 2;
    }

    private void disclosure(int x, int y, boolean open) {
        // Open draws rows of width 7, 5, 3, 1 stepping down, a downward triangle; closed draws
        // columns of those heights stepping right.
        for (int k = 0; k < 4; k++) {
            if (open) c.fill(x + k, y + 2 + k, x + 7 - k, y + 3 + k, 0xFF2A4A78);
            else c.fill(x + 1 + k, y + k, x + 2 + k, y + 7 - k, 0xFF2A4A78);
        }
    }

    private void arcRow(BattleReport.GunLine gl, boolean train, int l, int y, int r2) {
        c.fill(l + 3, y - 1, l + 4, y + 11 - 1, 0xFF6F86A6);
        int x = l + 8;
        // Fixed mounts show only a note, with no checkbox or steppers.
        if (fixedMount(gl.id())) {
            c.text(fit(tr("guns.arcs.fixed"), r2 - x), x, y, 0xFF6F86A6);
            return;
        }
        GunArc arc = shownArc(gl);
        boolean limited = train ? !arc.allRound() : !arc.fullElevation();
        int round = Math.round(gl.train());
        // The checkbox sends field 4 or 5 for train (5 carries the current rounded train) and
        // field 6 for elevation, with values chosen by the current limited state.
        Runnable toggle = train
                ? () -> editArc(gl, limited ? 4 : 5, limited ? 1 : round)
                : () -> editArc(gl, 6, limited ? 1 : 0);
        checkbox(x, y - 1, limited, tr(train ? "guns.arcs.train" : "guns.arcs.elev"),
                toggle, List.of(tr(train ? "guns.arcs.train.hint" : "guns.arcs.elev.hint")));
        int text = x + Math.max(host.width(tr("guns.arcs.train")),
                host.width(tr("guns.arcs.elev"))) + 16;
        if (!limited) {
            c.text(fit(tr(train ? "guns.arcs.all_round_row" : "guns.arcs.full_row"), r2 - text), text, y, 0xFF6F86A6);
            return;
        }
        // Box width is the widest possible value text, so the steppers keep their positions as the
        // value changes.
        int box = train ? stopTextWidth() : Math.max(host.width(elevText(-90)), host.width(elevText(90)));
        String dash = tr("guns.arcs.to");
        int rx = text + box + 28;
        List<String> hints = List.of(tr(train ? "guns.arcs.stop.hint" : "guns.arcs.limit.hint"));
        int a = train ? arc.from() : arc.low(), z = train ? arc.to() : arc.high();
        // Stepper fields are 0/1 for train from/to and 2/3 for elevation low/high, each click
        // moving 5 degrees.
        int from = train ? 0 : 2, to = train ? 1 : 3;
        arcStepper(text, y, train ? stopText(a) : elevText(a), box,
                () -> editArc(gl, from, a - 5), () -> editArc(gl, from, a + 5), hints);
        c.text(dash, rx, y, 0xFF6F86A6);
        arcStepper(rx + host.width(dash) + 4, y, train ? stopText(z) : elevText(z), box,
                () -> editArc(gl, to, z - 5), () -> editArc(gl, to, z + 5), hints);
    }

    private void arcStepper(int x, int y, String value, int box, Runnable minus, Runnable plus,
                            List<String> hint) {
        tag(x, y - 1, 9, 10, "-", 0xFFF4F4EE, minus, hint);
        // Centres the value inside the box between the minus and plus buttons.
        grease(value, x + 12 + (box - gw(value, 1)) / 2, y, 0xFF242424, 1);
        tag(x + 15 + box, y - 1, 9, 10, "+", 0xFFF4F4EE, plus, hint);
    }

    String stopText(int value) {
        // On ground the value is a bearing in 0..359, e.g. -30 gives 330; otherwise 0 is bow, ±180
        // stern, negative port and positive starboard.
        if (r.ground()) return tr("dial.bearing", Math.floorMod(value, 360));
        if (value == 0) return tr("guns.arcs.bow");
        if (value == 180 || value == -180) return tr("guns.arcs.stern");
        return value < 0 ? tr("guns.arcs.port", -value) : tr("guns.arcs.stbd", value);
    }

    private int stopTextWidth() {
        // Samples use three-digit values to measure the widest text a stop can show.
        List<String> samples = r.ground()
                ? List.of(tr("dial.bearing", 355))
                : List.of(tr("guns.arcs.port", 175), tr("guns.arcs.stbd", 175),
                tr("guns.arcs.bow"), tr("guns.arcs.stern"));
        int width = 0;
        for (String sample : samples) width = Math.max(width, gw(sample, 1));
        return width;
    }

    private String elevText(int degrees) { return tr("guns.arcs.deg", degrees); }

}
