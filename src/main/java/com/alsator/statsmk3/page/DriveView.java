/*
 * Drives the Drive studio page: a tab strip, a face toggle, a look toggle and up to three
 * server-bound command buttons sit above a content area painted from the current ground frame.
 * build() creates the widgets and measures the tab strip. update() runs every frame: it counts
 * down the "Sent" timer, relabels both toggles, decides which command buttons show and places them
 * again, because the layout depends on how many are visible. The face mode and the look live in
 * Mk3Settings through ctx and are committed as soon as they change. drawContent shows an empty
 * state whenever no frame is available.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.ground.GroundCommand;
import com.alsator.ground.GroundFrame;
import com.alsator.network.GroundCommandPacket;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Drive page. Each tab is a layout that pairs with a {@link Mk3Settings.FaceMode} and is painted
 * by {@link DriveArt}.
 */
@OnlyIn(Dist.CLIENT)
public final class DriveView extends StudioView {
    private static final float TAB_PAD = 8f;             // horizontal text padding inside one tab

    /**
     * Selected index into DriveArt.TABS; tabs 1 and 5 also decide which command buttons can
     * appear.
     */
    private int tab;
    /** Natural pixel width the tab strip wants, measured from the tab names (set in {@link #build()}). */
    private float tabsNeed = 400f;
    private Segmented tabs;
    private Button faceButton;
    private Button lookButton;
    private Button newTrip;
    private Button clearTrail;
    private Button resetLearned;
    /** Seconds left showing "Sent" after a command button is pressed. */
    private float sentFor;
    /**
     * The command last sent; together with sentFor it picks which button reads "Sent".
     */
    private GroundCommand sent;

    public DriveView(StudioContext ctx) {
        super(ctx);
        Mk3Settings.FaceMode saved = ctx.settings().faceMode;
        // Inverse of faceFor for tabs 3 to 5, so reopening the page lands on the tab currently on
        // the face; DRIVE_DASH and every other mode start at tab 0.
        tab = switch (saved) {
            case DRIVE_GARAGE -> 5;
            case DRIVE_TRAIN -> 3;
            case DRIVE_PIT -> 4;
            default -> 0;
        };
    }

    @Override public String id() { return "drive"; }
    @Override public String label() { return "Drive"; }
    @Override public boolean usesDock() { return false; }

    @Override
    public void drawIcon(PanelSurface p, float cx, float cy, int color) {
        p.roundedRect(new Rect(cx - 3, cy - 6, 6, 12), 2, color);
        p.rect(cx - 7, cy - 0.5f, 4, 1, color);
        p.rect(cx + 3, cy - 0.5f, 4, 1, color);
    }

    @Override
    protected void build() {
        tabs = new Segmented(DriveArt.TABS, () -> tab, i -> tab = i);
        tabs.textScale(1f);
        widgets.add(tabs);

        // Width the strip needs = (longest label + padding) x count + slack, measured from the font.
        float wide = 0f;
        for (String t : DriveArt.TABS) wide = Math.max(wide, ctx.font.width(t) * 1f);
        // For example, three tabs whose longest label is 40 px need 6 + 3 * (40 + 16) = 174 px.
        tabsNeed = 6f + DriveArt.TABS.length * (wide + 2f * TAB_PAD);

        faceButton = new Button(faceLabel(), this::toggleFace);
        faceButton.textScale(1f);
        widgets.add(faceButton);

        lookButton = new Button(lookLabel(), this::toggleLook);
        lookButton.textScale(1f);
        widgets.add(lookButton);

        newTrip = command("New trip", GroundCommand.RESET_TRIP);
        clearTrail = command("Clear trail", GroundCommand.CLEAR_TRAIL);
        resetLearned = command("Reset learned", GroundCommand.RESET_LEARNED);
        // Visibility must be settled first, since the layout counts only visible command buttons.
        refreshButtons();
        applyLayout();
    }

    /** The page layout for this frame, given how many command buttons are currently visible. */
    private DriveArt.StudioLayout layout() {
        int commands = 0;
        // A null button counts as hidden, so this also works when drawContent runs before build().
        for (Button b : new Button[] { newTrip, clearTrail, resetLearned }) {
            if (b != null && b.visible()) commands++;
        }
        return DriveArt.studioLayout(area, tabsNeed, commands);
    }

    /** Places every widget from the shared {@link DriveArt#studioLayout}; re-run when widths change. */
    private void applyLayout() {
        // A null strip means build() has not run yet, so there are no widgets to place.
        if (tabs == null) {
            return;
        }
        DriveArt.StudioLayout layout = layout();
        tabs.setBounds(layout.tabs());
        lookButton.setBounds(layout.look());
        faceButton.setBounds(layout.face());

        // Commands fill the header's right span, packed from that span's right edge; hidden ones skipped.
        float right = layout.commands().right();
        for (Button b : new Button[] { newTrip, clearTrail, resetLearned }) {
            if (b.visible()) {
                // Each button is 96 px wide with a 6 px gap; with a right edge at 400, the first
                // sits at x 304 and the next at 202.
                float x = right - 96f;
                b.setBounds(new Rect(x, layout.commands().y, 96f, 22f));
                right = x - 6f;
            }
        }
    }

    private Button command(String label, GroundCommand command) {
        Button b = new Button(label, () -> send(command));
        b.textScale(1f);
        widgets.add(b);
        return b;
    }

