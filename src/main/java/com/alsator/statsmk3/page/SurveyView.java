/*
 * Runs the client-side Survey editor. Each update ages the readback and forget timers and asks the
 * controller for seismic links. drawContent then builds a fresh model from the controller, the
 * view-local fields and a local copy of the survey settings, and SurveyArt paints it while
 * recording hit regions. The mouse handlers look up those recorded hits to decide what a press,
 * drag, release or scroll acts on. Camera, slice and legend edits change only the local copy;
 * frameWall copies it onto the panel, while pin toggles and server packets reach the panel
 * directly.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.network.SeismicPanelPacket;
import com.alsator.seismic.archive.ScanCamera;
import com.alsator.seismic.archive.SurveyScene;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.SurveySettings;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Survey face, built on the shared {@link StudioView} rails: a tabbed
 * view whose active tab maps to a face mode ({@link Mk3Settings.FaceMode});
 * SHOW FACE puts that face on the panel.
 */
@OnlyIn(Dist.CLIENT)
public final class SurveyView extends StudioView {

    /** Drag-orbit sensitivity, degrees per pixel. */
    static final double YAW_PER_PX = 0.5;
    /**
     * Pitch degrees per pixel of vertical drag; mouseDragged clamps the resulting pitch to 0–90.
     */
    static final double PITCH_PER_PX = 0.4;
    /** Zoom per scroll notch; zoom runs 0.5×–12×. */
    static final double ZOOM_STEP = 1.18;
    /** A press travelling less than this is a click; more moves the camera. */
    static final double CLICK_SLOP = 3.0;
    /** Pick tolerance, in px. */
    static final double PICK_REACH = 9.0;
    /** A click on the log plot suggests a depth band this deep. */
    static final int CLICK_BAND = 16;

    /**
     * Tab index: the constructor maps 1 to depth, 2 to finds and 3 to echo faces, with 0 as the
     * fallback; scroll handling reads 2 and 3 as the finds and history layouts.
     */
    private int tab;

    /**
     * Hit regions from the most recent paint; drawContent clears them first, so input always
     * refers to the frame last drawn.
     */
    private final SurveyArt.Hits hits = new SurveyArt.Hits();
    /**
     * Set on every mouse move from the painted hits and handed to the model for highlighting.
     */
    private SurveyArt.Hit hover;

    /** The selected finds-ledger row, as a block long; {@code MIN_VALUE} = none. */
    private long selectedKey = Long.MIN_VALUE;

    /** The body ringed in the scan, as a block long; {@code MIN_VALUE} = none. */
    private long ringKey = Long.MIN_VALUE;

    /**
     * Scroll offsets count rows or entries, not pixels, and are kept in range by clampScroll.
     */
    private int ledgerScroll;
    private int logScroll;
    private int legendScroll;
    private int rigScroll;
    private int chipScroll;

    /** Last click, for the double-click reset. */
    private long lastClick = -4611686018427387904L;
    /**
     * Ledger filter toggled by the NEW_FINDS control and passed into the model.
     */
    private boolean newOnly;

    /** A FORGET awaiting its confirming second click, its fuse remaining. */
    private long armedKey = Long.MIN_VALUE;
    /**
     * Counts down by each update delta and is set to 3.0 when a forget is armed; a second click
     * sends only while it is above zero.
     */
    private float armedFor;

    /** The last action sent to the server, for its readback. */
    private float sentFor;
    /**
     * The model receives sentKind and sentKey only while sentFor is above zero, so the readback
     * disappears once the timer runs out.
     */
    private SurveyArt.Kind sentKind;
    private long sentKey;

    /** The hit a press landed on, so the matching drag acts on the same hit. */
    private SurveyArt.Hit pressed;
    /**
     * -1 means no press has been recorded yet.
     */
    private int pressButton = -1;
    /**
     * travel keeps the farthest distance from the press point, not the current one, so a drag that
     * wanders back is still not treated as a click.
     */
    private double downX, downY, travel;

