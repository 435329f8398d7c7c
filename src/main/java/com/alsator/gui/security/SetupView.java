/*
 * Draws the Setup page of a security panel in a scrolled, clipped viewport and turns clicks on its
 * controls into action packets sent through the shared context. draw lays out the fail-secure and
 * proximity cards itself, hands the house name, password, always-ask and household cards to
 * SecurityCards, and ends with the ownership transfer list. Every path out of draw goes through
 * finish, which records the content height that the next frame's scroll uses. Two text fields
 * commit through callbacks set in the constructor, and while one is open it takes clicks and keys
 * ahead of the view. Removing a household takes two clicks inside a timed window.
 */
package com.alsator.gui.security;

import com.alsator.network.SecurityActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.security.LockerCode;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Setup page once a panel is set up.
 *
 * <p>Shows the fail-secure choice and the proximity distance, then the house name, password,
 * always-ask and household cards, then ownership transfer. Only a viewer who may edit the
 * panel gets working controls.</p>
 */
@OnlyIn(Dist.CLIENT)
public class SetupView extends SecurityView {

    /**
     * Length of the confirm window in milliseconds: a second click on the same household within
     * 4000 ms of the first sends the removal.
     */
    private static final long REMOVE_CONFIRM_MS = 4000L;

    private final TextField houseName;
    private final TextField password;
    private final Scroll scroll = new Scroll();
    /**
     * Content height measured at the end of the previous draw, so the scroll metrics lag one frame
     * behind; it is zero before the first draw.
     */
    private float contentHeight;
    /**
     * Set when a non-empty password fails LockerCode.wellFormed, passed to the password card, and
     * cleared on a good commit or when the field is reopened.
     */
    private boolean malformed;

    /** The household one click from removal (null when none is armed). */
    private UUID removingHousehold;
    /** The deadline of the armed removal, so a forgotten first click does not stay live. */
    private long removeUntil;

    public SetupView(SecurityContext ctx) {
        super(ctx);
        // Each field calls back into its commit method when its text is committed; both start
        // hidden and are shown only by beginHouseName or beginPassword.
        this.houseName = SecurityCards.field(this::commitHouseName, "Name this house");
        this.password = SecurityCards.field(this::commitPassword, "....");
        houseName.setVisible(false);
        password.setVisible(false);
    }

    @Override public String id() { return "setup"; }
    @Override public String label() { return "Setup"; }

    @Override public String group() { return "policy"; }

    @Override
    public void drawIcon(PanelSurface panel, float x, float y, int c) {
        SecurityIcons.sliders(panel, x, y, c);
    }

