/*
 * Static drawing helpers that SetupView calls for each settings card, stacked vertically: every
 * card method takes its starting y and returns the card's bottom plus 8. Each card draws a framed
 * box, a title with wrapped body text, and one or more controls. Clicks are registered through
 * view.hit and either call SetupView methods that start editing or send SecurityActionPacket
 * messages through view.ctx. Shown values come from the SecuritySyncPacket returned by
 * view.ctx.view().
 */
package com.alsator.gui.security;

import com.alsator.network.SecurityActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;

import java.util.List;
import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Cards drawn for {@link SetupView}: the house name, the password, when the
 * password is asked, and the household with its join offers.
 */
@OnlyIn(Dist.CLIENT)
final class SecurityCards {
    /**
     * Height of a card with one row of controls; household adds 24 per join offer.
     */
    static final float CARD_H = 52;

    /**
     * Fraction of the card width the body may wrap to. 0.62 leaves the right side free for a
     * control, while 0.92 is for cards whose controls sit below the text.
     */
    private static final float BODY_BESIDE_CONTROL = 0.62f;
    private static final float BODY_FULL_WIDTH = 0.92f;

    private SecurityCards() {
    }

    /**
     * Builds a text field with the panel's palette at text scale 1, calling onEnter as the field
     * decides.
     */
    static TextField field(Consumer<String> onEnter, String placeholder) {
        return new TextField(onEnter)
                .palette(-591113, -15787500,
                        -9996691, -1905947,
                        -12947808)
                .textScale(1.0F).placeholder(placeholder);
    }

    static void text(PanelSurface p, Rect r, String title, String body) {
        text(p, r, title, body, BODY_BESIDE_CONTROL);
    }

    /**
     * The title sits 12 in and 8 down, and the body starts 12 points below it, wrapped to bodyW of
     * the card width. The number of body lines is not limited here, so the text has to be short
     * enough to fit the card height.
     */
    static void text(PanelSurface p, Rect r, String title, String body, float bodyW) {
        p.text(title, r.x + 12, r.y + 8, -15787500, 1.0F);
        float by = r.y + 8 + 12;
        for (String line : Text.wrap(p, body, r.w * bodyW, 0.6666667F)) {
            p.text(line, r.x + 12, by, -9996691, 0.6666667F);
            by += Text.lineHeight(0.6666667F) + 1;
        }
    }

    /** House name: the line card with the field nested beside it. */
    static float houseName(SetupView view, PanelSurface p, TextField field,
                                   Rect row, float y, boolean canEdit, float mx, float my) {
        Rect card = new Rect(row.x, y, row.w, CARD_H);
        p.card(card, 8, -1, -1905947);
        text(p, card, "House name",
                "Shown on this panel, on every keypad in the house, and on the row a second panel sees when it offers to join.");

        // 150 wide, 12 points from the card's right edge, and vertically centred (18 tall, hence
        // centerY minus 9).
        Rect ctrl = new Rect(card.right() - 150 - 12, card.centerY() - 9, 150, 18);
        // While the field is visible it takes the button's place and is repositioned every frame.
        // Otherwise the button shows the stored name, or "Set a name" when it is empty, and a
        // click begins editing from that name.
        if (field.visible()) {
            field.setBounds(ctrl);
            field.draw(p);
        } else {
            String house = view.ctx.view().houseRaw();
            SecurityTheme.button(p, ctrl, house.isEmpty() ? "Set a name" : house,
                    false, canEdit && view.hot(ctrl, mx, my), canEdit);
            if (canEdit) view.hit(ctrl, () -> view.beginHouseName(house));
        }
        return card.bottom() + 8;
    }

    /** The keypad password: set, change or clear. */
    static float password(SetupView view, PanelSurface p, TextField field,
                                  Rect row, float y, boolean canEdit, boolean editing, float mx, float my) {
        SecuritySyncPacket v = view.ctx.view();
        Rect card = new Rect(row.x, y, row.w, CARD_H);
        p.card(card, 8, -1, -1905947);
        // Three body texts: the input rule while editing, otherwise one for a set password and one
        // for none.
        text(p, card, v.hasPassword() ? "Password, set" : "Password, none",
                editing ? "Four digits, nothing else. Leave it empty to remove the password."
                        : v.hasPassword()
                        ? "Asked of anybody below keyholder. Nothing here can read it back, only replace it."
                        : "This panel opens for anyone who can reach it. Set four digits to ask everybody below keyholder.");

        Rect ctrl = new Rect(card.right() - 96 - 12, card.centerY() - 9, 96, 18);
        if (field.visible()) {
            field.setBounds(ctrl);
            field.draw(p);
        } else {
            SecurityTheme.button(p, ctrl, v.hasPassword() ? "Change" : "Set", false,
                    canEdit && view.hot(ctrl, mx, my), canEdit);
            if (canEdit) view.hit(ctrl, view::beginPassword);
        }
        // The reminder follows the editing flag passed in, not field.visible().
        if (editing) {
            p.textRight("four digits", card.right() - 12, card.bottom() - 10,
                    -3123905, 0.6666667F);
        }
        return card.bottom() + 8;
    }

