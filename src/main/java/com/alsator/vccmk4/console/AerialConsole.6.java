/*
 * Draws the two air pages of the console. On the engines page the left side shows the ship from
 * above with a glyph per engine; on the fins page it shows a side view with the fins marked. The
 * right side shows a summary line, a scrolling list of rows and a detail card for the selected
 * row. The selection is kept in pickedEngine and pickedFin as block positions, and pickIndex
 * resolves it back to a row on every draw, so it survives rows being reordered. Clicking a row
 * stores its position. Every control in a detail card calls send with a command number, a value
 * and that same position.
 */
package com.alsator.vccmk4.console;

import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.Feel;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToLongFunction;

/**
 * The air side of the console: an engines page and a fins page, each with a drawing of the craft on the
 * left and a list of parts with the selected one in detail on the right.
 */
public final class AerialConsole extends ConsoleKit {
    private AerialView v;
    /** Remembered by block position, not row index. */
    private long pickedEngine = Long.MIN_VALUE;
    /**
     * Same rule as pickedEngine. Long.MIN_VALUE matches no row unless a position equals it, so
     * until a row is clicked pickIndex falls back to the first row.
     */
    private long pickedFin = Long.MIN_VALUE;

    /**
     * Chooses what sideView marks on the side drawing; finsPage passes FINS.
     */
    enum SideMarks { FORCES, FINS }

    /** One pose, fitted to the ship: maps block coordinates to screen coordinates, rotated about the
     *  centre of mass. */
    private record ShipFrame(double ox, double oy, double px, int rows, boolean fromAbove, double originLon, double originAcross,
                             double cell, double comX, double comY, double cos, double sin) {
        /** A block, in screen coordinates: scaled, flipped vertically unless seen from above, then rotated. */
        double[] at(double lon, double across) {
            // Example with ox 10, originLon 0, cell 1, px 4: lon 3 gives x = 10 + 3 * 4 = 22. Seen
            // from the side with oy 20, rows 5 and across 1, y = 20 + 20 - 4 = 36, so a larger
            // across moves up the screen.
            return turn(ox + (lon - originLon) / cell * px,
                    fromAbove ? oy + (across - originAcross) / cell * px
                            : oy + rows * px - (across - originAcross) / cell * px);
        }

        /** A screen point rotated about the centre of mass. */
        double[] turn(double cx, double cy) {
            // The offset is taken from the centre of mass so the rotation pivots there rather than
            // at the screen origin.
            double dx = cx - comX;
            double dy = cy - comY;
            // With cos 1 and sin 0 the point is unchanged. With cos 0 and sin 1, a point 5 pixels
            // right of the centre ends up 5 pixels above it.
            return new double[]{comX + dx * cos + dy * sin, comY - dx * sin + dy * cos};
        }

        /** A direction in the craft's frame, rotated into the screen frame. */
        double[] dir(double comLon, double comAcross) {
            double dx = comLon;
            // Applies the same vertical flip as at, but no offset or scale, because a direction
            // has no position.
            double dy = fromAbove ? comAcross : -comAcross;
            return new double[]{dx * cos + dy * sin, -dx * sin + dy * cos};
        }

        double pxPerBlock() {
            // Cell is in blocks and px is screen pixels per cell, so this gives pixels per single
            // block.
            return px / cell;
        }
    }

    /** The row whose id matches {@code picked}; the first row when none does, or -1 when there are none. */
    private static int pickIndex(long picked, int count, IntToLongFunction idOf) {
        // A linear scan that compares ids rather than indexes, so the same block stays selected
        // after the list changes order.
        for (int i = 0; i < count; i++) {
            if (idOf.applyAsLong(i) == picked) {
                return i;
            }
        }
        // The caller must handle -1; both detail methods return early on a negative index.
        return count > 0 ? 0 : -1;
    }

