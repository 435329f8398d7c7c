/*
 * Runs the security screen: it owns the ordered view list, rebuilds the layout box on resize, and
 * routes drawing and input to the active view or, while setup is pending, to the wizard. layout()
 * must run before drawing or clicks use real geometry. It stores the box and hands each view its
 * area. update() advances the rail indicator spring, rail scroll and enter fade that draw() reads.
 * Rail positions come from railRect(), shared by drawing, the selection indicator and click
 * hit-testing, so the three stay aligned.
 */
package com.alsator.gui.security;

import com.alsator.power.SecurityDevice;
import com.alsator.security.SecurityRole;
import com.alsator.statsmk3.ui.Easing;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The shell: titlebar, rail, and the active view's canvas, plus the dock
 * for views that use it. It holds the view list, so adding a view is one
 * line in {@link #rebuildViews()}.
 *
 * <p>Rail grouping follows the views' own {@code group()}; all geometry
 * comes from the {@link SecurityLayout} box.
 */
@OnlyIn(Dist.CLIENT)
public final class SecurityShell {

    private final SecurityContext ctx;
    private final List<SecurityView> views = new ArrayList<>();
    /**
     * Placeholder box so that draw and input calls before the first layout() have a non-null
     * layout.
     */
    private SecurityLayout box = SecurityLayout.of(0, 0);
    /**
     * May briefly exceed the list size. Both active() and layout() clamp it back into range.
     */
    private int active;

    /** Rail selection highlight position, animated between items by a spring. */
    private final Spring indicator = Spring.ui(0);
    /** View enter fade, 0 → 1. */
    private float entered = 1;

    /** The rail, scrolled only when the column can't show every item. */
    private final Scroll railScroll = new Scroll();

    /**
     * Kept outside the normal view list: while setup is pending it replaces
     * every ordinary view for drawing and input.
     */
    private final WizardView wizard;

    /**
     * The wizard is created before rebuildViews, and both receive the same context.
     */
    public SecurityShell(SecurityContext ctx) {
        this.ctx = ctx;
        this.wizard = new WizardView(ctx);
        rebuildViews();
    }

    /** Setup blocks every other view until the house is configured. */
    private boolean setupPending() {
        // Re-evaluated on every call, so finishing setup leaves modal mode on the next frame
        // without any explicit switch.
        return !ctx.view().configured();
    }

    /**
     * Keyboard and the wheel fall through to this. The wizard gets them while setup is pending.
     */
    private SecurityView focus() {
        return setupPending() ? wizard : active();
    }

    public SecurityContext context() {
        return ctx;
    }

    public SecurityLayout box() {
        return box;
    }

    private void rebuildViews() {
        // Clearing first makes the method safe to call again without duplicating views. Rail order
        // is the insertion order below.
        views.clear();
        views.add(new OverviewView(ctx));
        views.add(new PeopleView(ctx));
        // One view per device class.
        for (SecurityDevice.DeviceClass device : SecurityDevice.DeviceClass.all()) {
            views.add(switch (device) {
                case DOOR -> new DoorsView(ctx);
                case SENSOR -> new SensorsView(ctx);
                case LOCKER -> new LockersView(ctx);
                case SHUTTER -> new ShuttersView(ctx);
                case REPELLER -> new RepellersView(ctx);
                case RELAY -> new RelaysView(ctx);
                case COIL -> new CoilsView(ctx);
            });
        }
        views.add(new AccessView(ctx));
        views.add(new LogView(ctx));
        views.add(new SetupView(ctx));
    }

    public SecurityView active() {
        // Clamped so a stale index still returns a view. This would throw if the list were empty.
        return views.get(Math.max(0, Math.min(active, views.size() - 1)));
    }

    /** Layout does no geometry of its own — the box does. */
    public void layout(float width, float height) {
        box = SecurityLayout.of(width, height, views.size(), groupCount());
        // The second argument is railAvail when the rail scrolls and the full content height
        // otherwise.
        railScroll.setMetrics(box.railContent, box.railContent - box.railScrollMax());
        // usesDock() decides which area a view lays out against, so a view
        // never checks box state to pick a rect.
        Rect docked = box.viewArea(box.hasDock());
        for (SecurityView view : views) {
            view.layout(view.usesDock() ? docked : box.viewArea(false));
        }
        // jump, unlike the set used in select(), is applied here after every resize, so the
        // indicator follows the relaid rows.
        active = Math.min(active, views.size() - 1);
        indicator.jump(active);
        // Gets the dockless area because it is drawn clipped to wideWork.
        wizard.layout(box.viewArea(false));
    }

    public void update(float delta) {
        // Example: a delta of 0.07 adds 0.25 to entered, so the fade completes after four updates.
        indicator.step(delta);
        railScroll.update(delta);
        // The enter fade completes in 0.28 units of delta.
        entered = Math.min(1, entered + delta / 0.28F);
        // All views tick, not only the active one.
        for (SecurityView view : views) view.update(delta);
        // The wizard ticks every frame too, even while hidden.
        wizard.update(delta);
    }

    /**
     * Ignoring the current index avoids restarting the fade. Out-of-range indices from callers are
     * dropped.
     */
    private void select(int index) {
        if (index == active || index < 0 || index >= views.size()) return;
        active = index;
        indicator.set(index);
        entered = 0;
        // Called after active is updated, so active() already returns the newly chosen view.
        active().onEnter();
    }

    public void draw(PanelSurface g, float mouseX, float mouseY) {
        // Every view, the wizard included, resets its per-frame state first.
        for (SecurityView view : views) view.beginFrame();
        wizard.beginFrame();

        Rect root = box.root;
        g.shadow(root.inset(-6), 18, 22, -1342177280);
        g.roundedRect(root, 12, -591113);

        drawTitlebar(g, mouseX, mouseY);
        if (setupPending()) {
            // Setup is modal: the wizard takes the whole work area and the
            // rail is not drawn.
            g.clip(box.wideWork);
            wizard.draw(g, mouseX, mouseY);
            g.unclip();
            // Returning here skips the rail, the active view and the dock entirely.
            return;
        }
        drawRail(g, mouseX, mouseY);

        float fade = Motion.reducedMotion() ? 1 : Easing.expoOut(entered);
        // At entered 0, expoOut gives the fade value that sets the shift. With reduced motion the
        // fade is 1 and the shift 0. An unfaded view slides down by up to 9px.
        float shift = (1 - fade) * 9;

        g.pushPose();
        g.translate(0, shift);
        g.setAlpha(fade);
        g.clip(box.hasDock() && active().usesDock() ? box.work : box.wideWork);
        // The pointer is shifted by the same amount, so hover inside the view matches where it is
        // drawn.
        active().draw(g, mouseX, mouseY - shift);
        g.unclip();
        g.setAlpha(1);
        g.popPose();

        if (box.hasDock() && active().usesDock()) {
            // The dock is drawn only when the layout has room for it and the
            // active view uses it; it fades and slides with the content.
            g.hairlineV(box.dock.x, box.dock.y, box.dock.h, -1905947);
            g.rect(box.dock, -1);
            g.pushPose();
            g.translate(0, shift);
            g.setAlpha(fade);
            g.clip(box.dock);
            active().drawDock(g, box.dockInner(), mouseX, mouseY - shift);
            g.unclip();
            g.setAlpha(1);
            g.popPose();
        }
    }

    private void drawTitlebar(PanelSurface g, float mouseX, float mouseY) {
        Rect bar = box.titlebar();
        g.rect(bar, -1);
        g.hairlineH(bar.x, bar.bottom() - 1, bar.w, -1905947);

        float left = bar.x + 16;
        SecurityIcons.shield(g, left + 6, bar.centerY(), -12947808);
        float textX = left + 18;
        // An empty house name falls back to "Security". The chip is placed 12 after that text's
        // width.
        String house = ctx.view().house();
        g.textV(house.isEmpty() ? "Security" : house, textX, bar.centerY(), -15787500, 1);
        float after = textX + (g.textWidth(house.isEmpty() ? "Security" : house, 1) + 12);
        SecurityRole role = ctx.role();
        if (role != SecurityRole.MEMBER) {
            SecurityTheme.chip(g, after, bar.centerY(), role.name(),
                    -1511434, -13871744, -5651494);
        }

        boolean dark = !ctx.view().awake();
        boolean lockdown = ctx.lockedDown();
        boolean fire = ctx.released();
        boolean hazard = ctx.hazard();
        boolean hasFault = ctx.hasFault();
        // The label priority is: no supply, then lockdown, fire, hazard, fault, else secure.
        String label = dark ? "NO SUPPLY"
                : lockdown ? "LOCKDOWN"
                : fire ? "FIRE"
                : hazard ? "HAZARD"
                : hasFault ? "ATTENTION" : "SECURE";
        boolean red = fire || hazard;
        boolean caution = lockdown || hasFault;
        // Colours test dark first, then caution (lockdown or fault), then red (fire or hazard),
        // then the normal palette.
        SecurityTheme.chipRight(g, bar.right() - 16, bar.centerY(), label,
                dark ? -591113 : caution ? -267546 : red ? -133908 : -1575188,
                dark ? -9996691 : caution ? -3123905 : red ? -6657250 : -15828418,
                dark ? -1905947 : caution ? -997700 : red ? -992060 : -4201267);
    }

    private void drawRail(PanelSurface g, float mouseX, float mouseY) {
        g.hairlineV(box.rail.right() - 1, box.rail.y, box.rail.h, -1905947);
        // Clip the scroll content; the track and thumb paint outside that
        // clip below, so they show exactly when there is clipped content.
        Rect viewport = box.railViewport();
        // Without scrolling, no clip is set and no scrollbar is drawn.
        if (box.railScrolls) g.clip(viewport);

        // The indicator slides between items as one element, its vertical
        // position interpolated along the spring's value.
        float track = indicator.value();
        int old = (int) Math.floor(track);
        float frac = track - old;
        Rect from = railRect(old);
        // Example: a spring value of 2.4 places the card 40% of the way from row 2 to row 3. The
        // upper row is clamped to the last view.
        Rect to = railRect(Math.min(old + 1, views.size() - 1));
        // Drawn before the rows so icons and labels paint over the card.
        g.card(new Rect(from.x, Easing.lerp(from.y, to.y, frac), from.w, from.h),
                8, -1, -5651494);

        for (int i = 0; i < views.size(); i++) {
            SecurityView view = views.get(i);
            Rect cell = railRect(i);
            if (i == 0 || !views.get(i - 1).group().equals(view.group())) {
                // Group headings are labelled only on the wide rail.
                Rect group = new Rect(cell.x, cell.y - box.railGroupH, cell.w, box.railGroupH);
                if (box.railLabels) g.textV(Text.track(view.group().toUpperCase(Locale.ROOT)),
                        group.x + 8, group.bottom() - 6,
                        -3944761, 0.6666667F);
            }
            boolean selected = i == active;
            // When scrolling, the pointer must also be inside the viewport, so clipped rows don't
            // light up.
            boolean hover = cell.contains(mouseX, mouseY) && (!box.railScrolls || viewport.contains(mouseX, mouseY));
            if (hover && !selected) g.roundedRect(cell, 8, -985358);
            int color = selected ? -13871744
                    : hover ? -15787500 : -10785950;
            view.drawIcon(g, box.railLabels ? cell.x + 12 + 7
                    : cell.centerX(), cell.centerY(), color);
            if (box.railLabels) {
                g.textV(view.label(), cell.x + 12 + 20,
                        cell.centerY(), color, 0.6666667F);
                int badge = view.badge();
                // A negative badge hides the count. Zero is drawn in the muted colour.
                if (badge >= 0) {
                    g.textRightV(String.valueOf(badge), cell.right() - 12, cell.centerY(),
                            badge == 0 ? -3944761 : -9996691,
                            0.6666667F);
                }
            }
        }
        if (box.railScrolls) {
            g.unclip();
            // Thin rounded scrollbar in the rail's right margin, the thumb
            // sized by the visible fraction and positioned linearly.
            Rect trackRect = new Rect(box.rail.right() - 5, viewport.y + 2, 2, viewport.h - 4);
            g.roundedRect(trackRect, 1, -1905947);
            float max = Math.max(1f, railScroll.max());
            // Example: a 200 track with 100 of overflow gives a 133.3 thumb. The thumb is never
            // shorter than 18.
            float thumbH = Math.max(18f, trackRect.h * (trackRect.h / (trackRect.h + max)));
            // max is at least 1, so this never divides by zero.
            float thumbY = trackRect.y + (railScroll.value() / max) * (trackRect.h - thumbH);
            g.roundedRect(new Rect(trackRect.x, thumbY, trackRect.w, thumbH), 1, -3944761);
        }
    }

    /**
     * Counts group changes the same way railRect does, so the layout is sized for exactly the
     * headings the rows reserve.
     */
    private int groupCount() {
        int groups = 0;
        for (int i = 0; i < views.size(); i++) if (i == 0
                || !views.get(i - 1).group().equals(views.get(i).group())) groups++;
        return groups;
    }

    private Rect railRect(int index) {
        // A group gap opens wherever group() changes from the previous view.
        // One function for drawing, hit-testing and the indicator.
        int groups = 0;
        // Counting through index inclusive makes a group's first row include its own heading.
        // Index 0 gets groups = 1, so it sits one heading height below railTop.
        for (int i = 0; i <= index && i < views.size(); i++) if (i == 0
                || !views.get(i - 1).group().equals(views.get(i).group())) groups++;
        Rect item = box.railItem(index, groups);
        return box.railScrolls
                ? new Rect(item.x, item.y - railScroll.value(), item.w, item.h) : item;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled. Other buttons report unhandled.
        if (button != 0) return false;
        // While setup is pending, the wizard gets every left click, including ones over the rail
        // area.
        if (setupPending()) return wizard.click(mouseX, mouseY);
        // Items scrolled outside the rail viewport are clipped, so hits
        // outside it don't count.
        Rect clip = box.railViewport();
        for (int i = 0; i < views.size(); i++) {
            if (railRect(i).contains(mouseX, mouseY) && (!box.railScrolls || clip.contains(mouseX, mouseY))) {
                select(i);
                return true;
            }
        }
        // Rail rows are tested first. Clicks elsewhere go to the active view.
        return active().click(mouseX, mouseY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Setup is modal: while pending the rail doesn't scroll and the
        // wizard receives the wheel.
        if (!setupPending() && box.railScrolls && box.rail.contains(mouseX, mouseY))
            return railScroll.wheel(delta);
        return focus().scroll(mouseX, mouseY, delta);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys go to whichever view focus() returns.
        return focus().keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focus().charTyped(codePoint, modifiers);
    }

}