    /** Whether the password is asked of everybody or by clearance level. */
    static float alwaysAsk(SetupView view, PanelSurface p, Rect row, float y,
                                   boolean canEdit, float mx, float my) {
        SecuritySyncPacket v = view.ctx.view();
        Rect card = new Rect(row.x, y, row.w, CARD_H);
        p.card(card, 8, -1, -1905947);
        text(p, card, "Always ask for the password",
                v.hasPassword()
                        ? "Includes you. With this off, you and anyone at keyholder walk straight in."
                        : "Worth nothing until a password is set.");
        // Two 60-wide buttons with a 4-point gap, 124 in all, ending 12 points from the right
        // edge. Which one is selected follows v.alwaysAsk().
        Rect always = new Rect(card.right() - 120 - 4 - 12, card.centerY() - 9, 60, 18);
        Rect level = new Rect(always.right() + 4, always.y, 60, 18);
        SecurityTheme.button(p, always, "Always", v.alwaysAsk(), canEdit && view.hot(always, mx, my), canEdit);
        SecurityTheme.button(p, level, "By level", !v.alwaysAsk(), canEdit && view.hot(level, mx, my), canEdit);
        // Both buttons send panel action 23 for this panel's position, with 1 for Always and 0 for
        // By level. Nothing is registered when editing is not allowed.
        if (canEdit) {
            view.hit(always, () -> view.ctx.send(SecurityActionPacket.panel(view.ctx.panel.getBlockPos(),
                    SecurityActionPacket.SET_ALWAYS_ASK, 1, "")));
            view.hit(level, () -> view.ctx.send(SecurityActionPacket.panel(view.ctx.panel.getBlockPos(),
                    SecurityActionPacket.SET_ALWAYS_ASK, 0, "")));
        }
        return card.bottom() + 8;
    }

    /**
     * The household panels on this circuit plus the households offering to
     * join, and the action that adopts or severs them.
     */
    static float household(SetupView view, PanelSurface p, Rect row, float y, float mx, float my) {
        SecuritySyncPacket v = view.ctx.view();
        List<SecuritySyncPacket.Candidate> offers = v.joinable();
        // The card grows by 24 per offer, and rows start 8 points above the base card height. With
        // two offers the card is 100 tall and the rows sit at y+44 and y+68.
        Rect card = new Rect(row.x, y, row.w, CARD_H + offers.size() * 24);
        p.card(card, 8, -1, -1905947);
        // Singular only for exactly one panel, and the asleep part only when non-zero. For
        // example, 3 panels with 1 asleep reads "This household, 3 panels, 1 asleep".
        String count = "This household, " + (v.panels() == 1 ? "1 panel" : v.panels() + " panels")
                + (v.sleeping() == 0 ? "" : ", " + v.sleeping() + " asleep");
        String body = v.sleeping() > 0
                ? "A sleeping panel's wing is not on the device list until its chunk loads."
                : "Every panel here shares one roster, one log and one lockdown.";
        text(p, card, count, body, BODY_FULL_WIDTH);

        float rowY = card.y + CARD_H - 8;
        for (SecuritySyncPacket.Candidate c : offers) {
            if (rowY + 20 > card.bottom()) break;
            Rect join = new Rect(card.x + 12, rowY, card.w - 24, 20);
            // A removable offer gives up 46 points plus a 4-point gap on its right to the Remove
            // button.
            float remove = c.removable() ? 46 : 0;
            Rect offer = new Rect(join.x, join.y, join.w - (c.removable() ? remove + 4 : 0), join.h);
            // Only joinable offers highlight on hover and take a click, which sends person action
            // 24 with the candidate's id.
            boolean over = c.joinable() && view.hot(offer, mx, my);
            p.card(offer, 4, -591113,
                    over ? -12947808 : -1905947);
            String name = c.house().isEmpty() ? "an unnamed house" : c.house();
            p.textV((c.joinable() ? "Join " : "Saved ") + name, offer.x + 8, offer.centerY(),
                    over ? -15787500 : -10785950, 0.6666667F);
            String seen = c.noPanels() ? "saved, no panel" : "on this circuit";
            // The code suffix appears only for offers that are both locked and joinable.
            String cued = c.locked() && c.joinable() ? seen + ", code" : seen;
            if (!cued.isEmpty()) {
                p.textRightV(cued, offer.right() - 8, offer.centerY(),
                        -9996691, 0.6666667F);
            }
            if (c.joinable()) {
                view.hit(offer, () -> view.ctx.send(SecurityActionPacket.person(view.ctx.panel.getBlockPos(),
                        SecurityActionPacket.JOIN_HOUSEHOLD, c.id(), 0)));
            }
            if (c.removable()) {
                Rect drop = new Rect(offer.right() + 4, rowY, remove, 20);
                // The view tracks which id is armed; the button then reads "Sure?", and every
                // click is handed to requestHouseholdRemoval.
                boolean armed = view.removalArmed(c.id());
                boolean hot = view.hot(drop, mx, my);
                p.card(drop, 4,
                        armed ? -267546 : (hot ? -267546 : -1),
                        -997700);
                p.textCenterV(armed ? "Sure?" : "Remove", drop.centerX(), drop.centerY(),
                        -3123905, 0.6666667F);
                view.hit(drop, () -> view.requestHouseholdRemoval(c.id()));
            }
            rowY += 24;
        }
        return card.bottom() + 8;
    }
}