    private void enginesPage() {
        int x = left + 8;
        int w2 = left + w - 8;
        int y = top + 40;
        int bottom = top + h - 8;
        // The drawing takes 47% of the width. For example, x 10 and w2 410 give mid = 10 + 400 *
        // 47 / 100 = 198.
        int mid = x + (w2 - x) * 47 / 100;

        int count = v.engines().size();
        // pickedEngine is not rewritten with the fallback here, so the first-row fallback is
        // worked out again on every draw until a row is clicked.
        int pick = pickIndex(pickedEngine, count, i -> v.engines().get(i).pos());

        // Left: the ship seen from above, one glyph per engine.
        ShipFrame f = topView(x, y, mid - 3, bottom, tr("top.engines"));
        // topView can return null, and then no engine glyphs are drawn.
        if (f != null) {
            for (int i = 0; i < count; i++) {
                var e = v.engines().get(i);
                double[] s = f.at(e.lon(), e.lat());
                // Glyphs are only drawn inside the drawing box, inset by 4 pixels, so engines that
                // map off the box are skipped.
                if (inBox(s, x + 4, y + 4, mid - 7, bottom - 4)) {
                    engineGlyph(f, s, e, i, i == pick);
                }
            }
        }

        int half = mid + 3;

        // Summary: top speed, only when the craft has weight and engines.
        var fl = v.flight();
        // A top speed is only quoted when mass times gravity is positive and there is at least one
        // engine. A non-finite top speed falls back to the same "none" text.
        String thrust = v.mass() * v.gravity() > 0 && count != 0
                ? (Float.isFinite(fl.topSpeed())
                        ? tr("engines.summary.short", num1(fl.topSpeed()))
                        : tr("engines.summary.none"))
                : tr("engines.summary.none");
        // Relearn button at the right end of the summary line.
        String relearn = tr("relearn");
        // The button is sized to its label plus 10 and right-aligned. The summary text is then
        // fitted into the space left of it, minus a 6-pixel gap.
        int rw = host.width(relearn) + 10;
        // Sends command 32 with zeroed arguments and no block position, unlike the per-engine
        // commands.
        button(w2 - rw, y, rw, relearn, false, () -> send(32, 0, 0, 0L),
                null, List.of(tr("relearn.hint")));
        textFit(thrust, half, y + 3, w2 - rw - 6 - half, 0xFFAAAAAA);

        // With no engines, a wrapped message replaces the list and detail card, and the method
        // returns before engineDetail could be given -1.
        if (count == 0) {
            int ey = y + 22;
            for (String s : wrap(tr("engines.empty"), w2 - half)) {
                // Lines are 10 pixels apart, and a line whose 8-pixel text would pass the bottom
                // ends the message.
                if (ey + 8 > bottom) {
                    break;
                }
                c.text(s, half, ey, 0xFFAAAAAA);
                ey += 10;
            }
            return;
        }

        // The detail card gets 48% of the height, clamped to between 92 and 132. A height of 300
        // gives 144, clamped to 132; a height of 150 gives 72, raised to 92.
        int detailH = clampInt((bottom - y) * 48 / 100, 92, 132);
        // The list starts below the summary line and stops 5 pixels above the detail card.
        list(half, y + 14 + 5, w2, bottom - detailH - 5, count, "engines",
                (i, rx, ry, rw2) -> engineRow(i, rx, ry, rw2, i == pick));
        engineDetail(half, bottom - detailH, w2, bottom, pick);
    }

