/*
 * Draws the roster of a security panel as scrollable rows, plus a drawer that edits the selected
 * person's role and clearance level. Click areas are registered with hit while drawing, so they
 * match whatever was last drawn. draw builds a header, then an add strip when the context allows
 * roster edits, then the clipped rows. Clicking a row stores its id in ctx.selectedPerson, which
 * the drawer reads back. The add field is shared state: while it is editing it gets keys and
 * characters first, and a click that misses it commits it.
 */
package com.alsator.gui.security;

import com.alsator.network.SecurityActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.security.Clearance;
import com.alsator.security.SecurityRole;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The people on the roster, their role, and their clearance. On a wide enough row a bar shows
 * how much of the gated devices the person opens.
 */
@OnlyIn(Dist.CLIENT)
public final class PeopleView extends SecurityView {

    /** Height of one roster row including its gap. */
    private static final float ROW = 30f;

    /**
     * Scrolls the list; its content height is the number of people times ROW, set on every draw.
     */
    private final Scroll scroll = new Scroll();
    /**
     * Hidden at first; on commit it calls commitAdd, which adds a non-empty name and hides the
     * field again.
     */
    private final TextField addField = SecurityCards.field(this::commitAdd, "Player name");

    public PeopleView(SecurityContext ctx) {
        super(ctx);
        addField.setVisible(false);
    }

    @Override
    public String id() {
        return "people";
    }

    @Override
    public String label() {
        return "People";
    }

    @Override
    public int badge() {
        return ctx.people().size();
    }

    @Override
    public void drawIcon(PanelSurface s, float x, float y, int box) {
        SecurityIcons.people(s, x, y, box);
    }

    @Override
    public void draw(PanelSurface s, float mx, float my) {
        List<SecuritySyncPacket.Person> people = ctx.people();
        // Each row shows its open count against this total, and its bar uses the same total for
        // the fraction.
        int gated = ctx.gatedDeviceCount();

        float y = area.y;
        s.text("People", area.x, y, 0xFF0F1A14, 1.5f);
        s.textRight(Text.track("ROLE IS WHAT YOU CHANGE . CLEARANCE IS WHAT YOU OPEN"),
                area.right(), y + 4, 0xFF67766D, 0.6666667f);
        float top = y + (Text.lineHeight(1.5f) + 8);

        // The add strip sits above the list's clip area, so it never scrolls, and it pushes the
        // list down by the height it returns.
        if (ctx.mayEditRoster()) {
            top = drawAdd(s, top, mx, my);
        }

        Rect list = new Rect(area.x, top, area.w, area.bottom() - top);
        // With ten people the content is 300 high; the list only scrolls when that is taller than
        // list.h.
        scroll.setMetrics(people.size() * ROW, list.h);
        s.clip(list);
        float ry = list.y - scroll.value();
        for (int i = 0; i < people.size(); i++) {
            Rect row = new Rect(list.x, ry + i * ROW, list.w, ROW - 4);
            // Only rows wholly outside the list are skipped; a part-visible row is drawn and cut
            // by the clip. With list.y at 100 and a scroll of 45, row 0 spans 55 to 81 and is
            // skipped, while row 1 spans 85 to 111 and is drawn.
            if (row.bottom() < list.y || row.y > list.bottom()) continue;
            drawRow(s, row, people.get(i), gated, mx, my);
        }
        s.unclip();
    }

    /** Two ways to grant access, both pinned above whatever is scrolling below. */
    private float drawAdd(PanelSurface s, float top, float mx, float my) {
        Rect bar = new Rect(area.x, top, area.w, 30);
        s.card(bar, 8, 0xFFFFFFFF, 0xFFE2EAE5);
        s.textV("Add player", bar.x + 12, bar.centerY(), 0xFF5B6B62, 1f);

        // The field and the button share this rect, 130 wide and 12 in from the card's right edge,
        // so the field replaces the button exactly.
        Rect field = new Rect(bar.right() - 130 - 12, bar.centerY() - 9, 130, 18);
        if (addField.visible()) {
            addField.setBounds(field);
            addField.draw(s);
        } else {
            SecurityTheme.button(s, field, "+ Add by name", false, hot(field, mx, my), true);
            hit(field, this::beginAdd);
        }
        top = bar.bottom() + 4;

        List<SecuritySyncPacket.Online> online = ctx.online();
        // The online chips are hidden while a name is being typed, and the list moves up by their
        // height.
        if (!online.isEmpty() && !addField.editing()) {
            // Room for two chip rows of 15 with a gap of 3.
            Rect chips = new Rect(area.x, top, area.w, 18 * 2 - 3);
            top = drawOnlineRow(s, chips, online, mx, my) + 8;
        } else {
            top += 4;
        }
        return top;
    }

