/*
 * Draws the security panel's access matrix and the dock that explains one cell of it. draw keeps
 * only the clearance-gated devices and splits the width left after a fixed name column evenly
 * among the people. It then draws scrolling rows, and each cell is coloured by ctx.passes.
 * Clicking a cell writes the cell and selection fields on the shared SecurityContext, and drawDock
 * reads cellDevice and cellPerson back to show the verdict and offer raise or lower actions. The
 * Scroll instance carries state between frames: draw sets its metrics, update advances it and
 * scroll feeds it wheel input.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.security.Clearance;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Text;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Access, the whole management model as one matrix.
 *
 * <p>Derived, never stored: one row per clearance-gated device, one column per person, and each
 * cell is a single comparison between the person's clearance and the device's level. The owner
 * column always passes and is always key-filled. A denied cell renders as a hatch.
 *
 * <p>Columns stay proportional: the name column is fixed, the cells share what is left. A roster
 * too wide to fit says so in words instead of drawing cells too narrow to read.
 */
@OnlyIn(Dist.CLIENT)
public final class AccessView extends SecurityView {

    /**
     * Width of the device-name column. Cells start right after it, and drawRow places the row's
     * level pip inside it at NAME_W minus 18 and cuts the name at NAME_W minus 24.
     */
    private static final float NAME_W = 132.0F;
    private static final float CELL_H = 18.0F;
    /**
     * Vertical step between rows, 21, which leaves a 3-unit gap under each 18-unit cell. The
     * scrollable content height is the row count times this value.
     */
    private static final float PITCH = CELL_H + 3.0F;
    /**
     * Height of the header band that holds names or avatars and level pips. The scrolling viewport
     * begins below it.
     */
    private static final float HEAD_H = 30.0F;

    /** Narrowest cell the grid will draw before it gives up and explains instead. */
    private static final float MIN_CELL_W = 14.0F;

    /**
     * Kept across frames so the scroll offset survives redraws. draw resets its metrics every
     * frame from the current row count.
     */
    private final Scroll scroll = new Scroll();

    public AccessView(final SecurityContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "access";
    }

    @Override
    public String label() {
        return "Access";
    }

    @Override
    public String group() {
        return "policy";
    }

    @Override
    public void drawIcon(final PanelSurface s, final float cx, final float cy, final int size) {
        SecurityIcons.grid(s, cx, cy, size);
    }