    /**
     * Draws one list row: a colour swatch, the name, a push bar and a short status, with the whole
     * row as a click target.
     */
    private void engineRow(int i, int x, int y, int w2, boolean select) {
        var e = v.engines().get(i);
        if (select) {
            pickedRow(x, y, w2);
        } else if (hot(x, y, w2 - x, rowH - 1)) {
            c.fill(x, y, w2, y + rowH - 1, 0xFF4A4A4A);
        }
        int ty = y + (rowH - 8) / 2;
        // Priority order: trouble is red, state 4 is grey, thrusters are cyan and the rest are
        // amber. Thrusters also use this colour for their bar.
        int colour = engineTrouble(e)
                ? 0xFFFF5555
                : e.state() == 4
                        ? 0xFF808080 : e.thruster() ? 0xFF55FFFF : 0xFFE4B763;
        c.fill(x + 4, ty + 1, x + 9, ty + 6, colour);

        String name = engineName(i);
        int bar = 30;
        String now = engineState(e);
        // The status column is capped at a third of the row width so a long status cannot crowd
        // out the name.
        int nowW = Math.min(host.width(now), (w2 - x) / 3);
        // The name gets what is left after the swatch indent, the 30-pixel bar, the status column
        // and their gaps.
        textFit(name, x + 13, ty, w2 - x - 14 - bar - 8 - nowW - 6,
                e.state() == 4 ? 0xFFAAAAAA : 0xFFF2F2F2);

        // The bar sits directly left of the status column.
        int bx = w2 - 4 - nowW - 6 - bar;
        if (e.thruster()) {
            bar(bx, ty + 1, bar, 7, e.push(), colour);
        } else {
            // Engines that are not thrusters have a signed push, drawn from the centre: green for
            // zero or forward, orange for negative.
            centredBar(bx, ty + 1, bar, 7, e.push(), e.push() >= 0 ? 0xFF55FF55 : 0xFFFFAA00);
        }
        textFit(now, w2 - 4 - nowW, ty, nowW, engineTrouble(e) ? 0xFFFF5555 : 0xFFAAAAAA);

        // The position is copied into a local so the click stores the block position, not the row
        // index.
        long pos = e.pos();
        hit(x, y, w2 - x, rowH - 1, () -> pickedEngine = pos, null,
                List.of(tr("engine.hint", name, engineNow(e))));
    }

    /**
     * Builds the detail card for one engine, with controls for job, power limit and reverse, then
     * status and ramp lines when there is room.
     */
    private void engineDetail(int x, int y, int w2, int bottom, int i) {
        if (i < 0) {
            return;
        }
        var e = v.engines().get(i);
        // Which way it points and where it sits.
        String where = tr("engine.where.short", tr("dir." + DIRS[e.dir()]),
                place(e.lon(), e.lat(), e.up()));
        int ty = card(x, y, w2 - x, bottom - y, engineName(i));
        long pos = e.pos();
        // bw is the value column: just right of the widest label, so every control lines up.
        int bw = x + 6 + detailLabelWidth("detail.job", "detail.reverse", "detail.power", "detail.now", "detail.ramp") + 6;

        int row = ty;
        textFit(where, x + 6, row, w2 - x - 12, 0xFFAAAAAA);
        row += 13;
        detailLabel(x + 6, row, "detail.job");
        var names = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        var hints = new ArrayList<List<String>>();
        // Each job's ordinal is captured per iteration and sent with command 13 and the engine
        // position.
        for (var j : AerialSetup.EngineJob.values()) {
            names.add(tr("job." + j.key));
            int id = j.ordinal();
            acts.add(() -> send(13, id, 0, pos));
            hints.add(List.of(tr("job." + j.key + ".hint")));
        }
        int jobY = row;
        // The segmented control is used only if all jobs fit before the card's right margin.
        // Otherwise a single button, capped at that margin, opens them as a menu.
        if (bw + segmentedWidth(names) <= w2 - 6) {
            segmented(bw, row, names, e.job(), acts, hints);
        } else {
            // Too narrow for every job side by side: a button that opens them as a menu.
            button(bw, row, Math.min(w2 - 6 - bw, host.width(names.get(e.job())) + 12),
                    names.get(e.job()), false,
                    () -> openJobMenu(bw, jobY + 14, pos, e.job()), null, hints.get(e.job()));
        }

        row += 18;
        detailLabel(x + 6, row, "detail.power");
        var power = new ArrayList<String>();
        var powerActs = new ArrayList<Runnable>();
        int limitCur = -1;
        // limitCur stays -1 if e.limit() is not one of the LIMITS values.
        for (int k = 0; k < AerialSetup.LIMITS.length; k++) {
            power.add(AerialSetup.LIMITS[k] + "%");
            int l = AerialSetup.LIMITS[k];
            if (l == e.limit()) {
                limitCur = k;
            }
            // Command 15 carries the percentage itself, not its index in LIMITS.
            powerActs.add(() -> send(15, l, 0, pos));
        }
        int powerW = segmented(bw, row, power, limitCur, powerActs,
                List.of(List.of(tr(e.thruster() ? "power.thruster.hint" : "power.hint"))));
        // Only engines that are not thrusters offer a reverse switch.
        if (!e.thruster()) {
            // The reverse switch follows the power segments and is left out when the label, box
            // and margin would not fit before the card edge.
            int rx = bw + powerW + 10;
            String reverse = tr("detail.reverse");
            if (rx + host.width(reverse) + 24 <= w2 - 6) {
                c.text(reverse, rx, row + 3, 0xFFAAAAAA);
                checkbox(rx + host.width(reverse) + 5, row + 2, e.reverse(), "",
                        () -> send(14, 0, 0, pos), List.of(tr("reverse.hint")));
            }
        }

        // What it is doing right now, or what stops it.
        row += 19;
        // Each following line is drawn only if its 8-pixel text still ends 3 pixels above the card
        // bottom.
        if (row + 8 <= bottom - 3) {
            detailLabel(x + 6, row - 2, "detail.now");
            textFit(engineNow(e), bw, row - 2, w2 - 6 - bw,
                    engineTrouble(e) ? 0xFFFF5555 : 0xFFF2F2F2);
        }

        // A thruster walks its throttle toward the aim, one step every few ticks.
        row += 10;
        // Only shown for thrusters, and not for kind 3 or engines in state 4.
        if (e.thruster() && e.kind() != 3 && e.state() != 4
                && row + 8 <= bottom - 3) {
            int perStep = Feel.byOrdinal(v.feel()).jetTicksPerStep;
            // aim is scaled by 100 to compare with rpm. An aim of 0.5 gives 50: rpm 47 differs by
            // 3, so it is walking; rpm 49 differs by 1, so it reads steady. A non-finite aim uses
            // rpm itself, so it always reads steady.
            int aimed = Float.isFinite(e.aim()) ? Math.round(e.aim() * 100) : e.rpm();
            boolean moving = Math.abs(aimed - e.rpm()) >= 2;
            String ramp = moving
                    ? tr("ramp.walking", e.rpm(), aimed, perStep)
                    : tr("ramp.steady", e.rpm(), perStep);
            detailLabel(x + 6, row - 2, "detail.ramp");
            textFit(ramp, bw, row - 2, w2 - 6 - bw, moving ? 0xFFFFFF55 : 0xFFAAAAAA);
        }
    }