    /** The depth a log-plot drag started at, so a drag sweeps a controlled band. */
    private double bandFrom = Double.NaN;

    /** The local Survey page state, seeded from the panel. */
    private final SurveySettings local = new SurveySettings();

    /**
     * Seeds the local settings from the panel's survey settings and opens on the tab matching the
     * current face mode; any non-survey face opens the scan tab.
     */
    public SurveyView(StudioContext ctx) {
        super(ctx);
        local.copyFrom(ctx.settings().survey);
        tab = switch (ctx.settings().faceMode) {
            case SURVEY_DEPTH -> 1;
            case SURVEY_FINDS -> 2;
            case SURVEY_ECHO -> 3;
            default -> 0;
        };
    }

    @Override
    public String id() {
        return "survey";
    }

    @Override
    public String label() {
        return "Survey";
    }

    @Override
    public boolean usesDock() {
        return false;
    }

    @Override
    public void drawIcon(PanelSurface p, float cx, float cy, int color) {
        // Two strata and a small body below them.
        p.rect(cx - 7, cy - 5, 14, 1.2f, color);
        p.rect(cx - 5, cy - 1, 10, 1f, color);
        p.roundedRect(new Rect(cx + 0.5f, cy + 2.5f, 3.5f, 3.5f), 1f, color);
    }

    // --- plumbing -----------------------------------------------------

    @Override
    protected void build() {
    }

    /**
     * Prefers the panel's controller block entity and falls back to the panel itself; returns null
     * only when there is no panel.
     */
    private StatsDisplayPanelBE controller() {
        if (ctx.panel == null) {
            return null;
        }
        return ctx.panel.getControllerBE() != null
                ? ctx.panel.getControllerBE() : ctx.panel;
    }

    /** The page settings in force — the local copy. */
    private SurveySettings view() {
        return local;
    }

    /**
     * Returns 0 when there is no controller or it has no level, so callers always get a usable
     * tick.
     */
    private long tick() {
        StatsDisplayPanelBE c = controller();
        if (c == null || c.getLevel() == null) {
            return 0L;
        }
        return c.getLevel().getGameTime();
    }

    /**
     * Builds a new model on every call; without a controller an empty Model is used, so the
     * per-view fields below are still applied.
     */
    private SurveyArt.Model model() {
        StatsDisplayPanelBE c = controller();
        SurveyArt.Model m = c == null
                ? new SurveyArt.Model()
                : SurveyArt.modelOf(c, ctx.settings(), local, tick());
        // The page is off the wall when its settings no longer frame the panel's.
        m.offWall = !local.frames(ctx.settings().survey);
        m.chipScroll = chipScroll;
        m.newOnly = newOnly;
        m.selectedKey = selectedKey;
        m.ledgerScroll = ledgerScroll;
        m.logScroll = logScroll;
        m.legendScroll = legendScroll;
        m.rigScroll = rigScroll;
        m.hover = hover;
        // The ring is looked up by ringKey in the scene of this model, each time the model is
        // built.
        m.ring = SurveyArt.bodyAt(m.scene, ringKey);
        // An arm whose fuse has expired is reported as none, without clearing armedKey.
        m.armed = armedFor > 0f ? armedKey : Long.MIN_VALUE;
        if (sentFor > 0f) {
            m.sentKind = sentKind;
            m.sentKey = sentKey;
        }
        return m;
    }

    // --- per-frame ----------------------------------------------------

    /** The readback and the armed forget age, and the seismic links are asked for. */
    @Override
    public void update(float delta) {
        // Both timers are clamped at zero so they never go negative between actions.
        super.update(delta);
        sentFor = Math.max(0f, sentFor - delta);
        armedFor = Math.max(0f, armedFor - delta);
        StatsDisplayPanelBE c = controller();
        if (c != null) {
            // The links request is made every frame, using the current game time.
            c.seismicLinks().requestIfNeeded(tick(), true);
        }
    }