    private void send(GroundCommand command) {
        // Without a panel there is no block position to address, so nothing is sent and no "Sent"
        // feedback appears.
        if (ctx.panel == null) {
            return;
        }
        PacketDistributor.sendToServer(
                new GroundCommandPacket(ctx.panel.getBlockPos(), command.ordinal()));
        sent = command;
        // Shows "Sent" for two seconds; update() counts this down.
        sentFor = 2f;
    }

    /** The controller this panel bridges to, or null when there is no panel. */
    private StatsDisplayPanelBE controller() {
        if (ctx.panel == null) {
            return null;
        }
        // Falls back to the panel itself when it reports no controller.
        return ctx.panel.getControllerBE() != null ? ctx.panel.getControllerBE() : ctx.panel;
    }

    private GroundFrame frame() {
        StatsDisplayPanelBE be = controller();
        // Builds the frame from wall-clock nanoseconds and the level's game time; returns null
        // when there is no controller or its level is not set.
        return be != null && be.getLevel() != null
                ? be.groundLinks().feed().frame(System.nanoTime(), be.getLevel().getGameTime(), 0f)
                : null;
    }

    private boolean linked() {
        StatsDisplayPanelBE be = controller();
        return be != null && be.groundLinks().hasLinks();
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // Clamped at zero so the timer never goes negative between presses.
        sentFor = Math.max(0f, sentFor - dt);
        if (faceButton != null) {
            faceButton.setLabel(faceLabel());
        }
        if (lookButton != null) {
            lookButton.setLabel(lookLabel());
        }
        refreshButtons();
        applyLayout();
    }

    /** Show exactly the command buttons this page / the linked vehicle can use, and label the tapped one. */
    private void refreshButtons() {
        if (newTrip == null) {
            return;
        }
        GroundFrame f = frame();
        // Trip and trail commands show only on tab 5 and the learned reset only on tab 1, and each
        // needs a frame whose snapshot accepts that command.
        boolean onGarage = tab == 5;
        boolean onLearned = tab == 1;
        visible(newTrip, onGarage && f != null && f.snapshot().accepts(GroundCommand.RESET_TRIP),
                GroundCommand.RESET_TRIP, "New trip");
        visible(clearTrail, onGarage && f != null && f.snapshot().accepts(GroundCommand.CLEAR_TRAIL),
                GroundCommand.CLEAR_TRAIL, "Clear trail");
        visible(resetLearned, onLearned && f != null && f.snapshot().accepts(GroundCommand.RESET_LEARNED),
                GroundCommand.RESET_LEARNED, "Reset learned");
    }

    private void visible(Button b, boolean on, GroundCommand command, String label) {
        b.setVisible(on);
        // Only the button for the last-sent command reads "Sent", and only while the timer is
        // above zero.
        b.setLabel(sentFor > 0f && sent == command ? "Sent" : label);
    }

    /** The {@link Mk3Settings.FaceMode} that shows the studio's currently-selected layout on the 3D panel face. */
    static Mk3Settings.FaceMode faceFor(int tab) {
        return switch (tab) {
            case 3 -> Mk3Settings.FaceMode.DRIVE_TRAIN;
            case 4 -> Mk3Settings.FaceMode.DRIVE_PIT;
            case 5 -> Mk3Settings.FaceMode.DRIVE_GARAGE;
            default -> Mk3Settings.FaceMode.DRIVE_DASH;
        };
    }

    private boolean showingOnFace() {
        return ctx.settings().faceMode == faceFor(tab);
    }

    private String faceLabel() {
        return showingOnFace() ? "On face" : "Show on face";
    }

    /** Toggle the layout shown in-world: off the face if active, otherwise put this tab's layout there. */
    private void toggleFace() {
        Mk3Settings s = ctx.settings();
        // Turning it off always switches to INSTRUMENTS, not to whatever mode was active before.
        s.faceMode = showingOnFace() ? Mk3Settings.FaceMode.INSTRUMENTS : faceFor(tab);
        ctx.commit();
    }

    private DriveKit.Look look() {
        DriveKit.Look[] values = DriveKit.Look.values();
        // Clamps the stored index into range, so a saved value of 7 with two looks shows the last
        // look, and a negative value shows the first.
        return values[Math.max(0, Math.min(values.length - 1, ctx.settings().driveLook))];
    }

    private String lookLabel() {
        // Any look other than RACING is labelled as cluster.
        return look() == DriveKit.Look.RACING ? "Look: racing" : "Look: cluster";
    }

    /** Cycle to the next look. */
    private void toggleLook() {
        Mk3Settings s = ctx.settings();
        // Wraps back to the first look after the last one.
        s.driveLook = (s.driveLook + 1) % DriveKit.Look.values().length;
        ctx.commit();
    }

    @Override
    protected void drawContent(PanelSurface p) {
        GroundFrame f = frame();
        DriveArt.StudioLayout layout = layout();
        // With no frame, draws the page title at double scale and lets DriveArt.empty know whether
        // any links exist.
        if (f == null) {
            p.text("Drive", area.x, area.y, -1249550, 2f);
            DriveArt.empty(p, layout.content(), linked());
            return;
        }
        // The header takes the top 46 px of the area and is given the width the layout reserves
        // for it.
        DriveArt.header(p, area.top(46), f, layout.headerReserved());
        DriveArt.paint(p, layout.content(), f, tab, look());
    }
}