    /** The widest of some detail labels, so the words end and the values begin on one line. */
    private int detailLabelWidth(String... keys) {
        // Starts at 0, so no keys gives a width of 0.
        int w = 0;
        for (String k : keys) {
            w = Math.max(w, host.width(tr(k)));
        }
        return w;
    }

    private void detailLabel(int x, int y, String key) {
        c.text(tr(key), x, y + 3, 0xFFAAAAAA);
    }

    /** A selected row: filled and outlined. */
    private void pickedRow(int x, int y, int w2) {
        // Same fill as a hovered row, plus an amber outline.
        c.fill(x, y, w2, y + rowH - 1, 0xFF4A4A4A);
        outline(x, y, w2 - x, rowH - 1, 0xFFE4B763);
    }

    /**
     * Opposite directions sit in adjacent pairs, so an index XOR 1 gives the opposite direction.
     */
    static final String[] DIRS = {"ahead", "astern", "up", "down", "right", "left"};

    /** Thrusters count among thrusters, ground engines among ground engines. */
    private String engineName(int i) {
        // Counts engines of the same kind up to and including i. For engines ordered thruster,
        // ground, thruster, index 1 is G1 and index 2 is T2.
        var e = v.engines().get(i);
        int ground = 0;
        int jet = 0;
        for (int k = 0; k <= i; k++) {
            if (v.engines().get(k).thruster()) {
                jet++;
            } else {
                ground++;
            }
        }
        if (e.thruster()) {
            String kind = switch (e.kind()) {
                case 2 -> tr("kind.vector");
                case 3 -> tr("kind.booster");
                default -> tr("kind.thruster");
            };
            return "T" + jet + " " + kind;
        }
        // The props count is added to the name only when there is more than one.
        return e.props() > 1
                ? tr("engine.name", "G" + ground, e.props())
                : "G" + ground;
    }