    @Override
    public void draw(final PanelSurface s, final float mx, final float my) {
        final List<SecuritySyncPacket.Row> rows = gated();
        // Devices the matrix leaves out. For example, 10 devices of which 7 are gated gives 3, and
        // the header then reads "3 UNGATED DEVICES ARE NOT LISTED".
        final int ungated = ctx.devices().size() - rows.size();
        final List<SecuritySyncPacket.Person> people = ctx.people();

        final float h1 = Text.lineHeight(1.5F);
        s.text("Access", area.x, area.y, -15787500, 1.5F);
        s.textRight(Text.track(ungated == 0
                        ? "DERIVED, NOT STORED . A CELL PASSES WHEN CLEARANCE MEETS THE LEVEL"
                        : "DERIVED, NOT STORED . "
                        + ungated + " UNGATED " + (ungated == 1 ? "DEVICE IS" : "DEVICES ARE")
                        + " NOT LISTED"),
                area.right(), area.y + 4.0F, -9996691, 0.6666667F);

        // The grid starts below the 1.5-scale title line plus an 8-unit gap and fills the rest of
        // the area.
        final float top = area.y + h1 + 8.0F;
        final Rect grid = new Rect(area.x, top, area.w, area.bottom() - top);
        s.card(grid, 8.0F, -1, -1905947);
        // Three messages are possible: no gated rows while some ungated devices exist, no devices
        // at all, or rows with an empty roster. Returning here skips setMetrics, so the Scroll
        // keeps whatever metrics it had last.
        if (rows.isEmpty() || people.isEmpty()) {
            // An empty matrix has no axes, so name what is missing instead.
            s.textCenterV(rows.isEmpty()
                            ? (ungated > 0 ? "Only hazard sensors here, and nothing grants access to one"
                            : "No devices to grant access to")
                            : "Nobody on the roster yet",
                    grid.centerX(), grid.centerY(), -9996691, 1.0F);
            return;
        }
        final Rect body = grid.inset(12.0F);

        // Cells share whatever width the name column leaves.
        final float cellW = (body.w - NAME_W) / people.size();
        // With the same 268 units, 20 people give 13.4, which is below 14, so the explanation
        // replaces the grid.
        if (cellW < MIN_CELL_W) {
            drawTooNarrow(s, body, people.size());
            return;
        }

        s.textV(Text.track("DEVICE"), body.x, body.y + HEAD_H / 2.0F,
                -9996691, 0.6666667F);

        // A short roster has room for a full name; a wide one gets the portrait alone.
        for (int i = 0; i < people.size(); i++) {
            final SecuritySyncPacket.Person p = people.get(i);
            final float ccx = body.x + NAME_W + i * cellW + cellW * 0.5F;
            // With 268 units to share, 6 people get 44.7 and still show names, while 7 get 38.3
            // and fall back to avatars.
            if (cellW > 44.0F) {
                s.textCenterV(Text.truncate(s, p.name(), cellW - 2.0F, 0.6666667F),
                        ccx, body.y + 6.0F, -10785950, 0.6666667F);
            } else {
                SecurityTheme.avatar(s, new Rect(ccx - 6.0F, body.y + 1.0F, 12.0F, 12.0F),
                        p.name(), p.isOwner());
            }
            // A tiny ladder pip, so the reader can cross-reference a pass/fail pattern to the
            // level that drives it at a glance.
            final String lvl = p.isOwner() ? "K" : String.valueOf(p.level());
            final Rect pip = new Rect(ccx - 7.0F, body.y + 16.0F, 14.0F, 11.0F);
            s.roundedRect(pip, 4.0F, p.isOwner() ? -12947808 : SecurityTheme.ladderBg(p.level()));
            s.textCenterV(lvl, pip.centerX(), pip.centerY(),
                    p.isOwner() ? -1
                            : SecurityTheme.ladderInk(p.level()), 0.6666667F);
        }
        s.hairlineH(body.x, body.y + HEAD_H - 2.0F, body.w, -1905947);

        // Only the rows scroll; the column heads stay put above them.
        final Rect vp = new Rect(body.x, body.y + HEAD_H, body.w, body.h - HEAD_H);
        // Content height against viewport height. For example, 12 rows give 252.
        scroll.setMetrics(rows.size() * PITCH, vp.h);
        // Clipping cuts partly visible rows at the viewport edges. The unclip after the loop must
        // pair with this call.
        s.clip(vp);

        // The scroll value shifts every row up by the same amount.
        final float startY = vp.y - scroll.value();
        for (int i = 0; i < rows.size(); i++) {
            final float y = startY + i * PITCH;
            // Rows fully outside the viewport are skipped, and a partly visible row is still
            // drawn. Skipped rows also register no hit areas, so they cannot be clicked.
            if (y + CELL_H < vp.y || y > vp.bottom()) continue;
            drawRow(s, body.x, y, rows.get(i), people, cellW, mx, my);
        }
        s.unclip();
    }