    @Override
    public void draw(PanelSurface panel, float mouseX, float mouseY) {
        SecuritySyncPacket view = ctx.view();
        boolean owner = ctx.mayEditPanel();
        // Whether any joinable household may be removed by this viewer, which is what a
        // non-owner with removal rights sees in the header.
        boolean removeAbility = view.joinable().stream().anyMatch(SecuritySyncPacket.Candidate::removable);

        float y = area.y;
        panel.text("Setup", area.x, y, -15787500, 1.5f);
        // The header picks the first label that applies: owner, then removal rights, then read
        // only.
        panel.textRight(Text.track(owner ? "OWNER" : removeAbility ? "SERVER ADMIN, REMOVAL ONLY" : "READ ONLY, YOU ARE NOT THE OWNER"),
            area.right(), y + 4f, -9996691, 0.6666667f);
        y += Text.lineHeight(1.5f) + 8f;

        Rect viewport = new Rect(area.x, y, area.w, area.bottom() - y);
        // Uses the height measured last frame, because this frame's content height is only known
        // once every card has been laid out.
        scroll.setMetrics(contentHeight, viewport.h);
        boolean scrolls = scroll.scrollable();
        // Narrows the cards by 8 while a scroll bar shows, so the 3-wide bar at the right edge
        // does not sit over them.
        float w = area.w - (scrolls ? 8f : 0f);
        float top = y;
        panel.clip(viewport);
        // Hit areas are clipped to the viewport as well, so a control scrolled out of view cannot
        // be clicked; both clips are undone in finish.
        pushHitClip(viewport);
        // Content starts above the viewport top by the scroll offset, while top keeps the
        // unscrolled start for the height sum.
        y -= scroll.value();

        Rect row;
        Rect card = new Rect(area.x, area.y, w, area.h);
        row = new Rect(card.x, y, card.w, 52f);
        panel.card(row, 8f, -1, -1905947);
        SecurityCards.text(panel, row, "When a device loses contact with this household", "Each device caches the last roster it was sent, so this only applies once that cache goes stale.");
        // Two 72-wide buttons with a 4 gap sit 12 in from the card's right edge, so the first one
        // starts 144 + 4 + 12 back from the right.
        Rect fs = new Rect(row.right() - 144f - 4f - 12f, row.centerY() - 9f, 72f, 18f);
        // The highlighted choice comes from view.failSecure(), and hover shows only for the owner.
        SecurityTheme.button(panel, fs, "Fail secure", view.failSecure(), owner && hot(fs, mouseX, mouseY), owner);
        Rect fo = new Rect(fs.right() + 4f, fs.y, 72f, 18f);
        SecurityTheme.button(panel, fo, "Fail open", !view.failSecure(), owner && hot(fo, mouseX, mouseY), owner);
        if (owner) {
            // Fail secure sends the value 1 and Fail open sends 0 with the same panel action.
            hit(fs, () -> ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.FAIL_SECURE, 1, "")));
            hit(fo, () -> ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.FAIL_SECURE, 0, "")));
        }
        y += row.h + 8f;

        row = new Rect(card.x, y, card.w, 52f);
        panel.card(row, 8f, -1, -1905947);
        SecurityCards.text(panel, row, "Proximity opening", "How close a permitted player gets before a device acts on its own. Clicking and redstone always work regardless.");
        Rect minus = new Rect(row.right() - 74f, row.centerY() - 9f, 18f, 18f);
        Rect plus = new Rect(row.right() - 18f - 12f, row.centerY() - 9f, 18f, 18f);
        SecurityTheme.button(panel, minus, "-", false, owner && hot(minus, mouseX, mouseY), owner);
        SecurityTheme.button(panel, plus, "+", false, owner && hot(plus, mouseX, mouseY), owner);
        // The distance is centred between the two buttons: with a row right edge R, minus ends at
        // R-56 and plus starts at R-30, so the label centres on R-43.
        panel.textCenterV(view.proximity() + "m", (minus.right() + plus.x) * 0.5f, row.centerY(), -15787500, 1f);
        if (owner) {
            // Each press sends the distance one block shorter or longer.
            hit(minus, () -> ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.PROXIMITY, view.proximity() - 1, "")));
            hit(plus, () -> ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.PROXIMITY, view.proximity() + 1, "")));
        }
        y += row.h + 8f;

        // Each card helper draws from the given y and returns the y below it, so the order of
        // these calls is the order on screen.
        y = SecurityCards.houseName(this, panel, houseName, card, y, owner, mouseX, mouseY);
        y = SecurityCards.password(this, panel, password, card, y, owner, malformed, mouseX, mouseY);
        y = SecurityCards.alwaysAsk(this, panel, card, y, owner, mouseX, mouseY);
        y = SecurityCards.household(this, panel, card, y, mouseX, mouseY);

        // One row per person other than the owner, each handing ownership to that person.
        int add = Math.max(0, ctx.people().size() - 1);
        // Sized for a 38-high heading plus 20 per non-owner: with three people, add is 2 and the
        // card is 84 high.
        Rect addCard = new Rect(card.x, y, card.w, 44f + add * 20f);
        panel.card(addCard, 8f, -1, -1905947);
        SecurityCards.text(panel, addCard, "Transfer ownership", "Hands the bypass and this view to somebody else. There is exactly one owner.");
        // A non-owner sees the card's heading but no rows, and still leaves through finish so the
        // clips are popped.
        if (!owner) {
            finish(panel, viewport, top, addCard.bottom(), scrolls);
            return;
        }
        y = addCard.y + 38f;
        for (SecuritySyncPacket.Person person : ctx.people()) {
            // Skips the owner and any row that would spill past the card's bottom, so the list
            // never draws outside the height reserved above.
            if (person.isOwner() || y + 20f > addCard.bottom()) continue;
            Rect r = new Rect(addCard.x + 12f, y, addCard.w - 24f, 18f);
            boolean h = hot(r, mouseX, mouseY);
            panel.card(r, 4f, h ? -267546 : -591113, h ? -997700 : -1905947);
            panel.textV("Make " + person.name() + " the owner", r.x + 8f, r.centerY(), h ? -3123905 : -10785950, 0.6666667f);
            // person is captured per row, so each row's hit sends that row's id.
            hit(r, () -> ctx.send(SecurityActionPacket.person(ctx.panel.getBlockPos(), SecurityActionPacket.TRANSFER, person.id(), 0)));
            y += 20f;
        }

        finish(panel, viewport, top, addCard.bottom(), scrolls);
    }

    /** Closes what draw opened, so the early return from it does not have to. */
    private void finish(PanelSurface panel, Rect viewport, float top, float bottom, boolean scrolls) {
        // Adds the scroll offset back because bottom was measured in scrolled coordinates: content
        // from 100 to a scrolled bottom of 400 at offset 50 is 350 high.
        contentHeight = bottom - top + scroll.value();
        // Pops in the reverse of the order draw opened them, hit clip before the panel clip.
        popHitClip();
        panel.unclip();
        if (scrolls) {
            // Drawn after unclip, in a 3-wide strip along the viewport's right edge.
            scroll.drawBar(panel, new Rect(viewport.right() - 3f, viewport.y, 3f, viewport.h));
        }
    }

    private void commitHouseName(String text) {
        if (ctx.mayEditPanel()) {
            // Only a viewer who may edit sends the trimmed name, with null sent as empty text; the
            // field closes either way.
            ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.HOUSE_NAME, 0, text == null ? "" : text.trim()));
        }
        houseName.setVisible(false);
    }

    private void commitPassword(String text) {
        // A viewer without edit rights just closes the field and sends nothing.
        if (!ctx.mayEditPanel()) {
            password.setVisible(false);
            return;
        }
        text = text == null ? "" : text.trim();
        // An empty code is sent as it is; only a non-empty one has to be well formed.
        if (!text.isEmpty() && !LockerCode.wellFormed(text)) {
            // Flags the code as malformed and keeps the field open for another try.
            malformed = true;
            // The field restarts empty instead of keeping the rejected text.
            password.begin("");
            return;
        }
        malformed = false;
        ctx.send(SecurityActionPacket.panel(ctx.panel.getBlockPos(), SecurityActionPacket.SET_PASSWORD, 0, text));
        password.setVisible(false);
    }

    // ----- for WizardView, which draws the same cards -----

    protected final TextField houseNameField() {
        return houseName;
    }

    protected final TextField passwordField() {
        return password;
    }

    protected final boolean malformed() {
        return malformed;
    }

    protected final Scroll paneScroll() {
        return scroll;
    }

    /** Opens the house name field with the current name, closing the password field. */
    void beginHouseName(String current) {
        password.setVisible(false);
        houseName.begin(current);
        houseName.setVisible(true);
    }

    void beginPassword() {
        // Closes the house name field so only one field is open, clears any earlier malformed
        // flag, and starts empty instead of showing a stored code.
        houseName.setVisible(false);
        malformed = false;
        password.begin("");
        password.setVisible(true);
    }

    /** Whether this household's removal is armed and its confirm window still open. */
    boolean removalArmed(UUID household) {
        // Expires the armed household lazily on each check once its deadline passes; removeUntil
        // starts at 0, so nothing is armed at first. A null household never matches.
        if (Util.getMillis() >= removeUntil) removingHousehold = null;
        return household != null && household.equals(removingHousehold);
    }

    /**
     * Two clicks on one row: the first arms it, the second sends the removal, as long as it
     * comes before the armed removal times out.
     */
    void requestHouseholdRemoval(UUID household) {
        if (household == null) return;
        // A timely second click disarms and sends; any other click arms this household, replacing
        // one armed before and restarting the 4000 ms window.
        if (removalArmed(household)) {
            removingHousehold = null;
            removeUntil = 0L;
            ctx.send(SecurityActionPacket.person(ctx.panel.getBlockPos(), SecurityActionPacket.REMOVE_HOUSEHOLD, household, 0));
        } else {
            removingHousehold = household;
            removeUntil = Util.getMillis() + REMOVE_CONFIRM_MS;
        }
    }

    @Override
    public void drawDock(PanelSurface panel, Rect dock, float mouseX, float mouseY) {
        SecurityDock.circuit(panel, ctx, dock);
    }

    // ----- text entry, which an open field takes ahead of the view -----

    @Override
    public boolean click(double mx, double my) {
        for (TextField f : fields()) {
            // A visible field gets the first chance at the click; if none takes it, the click
            // commits whichever field is being edited and is consumed, so it never reaches the
            // view's controls.
            if (f.visible() && f.mouseDown(mx, my, 0)) return true;
        }
        for (TextField f : fields()) {
            if (f.editing()) {
                f.commit();
                return true;
            }
        }
        return super.click(mx, my);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        for (TextField f : fields()) {
            // Keys go to the editing field first and reach the view only when that field declines
            // them; charTyped below follows the same rule.
            if (f.editing() && f.keyPressed(key, scan, mods)) return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        for (TextField f : fields()) {
            if (f.editing() && f.charTyped(chr, mods)) return true;
        }
        return super.charTyped(chr, mods);
    }

    @Override
    public boolean scroll(double mx, double my, double d) {
        // The wheel scrolls the pane wherever the pointer is, since the position is not used.
        return scroll.wheel(d);
    }

    @Override
    public void update(float deltaSeconds) {
        super.update(deltaSeconds);
        scroll.update(deltaSeconds);
        // Both fields are updated every frame, hidden or not.
        for (TextField f : fields()) f.update(deltaSeconds);
    }

    private List<TextField> fields() {
        // Fixed order, house name before password, which decides which field handles input first.
        return List.of(houseName, password);
    }
}