    /**
     * Short status for the row column, keyed by state code. Thrusters and ground engines read
     * states 1 and 2 differently.
     */
    private String engineState(AerialView.Engine e) {
        if (e.thruster()) {
            return switch (e.state()) {
                case 1 -> tr("state.supply." + JetSupply.byOrdinal(e.supply()).key());
                case 3 -> tr("state.foreign");
                case 4 -> tr("state.off");
                default -> e.rpm() > 0 ? tr("throttle", e.rpm()) : tr("state.idle");
            };
        }
        return switch (e.state()) {
            case 1 -> tr("state.starved");
            case 2 -> tr("state.over");
            case 3 -> tr("state.foreign");
            case 4 -> tr("state.off");
            // An engine in the normal state shows rpm once known, and otherwise a learning
            // message.
            default -> e.known() ? tr("rpm", e.rpm()) : tr("state.learning");
        };
    }

    /** What this block is making right now, or what is stopping it. */
    private String engineNow(AerialView.Engine e) {
        // State 4 is checked first, so an engine in that state never reports push or thrust.
        if (e.state() == 4) {
            return tr("state.off");
        }
        if (e.thruster()) {
            if (e.state() == 1) {
                return tr("state.supply." + JetSupply.byOrdinal(e.supply()).key());
            }
            if (e.state() == 3) {
                return tr("state.foreign");
            }
            // Reports throttle, facing and thrust for a thruster that is neither short of supply
            // nor in state 3.
            return tr("thruster.now", e.rpm(), tr("dir." + DIRS[e.dir()]), big(e.thrust()));
        }
        if (engineTrouble(e)) {
            // Say what is wrong instead of the push.
            return engineState(e);
        }
        // A negative push drives the opposite way.
        int out = e.push() < 0 ? e.dir() ^ 1 : e.dir();
        // e.dir() ^ 1 picks the paired entry in DIRS; for example 2 (up) becomes 3 (down).
        return tr("engine.now", pct(Math.abs(e.push())), tr("dir." + DIRS[out]), e.rpm());
    }

    /** Opens the job choices as a popup, for when they do not fit side by side. */
    void openJobMenu(int x, int y, long pos, int current) {
        // Builds the same job actions as the segmented control in engineDetail, so either path
        // sends the same command 13.
        var names = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        for (var j : AerialSetup.EngineJob.values()) {
            names.add(tr("job." + j.key));
            int id = j.ordinal();
            acts.add(() -> send(13, id, 0, pos));
        }
        openPopup(x, y, names, acts, current);
    }

    /**
     * Mirrors enginesPage for fins, with a side drawing, no recompute button and a taller detail
     * card.
     */
    private void finsPage() {
        int x = left + 8;
        int w2 = left + w - 8;
        int y = top + 40;
        int bottom = top + h - 8;
        int mid = x + (w2 - x) * 47 / 100;

        int count = v.surfaces().size();
        int pick = pickIndex(pickedFin, count, i -> v.surfaces().get(i).pos());
        // Unlike the engines page, the fallback is written back into pickedFin, so the first row
        // becomes a real selection.
        if (pick >= 0) {
            pickedFin = v.surfaces().get(pick).pos();
        }

        // Left: the craft seen from the side, with its fins marked.
        sideView(x, y, mid - 3, bottom, SideMarks.FINS);

        int half = mid + 3;
        if (count == 0) {
            // Starts near the top because the empty case returns before any summary line is drawn.
            int ey = y + 2;
            for (String s : wrap(tr("fins.empty"), w2 - half)) {
                if (ey + 8 > bottom) {
                    break;
                }
                c.text(s, half, ey, 0xFFAAAAAA);
                ey += 10;
            }
            return;
        }

        textFit(tr("fins.summary.short"), half, y + 3, w2 - half, 0xFFAAAAAA);

        // The card gets 52% of the height, clamped to between 100 and 140. A height of 300 gives
        // 156, clamped to 140.
        int detailH = clampInt((bottom - y) * 52 / 100, 100, 140);
        list(half, y + 14 + 5, w2, bottom - detailH - 5, count, "fins",
                (i, rx, ry, rw) -> finRow(i, rx, ry, rw, i == pick));
        finDetail(half, bottom - detailH, w2, bottom, pick);
    }