    private void drawRow(final PanelSurface s, final float x, final float y,
                         final SecuritySyncPacket.Row row,
                         final List<SecuritySyncPacket.Person> people,
                         final float cellW, final float mx, final float my) {
        final float cy = y + CELL_H / 2.0F;
        // The required-level pip sits at the right of the name column, 4 units before the first
        // cell.
        final Rect pip = new Rect(x + NAME_W - 18.0F, cy - 5.5F, 14.0F, 11.0F);
        s.roundedRect(pip, 4.0F, SecurityTheme.ladderBg(row.required()));
        s.textCenterV(String.valueOf(row.required()), pip.centerX(), pip.centerY(),
                SecurityTheme.ladderInk(row.required()), 0.6666667F);
        // Truncate against the pip, so a long name cannot slide under the level chip.
        s.textV(Text.truncate(s, row.name(), NAME_W - 24.0F, 0.6666667F),
                x, cy, -15787500, 0.6666667F);

        for (int i = 0; i < people.size(); i++) {
            final SecuritySyncPacket.Person p = people.get(i);
            // Each cell is inset 1 unit on both sides, which leaves a 2-unit gap between
            // neighbours.
            final Rect cell = new Rect(x + NAME_W + i * cellW + 1.0F, y, cellW - 2.0F, CELL_H);
            // Both the device and the person must match, so selecting a person does not highlight
            // that person's cells in other rows.
            final boolean selected = row.pos().equals(ctx.cellDevice)
                    && p.id().equals(ctx.cellPerson);

            // The owner is tested before ctx.passes, so the owner's cell is key-filled whatever
            // the levels are.
            if (p.isOwner()) {
                s.roundedRect(cell, 4.0F, -12947808);
                SecurityIcons.key(s, cell.centerX() - 1.0F, cell.centerY(),
                        -1);
            } else if (ctx.passes(p, row)) {
                s.card(cell, 4.0F, -1511434, -5651494);
            } else {
                SecurityTheme.hatch(s, cell, -267546, 1087395135);
            }
            // A selected cell's thicker outline takes priority over the hover outline.
            if (selected) {
                s.roundedRectOutline(cell, 4.0F, 1.4F, -13871744);
            } else if (hot(cell, mx, my)) {
                s.roundedRectOutline(cell, 4.0F, 1.0F, -5651494);
            }

            // Clicking a cell selects it, along with its device and person.
            final SecuritySyncPacket.Person fp = p;
            // Setting the general selection as well makes it follow the chosen cell's device and
            // person.
            hit(cell, () -> {
                ctx.cellDevice = row.pos();
                ctx.cellPerson = fp.id();
                ctx.selectedDevice = row.pos();
                ctx.selectedPerson = fp.id();
            });
        }
    }

    /** Clearance-gated devices only; ungated ones are counted in the header, not drawn. */
    private List<SecuritySyncPacket.Row> gated() {
        final List<SecuritySyncPacket.Row> out = new ArrayList<>();
        // Keeps the order of ctx.devices(), so rows appear in the order the context lists them.
        for (final SecuritySyncPacket.Row r : ctx.devices()) if (r.clearanceGated()) out.add(r);
        return out;
    }