    @Override
    protected void drawContent(PanelSurface p) {
        SurveyArt.Model m = model();
        // Cleared before painting so hit regions from the previous layout never catch input.
        hits.clear();
        SurveyArt.paint(p, area, m, tab, hits);
    }

    // --- settings -----------------------------------------------------

    /** Page edits stay local; only {@link #frameWall()} writes to the panel. */
    private void commit() {
    }

    /** FRAMES THE WALL: the local page settings are applied to the panel, keeping its pin. */
    private void frameWall() {
        Mk3Settings s = ctx.settings();
        // copyFrom would overwrite the pin with the local value, so the panel's pin is saved here
        // and restored afterwards.
        long pin = s.survey.pin;
        s.survey.copyFrom(local);
        s.survey.pin = pin;
        ctx.commit();
    }

    // --- server actions -----------------------------------------------

    private void send(int op, long key, SurveyArt.Kind sentKind, long sentKey) {
        // With no controller nothing is sent and no readback is started.
        StatsDisplayPanelBE c = controller();
        if (c == null) {
            return;
        }
        // The op codes come from the callers: 1 for a confirmed forget, 2 and 3 for the
        // hide-before and show-all controls, and 5 or 6 for the worked toggle.
        PacketDistributor.sendToServer(
                new SeismicPanelPacket(c.getBlockPos(), op, key));
        this.sentKind = sentKind;
        this.sentKey = sentKey;
        // The readback lasts 2.0 units of update delta.
        this.sentFor = 2.0f;
    }

    // --- input --------------------------------------------------------