    private String finName(int i) {
        // A 1-based list position, so a fin's name shifts if the list order changes.
        return "S" + (i + 1);
    }

    private void finRow(int i, int x, int y, int w2, boolean select) {
        var s = v.surfaces().get(i);
        var role = AerialSetup.SurfaceRole.byOrdinal(s.role());
        // An active fin that is not assembled or not locked cannot move.
        boolean fault = role != AerialSetup.SurfaceRole.OFF
                && (!s.assembled() || !s.locked());
        if (select) {
            pickedRow(x, y, w2);
        } else if (hot(x, y, w2 - x, rowH - 1)) {
            c.fill(x, y, w2, y + rowH - 1, 0xFF4A4A4A);
        }
        int ty = y + (rowH - 8) / 2;
        c.fill(x + 4, ty + 1, x + 9, ty + 6, fault
                ? 0xFFFF5555
                : role == AerialSetup.SurfaceRole.OFF ? 0xFF808080 : 0xFFE4B763);

        // The value column is capped at half the row width, and the name takes the rest.
        String name = finName(i) + "  " + tr("role." + role.key);
        // The fault, the place of an idle fin, or the current angle.
        String value = fault ? s.assembled() ? tr("fin.unlocked") : tr("fin.empty")
                : role == AerialSetup.SurfaceRole.OFF ? where(s.lon())
                : tr("deg", signed0(s.angle()));
        int matesW = Math.min(host.width(value), (w2 - x) / 2);
        textFit(name, x + 13, ty, w2 - x - 13 - matesW - 10,
                role == AerialSetup.SurfaceRole.OFF ? 0xFFAAAAAA : 0xFFF2F2F2);
        textFit(value, w2 - 4 - matesW, ty, matesW, fault ? 0xFFFF5555 : 0xFFAAAAAA);

        long pos = s.pos();
        // The tooltip repeats the fin's name with its place and hinge from finAt.
        hit(x, y, w2 - x, rowH - 1, () -> pickedFin = pos, null, List.of(finName(i) + ": " + finAt(s)));
    }