    private void drawTooNarrow(final PanelSurface s, final Rect body, final int people) {
        // No cell fits, so state that by itself and say what still shows the answer.
        final float ty = body.centerY() - 18.0F;
        s.textCenterV("Too many people for a grid this wide",
                body.centerX(), ty, -10785950, 1.0F);
        float y = ty + 16.0F;
        // Wrap width is the smaller of 360 and the body width minus 16, so the text stays short on
        // wide windows.
        for (final String line : Text.wrap(s, people + " on the roster. Widen the window,"
                + " or use the People view, where each person's own row carries the same answer"
                + " one slice at a time.",
                Math.min(360.0F, body.w - 16.0F), 0.6666667F)) {
            s.textCenterV(line, body.centerX(), y, -9996691, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 2.0F;
        }
    }

    @Override
    public void update(final float dt) {
        scroll.update(dt);
    }

    @Override
    public boolean scroll(final double mx, final double my, final double amt) {
        return scroll.wheel(amt);
    }

    @Override
    public void drawDock(final PanelSurface s, final Rect dock,
                         final float mx, final float my) {
        float y = dock.y;
        SecurityTheme.head(s, dock.x, y, "SELECTED CELL");
        y += Text.lineHeight(0.6666667F) + 4.0F;

        // A null from either lookup is handled the same as having no cell selected.
        final SecuritySyncPacket.Row row = ctx.cellDevice == null ? null : ctx.device(ctx.cellDevice);
        final SecuritySyncPacket.Person p = ctx.cellPerson == null ? null : ctx.person(ctx.cellPerson);
        if (row == null || p == null) {
            final Rect hint = new Rect(dock.x, y, dock.w, 46.0F);
            s.card(hint, 4.0F, -591113, -1905947);
            float hy = hint.y + 6.0F;
            for (final String line : Text.wrap(s,
                    "Click a cell. Every one is a single comparison, so the panel can always say"
                            + " why it reads the way it does.",
                    hint.w - 16.0F, 0.6666667F)) {
                s.text(line, hint.x + 8.0F, hy, -9996691, 0.6666667F);
                hy += Text.lineHeight(0.6666667F) + 1.0F;
            }
            return;
        }

        // Say WHY, not just the colour.
        final boolean owner = p.isOwner();
        final boolean pass = ctx.passes(p, row);
        final int fill = owner ? -1511434
                : pass ? -1575188 : -267546;
        final int edge = owner ? -5651494
                : pass ? -4201267 : -997700;
        final int ink = owner ? -13871744
                : pass ? -15828418 : -3123905;
        final boolean sensor = row.isSensor();
        // Sensor devices get their own pass and fail wording, while every other device reads
        // Passes or Denied.
        final String flag = owner ? "Owner bypass"
                : sensor ? (pass ? "Walks past unseen" : "Trips it")
                : (pass ? "Passes" : "Denied");
        // For a non-owner this states both numbers. For example, a person at 2 and a device
        // requiring 3 gives "... holds 2 ... and ... requires 3 ...".
        final String why = owner
                ? (p.name() + " passes " + row.name()
                        + " because the owner passes every device. That check runs before the"
                        + " ladder, so lowering levels never changes it.")
                : (p.name() + " holds " + p.level() + " " + Clearance.plain(p.level())
                        + " and " + row.name() + " requires " + row.required()
                        + " " + Clearance.plain(row.required()) + ".");

        final List<String> lines = Text.wrap(s, why, dock.w - 16.0F, 0.6666667F);
        // The card is 18 units tall for the flag plus one line step per wrapped line, so three
        // lines add three times the line height plus 3.
        final float bh = 18.0F + lines.size() * (Text.lineHeight(0.6666667F) + 1.0F);
        final Rect verdict = new Rect(dock.x, y, dock.w, bh);
        s.card(verdict, 4.0F, fill, edge);
        s.text(flag, verdict.x + 8.0F, verdict.y + 5.0F, ink, 1.0F);
        float vy = verdict.y + 17.0F;
        for (final String line : lines) {
            s.text(line, verdict.x + 8.0F, vy, ink, 0.6666667F);
            vy += Text.lineHeight(0.6666667F) + 1.0F;
        }

        y += bh + 12.0F;
        // Fixes are offered only for a denied non-owner cell, and only when the roster may be
        // edited.
        if (owner || pass || !ctx.mayEditRoster()) return;

        SecurityTheme.head(s, dock.x, y, "TWO WAYS TO FIX IT");
        y += Text.lineHeight(0.6666667F) + 4.0F;

        // Two separate fixes: raise the person, or lower the device. Lowering also needs
        // device-editing rights.
        final Rect raise = new Rect(dock.x, y, dock.w, 24.0F);
        s.card(raise, 4.0F, hot(raise, mx, my) ? -985358 : -591113,
                -5651494);
        s.textV(Text.truncate(s, "Raise " + p.name() + " to " + row.required() + " "
                        + Clearance.plain(row.required()), raise.w - 16.0F, 0.6666667F),
                raise.x + 8.0F, raise.centerY(), -13871744, 0.6666667F);
        // Raises the person to exactly the device's required level, the smallest change that meets
        // it.
        hit(raise, () -> ctx.setPersonLevel(p.id(), row.required()));
        y += 26.0F;

        final Rect lower = new Rect(dock.x, y, dock.w, 24.0F);
        // Without device-editing rights, the lower option is still drawn but greyed, gets no hover
        // fill and registers no hit.
        final boolean canLower = ctx.mayEditDevices();
        final int lowerEdge = canLower ? -5651494 : -1905947;
        s.card(lower, 4.0F,
                canLower && hot(lower, mx, my) ? -985358 : -591113, lowerEdge);
        s.textV(Text.truncate(s, "Lower " + row.name() + " to " + p.level()
                        + " " + Clearance.plain(p.level()), lower.w - 16.0F, 0.6666667F),
                lower.x + 8.0F, lower.centerY(),
                canLower ? -13871744 : -9996691, 0.6666667F);
        // Lowers the device to the person's current level, the highest level at which this person
        // still meets it.
        if (canLower) hit(lower, () -> ctx.setLevel(row.pos(), p.level()));
        // This gap is larger than the 26 between the two buttons, which sets the closing note
        // apart from them.
        y += 34.0F;

        // What each fix opens beyond this one cell.
        for (final String line : Text.wrap(s, "Raising the person opens every device at that"
                        + " level. Lowering the device opens it to everyone at or above the new"
                        + " one.", dock.w,
                0.6666667F)) {
            s.text(line, dock.x, y, -9996691, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 1.0F;
        }
    }
}