    private void beginAdd() {
        addField.begin("");
        addField.setVisible(true);
    }

    private void commitAdd(String value) {
        // The permission is checked again at commit, not only when the strip was drawn; an empty
        // value just closes the field.
        if (ctx.mayEditRoster() && !value.isEmpty()) {
            ctx.addPlayer(value);
        }
        addField.setVisible(false);
    }

    private float drawOnlineRow(PanelSurface s, Rect bounds, List<SecuritySyncPacket.Online> online, float mx, float my) {
        float x = bounds.x;
        float y = bounds.y;
        for (SecuritySyncPacket.Online o : online) {
            String label = "+ " + o.name();
            float chip = s.textWidth(label, 0.6666667f) + 12;
            // A chip wraps only if it is not already first on its line, so a chip wider than the
            // bounds still gets a line of its own instead of wrapping forever.
            if (x + chip > bounds.right() && x > bounds.x) { x = bounds.x; y += 18; }
            // In the 33-high area, rows at y and y+18 fit, and a third row would end at y+51, so
            // the loop stops and the remaining names are not shown.
            if (y + 15 > bounds.bottom()) { y -= 18; break; }
            Rect c = new Rect(x, y, chip, 15);
            boolean h = hot(c, mx, my);
            s.card(c, 4, h ? 0xFFF0F6F2 : 0xFFF6FAF7,
                    h ? 0xFFA9C3DA : 0xFFE2EAE5);
            s.textCenterV(label, c.centerX(), c.centerY(),
                    h ? 0xFF2C5580 : 0xFF5B6B62, 0.6666667f);
            hit(c, () -> ctx.addPlayer(o.name()));
            x += chip + 4;
        }
        // Returns the bottom of the last row reached, which the caller uses as the next top.
        return y + 15;
    }