    /**
     * Builds the fin detail card: role, throw with invert, a key and hold switch for TOOL fins,
     * then the current deflection.
     */
    private void finDetail(int x, int y, int w2, int bottom, int i) {
        if (i < 0) {
            return;
        }
        var s = v.surfaces().get(i);
        long pos = s.pos();
        var role = AerialSetup.SurfaceRole.byOrdinal(s.role());
        int ty = card(x, y, w2 - x, bottom - y, finName(i) + "  " + finAt(s));
        int bw = x + 6 + detailLabelWidth("detail.job", "detail.throw", "detail.key", "detail.now") + 6;

        int row = ty;
        detailLabel(x + 6, row, "detail.job");
        var roles = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        var hints = new ArrayList<List<String>>();
        for (var sr : AerialSetup.SurfaceRole.values()) {
            roles.add(tr("role." + sr.key));
            int id = sr.ordinal();
            acts.add(() -> send(17, id, 0, pos));
            hints.add(List.of(tr("role." + sr.key + ".hint")));
        }
        int roleY = row;
        if (bw + segmentedWidth(roles) <= w2 - 6) {
            segmented(bw, row, roles, s.role(), acts, hints);
        } else {
            // The fallback button is sized from the current role's label plus 12.
            button(bw, row, host.width(roles.get(s.role())) + 12, roles.get(s.role()), false,
                    () -> openRoleMenu(bw, roleY + 14, pos, s.role()), null, hints.get(s.role()));
        }

        row += 18;
        // Throw, invert and key controls are only offered when the role is not OFF.
        if (role != AerialSetup.SurfaceRole.OFF) {
            detailLabel(x + 6, row, "detail.throw");
            int max = s.degrees();
            // The stepper field is sized to the width of "180", so it keeps one width whatever the
            // current throw is.
            String maxLabel = "180";
            // The new throw is computed here with AerialSetup.stepThrow from the current value,
            // and command 18 sends the result rather than a step direction.
            stepper(bw, row, Integer.toString(max), host.width(maxLabel),
                    () -> send(18, AerialSetup.stepThrow(role, max, -1), 0, pos),
                    () -> send(18, AerialSetup.stepThrow(role, max, 1), 0, pos),
                    List.of(tr(role == AerialSetup.SurfaceRole.TOOL
                            ? "throw.tool.hint" : "throw.hint")));
            // The invert switch follows the stepper and is left out when it would not fit before
            // the card edge.
            int iv = bw + stepperWidth(host.width(maxLabel)) + 10;
            String invert = tr("detail.invert");
            if (iv + host.width(invert) + 24 <= w2 - 6) {
                c.text(invert, iv, row + 3, 0xFFAAAAAA);
                checkbox(iv + host.width(invert) + 5, row + 2, s.invert(), "",
                        () -> send(19, 0, 0, pos),
                        List.of(tr("fin.invert.hint")));
            }

            row += 18;
            // A tool fin is driven by a key, pressed or held.
            if (role == AerialSetup.SurfaceRole.TOOL) {
                detailLabel(x + 6, row, "detail.key");
                var input = PartInput.byOrdinal(s.input());
                // The key button uses a fixed width from inputButtonWidth, and its menu opens 14
                // pixels below the row.
                int kw = inputButtonWidth();
                int keyY = row;
                button(bw, row, kw, inputName(input), false,
                        () -> openInputMenu(bw, keyY + 14, pos, s.input(), false),
                        null, List.of(tr("key.hint")));
                int ll = bw + kw + 10;
                String latch = tr("detail.hold");
                if (ll + host.width(latch) + 24 <= w2 - 6) {
                    c.text(latch, ll, row + 3, 0xFFAAAAAA);
                    checkbox(ll + host.width(latch) + 5, row + 2, s.latched(), "",
                            () -> send(21, 0, 0, pos), List.of(tr("latch.hint")));
                }
                row += 18;
            }
        }

        // The current deflection, or why there is none.
        if (row + 8 > bottom - 3) {
            // Stops without a deflection line when there is no room above the card bottom.
            return;
        }
        detailLabel(x + 6, row - 2, "detail.now");
        // The same test as the row's fault check, inverted: an OFF fin, or one that is both
        // assembled and locked, shows its angle.
        if (role == AerialSetup.SurfaceRole.OFF
                || (s.assembled() && s.locked())) {
            int bw2 = Math.min(46, w2 - 6 - bw);
            // The bar fills by angle over throw, and a zero throw gives 0 so there is no division
            // by zero.
            centredBar(bw, row - 1, bw2, 8,
                    s.degrees() > 0 ? s.angle() / s.degrees() : 0, 0xFFE4B763);
            textFit(tr("deg", signed0(s.angle())), bw + bw2 + 5, row - 2,
                    w2 - 6 - bw - bw2 - 5, 0xFFF2F2F2);
        } else {
            textFit(tr(s.assembled() ? "fin.unlocked.hint" : "fin.empty.hint"),
                    bw, row - 2, w2 - 6 - bw, 0xFFFF5555);
        }
    }

    private String finAt(AerialView.Surface s) {
        // Hinge codes 0 and 1 have their own text; any other value reads as "other".
        return tr("fin.at", where(s.lon()),
                tr("hinge." + (s.hinge() == 0 ? "up" : s.hinge() == 1 ? "across" : "other")));
    }

    /**
     * Builds the same role actions as the segmented control in finDetail, so either path sends
     * command 17.
     */
    private void openRoleMenu(int x, int y, long pos, int current) {
        var names = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        for (var sr : AerialSetup.SurfaceRole.values()) {
            names.add(tr("role." + sr.key));
            int id = sr.ordinal();
            acts.add(() -> send(17, id, 0, pos));
        }
        openPopup(x, y, names, acts, current);
    }
}
