/*
 * Draws the first-run page: an intro, then SetupView's household, house name, password and
 * always-ask cards in a scrolled, clipped pane, and for the owner a Done button pinned below it.
 * It inherits SetupView's fields, commit handlers and input routing and shares its Scroll through
 * paneScroll, but measures its own content height. Pressing Done only sends one panel action.
 */
package com.alsator.gui.security;

import com.alsator.network.SecurityActionPacket;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Text;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The first-run page of a panel that has not been set up. It reuses the Setup cards for the
 * household, house name, password and always-ask questions, and gives the owner a Done button.
 */
@OnlyIn(Dist.CLIENT)
public final class WizardView extends SetupView {

    /**
     * Kept apart from SetupView's private height; measured at the end of each draw and used by the
     * next, zero before the first.
     */
    private float contentHeight;

    public WizardView(SecurityContext ctx) {
        super(ctx);
    }

    @Override public String id() { return "wizard"; }
    @Override public String label() { return "Set up"; }
    /**
     * The first-run page has no dock.
     */
    @Override public boolean usesDock() { return false; }

    @Override
    public void draw(PanelSurface s, float mouseX, float mouseY) {
        boolean owner = ctx.mayEditPanel();
        float y = area.y;
        s.text("Set up this panel", area.x, y, -15787500, 1.5f);
        y += Text.lineHeight(1.5f) + 2f;
        String intro = owner
            ? "Four questions, and every one of them can be changed later on the Setup tab."
            : "This panel has not been set up, and its owner is the one who does it.";
        for (String line : Text.wrap(s, intro, area.w, 0.6666667f)) {
            s.text(line, area.x, y, -9996691, 0.6666667f);
            y += Text.lineHeight(0.6666667f) + 1f;
        }
        y += 8f;

        // The Done button is pinned below the scrolled cards rather than scrolling with them.
        Rect done = owner ? SecurityLayout.wizardDone(area) : Rect.EMPTY;
        // For the owner the pane stops 8 above Done; for anyone else done is Rect.EMPTY, is never
        // drawn, and the pane runs to the bottom of the area.
        float doneTop = owner ? done.y - 8f : area.bottom();
        // Clamped at zero so a short area gives an empty pane instead of a negative height.
        Rect card = new Rect(area.x, y, area.w, Math.max(0f, doneTop - y));
        Scroll scroll = paneScroll();

        scroll.setMetrics(contentHeight, card.h);
        boolean scrolls = scroll.scrollable();
        float w = area.w - (scrolls ? 8f : 0f);
        float top = y;
        s.clip(card);
        pushHitClip(card);
        // cy is the scrolled start of the cards, while top keeps the unscrolled one.
        float cy = y - scroll.value();
        Rect full = new Rect(area.x, area.y, w, area.h);

        // Household first, then the house name, password and always-ask cards.
        y = SecurityCards.household(this, s, full, cy, mouseX, mouseY);
        y = SecurityCards.houseName(this, s, houseNameField(), full, y, owner, mouseX, mouseY);
        y = SecurityCards.password(this, s, passwordField(), full, y, owner, malformed(), mouseX, mouseY);
        y = SecurityCards.alwaysAsk(this, s, full, y, owner, mouseX, mouseY);
        // Drops the 8 gap the last card leaves below itself and adds the offset back: cards from
        // 100 reaching a scrolled 408 at offset 20 measure 320.
        contentHeight = y - 8f - top + scroll.value();

        popHitClip();
        s.unclip();
        if (scrolls) {
            scroll.drawBar(s, new Rect(card.right() - 3f, card.y, 3f, card.h));
        }

        // A non-owner gets the cards but no Done button and no hit area for it.
        if (!owner) return;

        SecurityTheme.button(s, done, "Done", true, hot(done, mouseX, mouseY), true);
        hit(done, this::finish);
    }

    private void finish() {
        ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.FINISH_SETUP, 0, ""));
    }
}