    private void drawRow(PanelSurface s, Rect row, SecuritySyncPacket.Person person, int gated, float mx, float my) {
        boolean picked = person.id().equals(ctx.selectedPerson);
        SecurityTheme.card(s, row, hot(row, mx, my), picked);
        // Selecting only sets the id; the drawer picks it up on its next draw.
        hit(row, () -> ctx.selectedPerson = person.id());

        Rect inner = row.inset(8, 0, 8, 0);
        float x = inner.x;
        SecurityTheme.avatar(s, new Rect(x, row.centerY() - 8, 16, 16),
                person.name(), person.isOwner());
        float textX = x + 24;

        // Right side is built right-to-left from the edge.
        float right = inner.right();
        String opens = person.opens() + " of " + gated;
        float w = s.textWidth(opens, 0.6666667f);
        s.textRightV(opens, right, row.centerY(), 0xFF5B6B62, 0.6666667f);
        // Every element on the right moves this edge left by its width plus 8, so later elements
        // land beside earlier ones.
        right = right - w - 8;

        // The bar shows the share of gated devices this person can open.
        if (inner.w > 260) {
            // A roster with no gated devices gives a fraction of 0 instead of dividing by zero; 3
            // opens out of 4 gated gives 0.75.
            float frac = gated == 0 ? 0 : (float) person.opens() / gated;
            SecurityTheme.bar(s, new Rect(right - 48, row.centerY() - 2, 48, 4), frac,
                    person.isOwner() ? 0xFF3A6EA0 : 0xFFA9C3DA);
            // The 48-wide bar takes 60 in all, which leaves a gap of 12.
            right -= 60;
        }

        // An owner gets a BYPASS chip in place of the level chip.
        if (person.isOwner()) {
            float chipW = s.textWidth("BYPASS", 0.6666667f) + 16;
            Rect chip = new Rect(right - chipW, row.centerY() - 7.5f, chipW, 15);
            s.card(chip, 4, 0xFF3A6EA0, 0xFF2C5580);
            SecurityIcons.key(s, chip.x + 7, chip.centerY(), 0xFFFFFFFF);
            s.textV("BYPASS", chip.x + 13, chip.centerY(), 0xFFFFFFFF, 0.6666667f);
            right = chip.x - 8;
        } else {
            float cw = s.textWidth(person.level() + " " + Clearance.plain(person.level()), 0.6666667f) + 12;
            SecurityTheme.levelChip(s, right - cw, row.centerY(), person.level(), Clearance.plain(person.level()));
            right -= cw + 8;
        }

        // The role chip is only drawn when there is room left beside the name.
        SecurityRole role = person.roleOf();
        String rl = role.name();
        float rw = s.textWidth(rl, 0.6666667f) + 12;
        // The role chip is drawn only if at least 40 pixels remain for the name after it.
        if (right - rw > textX + 40) {
            SecurityTheme.chip(s, right - rw, row.centerY(), rl,
                    role == SecurityRole.MEMBER ? 0xFFF6FAF7 : 0xFFE8EFF6,
                    role == SecurityRole.MEMBER ? 0xFF67766D : 0xFF2C5580,
                    role == SecurityRole.MEMBER ? 0xFFE2EAE5 : 0xFFA9C3DA);
            right -= rw + 8;
        }

        // The name is cut to whatever width is left, but never below 20.
        s.textV(Text.truncate(s, person.name(), Math.max(20, right - textX), 1f),
                textX, row.centerY(), 0xFF0F1A14, 1f);
    }

    @Override
    public void update(float dt) {
        scroll.update(dt);
        addField.update(dt);
    }

    @Override
    public boolean scroll(double mx, double my, double amount) {
        return scroll.wheel(amount);
    }