    @Override
    public boolean mouseMoved(double mx, double my) {
        hover = hits.at(mx, my);
        return super.mouseMoved(mx, my);
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // A press on no hit region is not consumed and leaves the previous press state untouched.
        SurveyArt.Hit h = hits.at(mx, my);
        if (h == null) {
            return false;
        }
        // The press is recorded before the button filter, so mouseUp still clears it and sees the
        // right kind.
        pressed = h;
        pressButton = button;
        downX = mx;
        downY = my;
        travel = 0;
        // Only the scan field takes other buttons; everything else acts on a
        // left press.
        if (button != 0 && h.kind() != SurveyArt.Kind.SCAN_FIELD) {
            return false;
        }
        SurveySettings v = view();
        switch (h.kind()) {
            case TAB -> tab = h.index();
            case SHOW_FACE -> toggleFace();
            case FRAME_WALL -> frameWall();
            case VIEW_3D -> {
                // Only a flat view (plan or section) is changed; an existing 3D angle is left as
                // it is. A zero yaw becomes 32 so the new view is not straight on.
                if (v.pitch <= 0.5f || v.pitch >= 89.5f) {
                    v.pitch = 30f;
                    v.yaw = v.yaw == 0f ? 32f : v.yaw;
                    commit();
                }
            }
            case VIEW_PLAN -> {
                v.pitch = 90f;
                v.yaw = 0f;
                commit();
            }
            case VIEW_SECTION -> {
                v.pitch = 0f;
                commit();
            }
            case VIEW_RESET -> {
                // A reset also releases the ringed body, because its ring would otherwise mark a
                // spot the camera no longer frames.
                v.resetView();
                ringKey = Long.MIN_VALUE;
                commit();
            }
            case LEGEND_ROW -> legend(h.target(), Screen.hasShiftDown());
            case LEGEND_SWATCH -> toggleHidden(h.target());
            // A click starts a new band; the following drag on the same hit widens it through
            // mouseDragged.
            case LOG_PLOT -> bandAt(my, true);
            case CLEAR_BAND -> {
                v.sliceLo = Float.NaN;
                v.sliceHi = Float.NaN;
                commit();
            }
            case CHIP -> {
                // Changing focus changes the ledger rows, so the selection and the ledger scroll
                // are reset.
                v.focus = h.target();
                selectedKey = Long.MIN_VALUE;
                ledgerScroll = 0;
                commit();
            }
            case LEDGER_ROW -> selectedKey = h.key();
            case PIN -> {
                // The pin writes through to the panel at once.
                v.pin = v.pin == h.key() ? Long.MIN_VALUE : h.key();
                ctx.settings().survey.pin = v.pin;
                ctx.commit();
            }
            case SHOW_IN_SCAN -> showInScan(h.key());
            case RELEASE -> ringKey = Long.MIN_VALUE;
            case NEW_FINDS -> {
                // Index 0 always turns the filter on, index 1 always turns it off, and any other
                // index toggles it; every case jumps to the finds tab.
                newOnly = !newOnly || h.index() == 0;
                if (h.index() == 1) {
                    newOnly = false;
                }
                tab = 2;
                ledgerScroll = 0;
            }
            case WORKED -> {
                // Whether the key is already in the model's worked set decides between op 6 and op
                // 5, so the same control toggles.
                boolean done = model().worked.containsKey(h.key());
                send(done ? 6 : 5,
                        h.key(), SurveyArt.Kind.WORKED, h.key());
            }
            case FORGET -> {
                // Forget takes two clicks: the first arms the key for 3.0, and a second click on
                // the same key before the fuse runs out sends op 1. Clicking another key re-arms
                // for that key instead.
                if (armedFor > 0f && armedKey == h.key()) {
                    armedFor = 0f;
                    armedKey = Long.MIN_VALUE;
                    send(1, h.key(),
                            SurveyArt.Kind.FORGET, h.key());
                } else {
                    armedKey = h.key();
                    armedFor = 3.0f;
                }
            }
            case HIDE_BEFORE -> send(2, 0L,
                    SurveyArt.Kind.SHOW_ALL, 0L);
            case SHOW_ALL -> send(3, 0L,
                    SurveyArt.Kind.HIDE_BEFORE, 0L);
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The base view gets the drag first.
        if (super.mouseDragged(mx, my, button, dx, dy)) {
            return true;
        }
        if (pressed == null) {
            return false;
        }
        // travel is measured against the press point, not against the previous drag event.
        travel = Math.max(travel, Math.hypot(mx - downX, my - downY));
        if (pressed.kind() == SurveyArt.Kind.SCAN_FIELD) {
            // Drags under CLICK_SLOP are swallowed without moving the camera, so a slightly shaky
            // click still picks on release.
            if (travel < CLICK_SLOP) {
                return true;
            }
            SurveySettings v = view();
            if (pressButton == 0) {
                // Left-drag orbits. For example, dx 10 and dy 10 px add 5° of yaw (wrapped by
                // ScanCamera) and 4° of pitch, with pitch clamped to 0–90.
                v.yaw = (float) ScanCamera.wrap(v.yaw + dx * YAW_PER_PX);
                v.pitch = (float) Math.max(0, Math.min(90, v.pitch + dy * PITCH_PER_PX));
            } else {
                // Any other button pans.
                pan(dx, dy);
            }
            commit();
            return true;
        }

        // A drag across the log plot ranges a depth band.
        if (pressed.kind() == SurveyArt.Kind.LOG_PLOT && pressButton == 0) {
            bandAt(my, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        boolean consumed = super.mouseUp(mx, my, button);
        SurveyArt.Hit h = pressed;
        pressed = null;
        // The drag band ends with the press, so the next drag without a fresh click starts a new
        // band in bandAt.
        bandFrom = Double.NaN;
        // A release counts as a scan click only for the left button on the scan field with travel
        // under CLICK_SLOP; anything else is consumed if the base view used it or a press was
        // recorded.
        if (h == null || h.kind() != SurveyArt.Kind.SCAN_FIELD || button != 0
                || travel >= CLICK_SLOP) {
            return consumed || h != null;
        }
        long now = System.currentTimeMillis();
        // Two clicks within 350 ms reset the view. lastClick is pushed far back again so a third
        // quick click does not count as another double-click.
        if (now - lastClick < 350) {
            view().resetView();
            ringKey = Long.MIN_VALUE;
            lastClick = -4611686018427387904L;
            return true;
        }
        lastClick = now;
        // A single click picks the body under the cursor.
        pickAt(mx, my);
        return true;
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        SurveyArt.Hit h = hits.at(mx, my);
        Rect content = SurveyArt.content(area);
        if (h != null && h.kind() == SurveyArt.Kind.SCAN_FIELD) {
            zoomAt(mx, my, amount);
            return true;
        }
        // The wheel over the log shifts the slice window.
        if (h != null && h.kind() == SurveyArt.Kind.LOG_PLOT) {
            SurveySettings v = view();
            if (v.hasSlice()) {
                // Each notch shifts both slice ends by 4 blocks in the wheel's direction, whatever
                // the amount, so the band keeps its width. Without a slice the wheel is still
                // consumed.
                float step = (float) Math.signum(amount) * 4;
                v.sliceLo += step;
                v.sliceHi += step;
                commit();
            }
            return true;
        }
        // Scrolling the chip strip walks every target, whether or not it fits.
        if (tab == 2 && SurveyArt.findsLayout(content).chips().contains(mx, my)) {
            int n = SurveyArt.legendOrder(model().scene).size();
            // One chip is counted as shown, so the offset can reach n − 1 and every target can be
            // scrolled to the front.
            chipScroll = clampScroll(chipScroll - (int) Math.signum(amount), n, 1);
            return true;
        }
        if (tab == 2 && SurveyArt.findsLayout(content).table().contains(mx, my)) {
            int n = SurveyArt.finds(model()).size();
            int shown = SurveyArt.ledgerRows(SurveyArt.findsLayout(content).ledger());
            // The ledger moves 3 rows per notch. For example, 20 finds with 8 rows shown allow
            // offsets 0–12.
            ledgerScroll = clampScroll(ledgerScroll - (int) Math.signum(amount) * 3, n, shown);
            return true;
        }
        if (tab == 3 && SurveyArt.historyLayout(content).logCard().contains(mx, my)) {
            int n = model().scene.bowls.size();
            logScroll = clampScroll(logScroll - (int) Math.signum(amount), n, 3);
            return true;
        }
        if (tab == 3 && SurveyArt.historyLayout(content).rigsCard().contains(mx, my)) {
            int n = model().scene.rigs.size();
            rigScroll = clampScroll(rigScroll - (int) Math.signum(amount), n, 1);
            return true;
        }
        if (tab == 0 && SurveyArt.scanLayout(content).legend().contains(mx, my)) {
            int n = SurveyArt.legendOrder(model().scene).size();
            legendScroll = clampScroll(legendScroll - (int) Math.signum(amount), n, 1);
            return true;
        }
        return false;
    }

    /**
     * Clamps to 0..rows−shown. With rows 20 and shown 8, a value of 15 becomes 12 and −3 becomes
     * 0; when rows ≤ shown the result is always 0.
     */
    private static int clampScroll(int value, int rows, int shown) {
        return Math.max(0, Math.min(Math.max(0, rows - shown), value));
    }

    // --- helpers ------------------------------------------------------

    /** Which face the active tab maps to. */
    private Mk3Settings.FaceMode faceForTab() {
        return SurveyArt.faceFor(tab);
    }

    /**
     * If the tab's face is already showing, this returns to INSTRUMENTS and commits only the face.
     * Otherwise it sets the face and frames the wall, so the local page settings go up along with
     * it.
     */
    private void toggleFace() {
        Mk3Settings st = ctx.settings();
        if (st.faceMode == faceForTab()) {
            st.faceMode = Mk3Settings.FaceMode.INSTRUMENTS;
            ctx.commit();
        } else {
            st.faceMode = faceForTab();
            frameWall();
        }
    }

    /**
     * A legend row focuses a target; shift-click isolates it.
     */
    private void legend(String target, boolean shift) {
        SurveySettings v = view();
        SurveyArt.Model m = model();
        if (shift) {
            // Shift isolates: every other surveyed target, sorted and comma-joined, becomes the
            // hidden list. Shift-clicking the same row again while it is isolated clears the list.
            Set<String> others = new TreeSet<>(m.scene.targetsSurveyed());
            others.remove(target);
            String next = String.join(",", others);
            v.hidden = next.equals(v.hidden) ? "" : next;
            v.focus = "";
        } else {
            // A plain click toggles focus on the target and also unhides it if it was hidden, so a
            // focused target is never left invisible.
            v.focus = target.equals(v.focus) ? "" : target;
            Set<String> hidden = new TreeSet<>(SurveyArt.hiddenSet(v.hidden));
            if (hidden.remove(target)) {
                v.hidden = String.join(",", hidden);
            }
        }
        // Either change reshapes the finds list, so the selected row is dropped.
        selectedKey = Long.MIN_VALUE;
        commit();
    }

    /** A legend color swatch toggles visibility. */
    private void toggleHidden(String target) {
        SurveySettings v = view();
        Set<String> hidden = new TreeSet<>(SurveyArt.hiddenSet(v.hidden));
        // remove returning false means the target was visible, so it is hidden; hiding the focused
        // target also clears the focus.
        if (!hidden.remove(target)) {
            hidden.add(target);
            if (target.equals(v.focus)) {
                v.focus = "";
            }
        }
        v.hidden = String.join(",", hidden);
        commit();
    }

    /**
     * A depth-slice band on the log: click to suggest a CLICK_BAND-deep band,
     * drag to range one.
     */
    private void bandAt(double my, boolean fresh) {
        SurveyArt.Model m = model();
        if (m.scene.isEmpty()) {
            return;
        }
        // Converts the cursor's y into a depth on the log plot, using the same layout the painter
        // uses.
        double d = SurveyArt.logY(SurveyArt.logPlot(
                SurveyArt.depthLayout(SurveyArt.content(area)).log(),
                0.75f, SurveyArt.legendOrder(m.scene).size()), m.scene, my);
        SurveySettings v = view();
        // A fresh click centres a 16-row band on the rounded depth. For example, d 40.3 gives at
        // 40 and a slice of 32..47, which is 16 values inclusive.
        if (fresh || Double.isNaN(bandFrom)) {
            bandFrom = d;
            int at = (int) Math.round(d);
            v.sliceLo = at - CLICK_BAND / 2;
            v.sliceHi = at + CLICK_BAND / 2 - 1;
        } else if (Math.abs(d - bandFrom) >= 2) {
            v.sliceLo = (float) Math.floor(Math.min(d, bandFrom));
            v.sliceHi = (float) Math.ceil(Math.max(d, bandFrom));
        }
        commit();
    }

    // --- camera moves -------------------------------------------------

    private Rect field() {
        return SurveyArt.scanLayout(SurveyArt.content(area)).field();
    }

    private ScanCamera camera(SurveyArt.Model m) {
        return SurveyKit.camera(m.scene, field(), SurveyArt.pageScan(m));
    }

    private void setCentre(double[] at) {
        SurveySettings v = view();
        v.cx = (float) at[0];
        v.cy = (float) at[1];
        v.cz = (float) at[2];
    }

    /** Right-drag pans: the scene content follows the drag. */
    private void pan(double dx, double dy) {
        SurveyArt.Model m = model();
        if (m.scene.isEmpty()) {
            return;
        }
        Rect field = field();
        ScanCamera cam = camera(m);
        // The point opposite the drag offset becomes the new centre, so the scene content moves
        // with the cursor.
        setCentre(cam.unproject(field.centerX() - dx, field.centerY() - dy));
    }

    /** Zoom keeps the point under the cursor in place. */
    private void zoomAt(double mx, double my, double amount) {
        SurveyArt.Model m = model();
        if (m.scene.isEmpty() || amount == 0) {
            return;
        }
        SurveySettings v = view();
        ScanCamera cam = camera(m);
        // Scales by ZOOM_STEP per notch, so zoom 2 with amount 1 gives about 2.36, and with −1
        // about 1.69. The result is clamped to 0.5–12, and nothing changes once a limit is
        // reached.
        float nz = (float) Math.max(0.5, Math.min(12.0, v.zoom * Math.pow(ZOOM_STEP, amount)));
        if (nz == v.zoom) {
            return;
        }
        // The world point under the cursor is held fixed: a camera anchored at the cursor with the
        // new scale is built, and unprojecting the field centre through it gives the new centre.
        double[] keep = cam.unproject(mx, my);
        ScanCamera moved = new ScanCamera(cam.yaw, cam.pitch,
                cam.scale * nz / v.zoom, keep[0], keep[1], keep[2], mx, my);
        Rect field = field();
        setCentre(moved.unproject(field.centerX(), field.centerY()));
        v.zoom = nz;
        commit();
    }

    private void pickAt(double mx, double my) {
        SurveyArt.Model m = model();
        if (m.scene.isEmpty()) {
            return;
        }
        // Nothing changes when no body lies within PICK_REACH pixels of the click.
        SurveyScene.Body body = SurveyKit.pick(m.scene, field(), SurveyArt.pageScan(m),
                mx, my, PICK_REACH);
        if (body == null) {
            return;
        }
        focusCamera(m, body);
    }

    /**
     * Focus a body: ring it, zoom to its extent plus a 16-block margin, and
     * centre the camera on it.
     */
    private void focusCamera(SurveyArt.Model m, SurveyScene.Body body) {
        SurveySettings v = view();
        // The ring key uses the body's near coordinates, the same fields showInScan matches a key
        // against.
        ringKey = BlockPos.asLong(body.nearX, body.nearY, body.nearZ);
        Rect field = field();
        // Fit with the camera un-targeted so the fit is not computed toward
        // where the camera already sits.
        SurveyKit.Scan free = SurveyArt.pageScan(m);
        free.centre = null;
        free.zoom = 1.0;
        ScanCamera cam = SurveyKit.camera(m.scene, field, free);
        // Uses the largest extent plus one. For example, a body 10×4×6 gives bulk 11 and radius
        // 27; in a 200×150 field, fit = 150×0.36/27 = 2.0.
        double bulk = Math.max(Math.max(body.maxX - body.minX, body.maxZ - body.minZ),
                body.maxY - body.minY) + 1.0;
        double radius = bulk + 16.0;
        double fit = Math.min(field.w, field.h) * 0.36 / radius;
        // Focusing never zooms out: the result is at least the current zoom and at least 1, and
        // the fitted value is capped at 12.
        v.zoom = (float) Math.max(Math.max(1.0, v.zoom), Math.min(12.0, fit / cam.scale));
        setCentre(new double[]{body.cx, body.cy, body.cz});
        commit();
    }

    /**
     * SHOW IN SCAN: switch to the Scan tab and focus the body at that key.
     */
    private void showInScan(long key) {
        SurveyArt.Model m = model();
        // Decodes the block-long key and scans every layer; with no break, the last matching body
        // wins.
        int x = BlockPos.getX(key);
        int y = BlockPos.getY(key);
        int z = BlockPos.getZ(key);
        SurveyScene.Body found = null;
        for (SurveyScene.Layer l : m.scene.layers) {
            for (SurveyScene.Body b : l.bodies) {
                if (b.nearX == x && b.nearY == y && b.nearZ == z) {
                    found = b;
                }
            }
        }
        // An unknown key leaves the tab and camera unchanged.
        if (found == null) {
            return;
        }
        tab = 0;
        focusCamera(m, found);
    }
}