    @Override
    public boolean click(double mx, double my) {
        // The field gets the first chance at a click while it is visible.
        if (addField.visible() && addField.mouseDown(mx, my, 0)) return true;
        if (addField.editing()) {
            addField.commit();
            return true;
        }
        return super.click(mx, my);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Keys reach the field only while it is editing; otherwise they go to the base view.
        if (addField.editing() && addField.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        if (addField.editing() && addField.charTyped(ch, mods)) return true;
        return super.charTyped(ch, mods);
    }

    // ---- Drawer ------------------------------------------------------------

    /**
     * Details for the selected person: the role options, then the clearance ladder.
     *
     * <p>The owner passes every device by a check of its own, not by level, so the drawer
     * explains that instead of showing the ladder.
     */
    @Override
    public void drawDock(PanelSurface s, Rect dock, float mx, float my) {
        SecuritySyncPacket.Person person = ctx.selectedPersonOr();
        // With no person selected, the drawer shows only a header.
        if (person == null) {
            SecurityTheme.head(s, dock.x, dock.y, "NOBODY ON THE ROSTER");
            return;
        }

        float y = dock.y;
        SecurityTheme.avatar(s, new Rect(dock.x, y, 26, 26), person.name(), person.isOwner());
        s.text(Text.truncate(s, person.name(), dock.w - 26 - 8, 1.5f),
                dock.x + 26 + 8, y + 2, 0xFF0F1A14, 1.5f);
        s.text(person.roleOf().name(), dock.x + 26 + 8, y + 14, 0xFF67766D, 0.6666667f);
        y += 42;

        // Role edits need panel rights and ladder edits need roster rights, and neither applies to
        // the owner.
        boolean canRole = ctx.mayEditPanel() && !person.isOwner();
        SecurityTheme.head(s, dock.x, y, "ROLE, WHAT THEY MAY CHANGE");
        y += Text.lineHeight(0.6666667f) + 4;
        // Two cells of equal width share the dock, 4 apart.
        float half = (dock.w - 4) * 0.5f;
        for (int i = 0; i < 2; i++) {
            SecurityRole role = i == 0 ? SecurityRole.ADMIN : SecurityRole.MEMBER;
            Rect cell = new Rect(dock.x + i * (half + 4), y, half, 20);
            boolean on = person.roleOf() == role;
            SecurityTheme.option(s, cell, role.name(), on, canRole && hot(cell, mx, my));
            // When the role can't be changed, both options are still drawn but get no click area
            // and no hover.
            if (canRole) hit(cell, () -> ctx.setPersonRole(person.id(), role));
        }
        y += 32;

        SecurityTheme.head(s, dock.x, y,
                person.isOwner() ? "CLEARANCE, NOT ON THE LADDER" : "CLEARANCE, WHAT THEY MAY OPEN");
        y += Text.lineHeight(0.6666667f) + 4;

        // This branch returns early, so an owner never gets the ladder or the remove button.
        if (person.isOwner()) {
            // The owner is not on this ladder, so the ladder is not offered.
            Rect why = new Rect(dock.x, y, dock.w, 34);
            s.card(why, 4, 0xFFE8EFF6, 0xFFA9C3DA);
            for (String line : Text.wrap(s,
                    "The owner passes every device. That is a check of its own, so it "
                            + "survives every level in the house being changed.",
                    why.w - 16, 0.6666667f)) {
                s.text(line, why.x + 8, y + 5, 0xFF2C5580, 0.6666667f);
                y += Text.lineHeight(0.6666667f) + 1;
            }
            return;
        }

        boolean canLevel = ctx.mayEditRoster();
        for (int level = 1; level <= 5; level++) {
            Rect cell = new Rect(dock.x, y, dock.w, 20);
            boolean on = person.level() == level;
            // The held level takes its ladder colours, and other cells show the hover tint only
            // when the level can be changed.
            s.card(cell, 4,
                    on ? SecurityTheme.ladderBg(level) : canLevel && hot(cell, mx, my)
                            ? 0xFFF0F6F2 : 0xFFF6FAF7,
                    on ? SecurityTheme.ladderEdge(level) : 0xFFE2EAE5);
            int ink = on ? SecurityTheme.ladderInk(level) : 0xFF5B6B62;
            s.textV(String.valueOf(level), cell.x + 8, cell.centerY(), ink, 0.6666667f);
            s.textV(Clearance.plain(level), cell.x + 8 + 10, cell.centerY(), ink, 0.6666667f);
            // The count is cumulative: devices needing 1, 3, 3 and 5 show 3 devices at level 3.
            s.textRightV(devicesAt(level) + " devices", cell.right() - 8, cell.centerY(),
                    on ? ink : 0xFF67766D, 0.6666667f);
            if (canLevel) {
                // The lambda needs a value that doesn't change, and the loop variable does.
                final int picked = level;
                hit(cell, () -> ctx.setPersonLevel(person.id(), picked));
            }
            y += 22;
        }

        if (ctx.mayEditRoster() && !person.isOwner()) {
            // Pinned to the dock bottom, apart from the ladder above it.
            Rect remove = new Rect(dock.x, dock.bottom() - 18, dock.w, 18);
            boolean h = hot(remove, mx, my);
            s.card(remove, 4, h ? 0xFFFBEAE6 : 0xFFFFFFFF, 0xFFF0C6BC);
            s.textCenterV("Remove from roster", remove.centerX(), remove.centerY(),
                    0xFFD0553F, 0.6666667f);
            // Action 5 removes the person from the roster.
            hit(remove, () -> ctx.send(SecurityActionPacket.person(
                    ctx.panel.getBlockPos(), SecurityActionPacket.REMOVE_PLAYER, person.id(), 0)));
        }
    }

    /**
     * Counts the synced devices whose required level is at or below the given level.
     */
    private int devicesAt(int level) {
        int n = 0;
        for (SecuritySyncPacket.Row v : ctx.devices()) if (v.required() <= level) n++;
        return n;
    }

}
