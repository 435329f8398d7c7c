/*
 * Draws a full-window console for the container menu: a status bar along the top, a rail of six
 * stations down the left, and a content stage filled by whichever station is active. Each frame,
 * renderBackground hands off to renderBg, which clears the pending tooltip, tells the menu whether
 * Bind is showing, draws the bar and the rail, then runs the active station's drawer. render then
 * adds the inherited container output, an FE status widget and any tooltip gathered while drawing.
 * All rectangles come from the stage helpers and the window size, so hit tests and drawing must
 * use the same formulas.
 */
package com.alsator.vccmk2;

import com.alsator.power.client.FeStatusWidget;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import java.util.ArrayList;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The VCC Mk II console: a slim status bar and a left navigation rail around a content stage.
 * Everything here is drawn with fills and text.
 */
public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {
    /*
     * Renders the VCC Mk2 container screen's sensor, Bind and schematic panels from the menu's block
     * entity, and computes the layout those panels share. Sensor cells read each peripheral's state
     * and show it as a colour, a label and a tooltip. The Bind table draws eight engine rows whose
     * backings line up with the menu's real slot positions. The schematic helpers derive {x,y,w,h}
     * rectangles from the stage bounds, turn linked propeller positions into screen points through the
     * projection held in mixView, and fit a zoom to them. Every draw call accepts a null block entity
     * and draws those parts as empty.
     */

    /*
     * Renders the mixer page of the VccMk2 screen. It draws six view tabs, a blueprint schematic of
     * the bound engines and a nose-direction button. A side panel shows either the selected engine's
     * inspector or the role legend, with the axis list below it. drawMixer is the entry point and
     * calls the other drawing methods in layer order, so later layers paint over earlier ones. Three
     * fields carry state between frames: the view direction governs every projection, the selected row
     * picks inspector or legend, and the hovered axis turns on pulsing push previews. Propeller
     * offsets are turned from world blocks into a craft body frame (right, forward, up) using the nose
     * direction, and both the push arrows and the balance text are built from that frame.
     */

    /*
     * Draws the container screen for the craft console. It has a mix inspector that shows one engine
     * row's role bitmask and lets you toggle it, an axis preview, and a cockpit with a switch panel,
     * instruments and a pre-flight checklist. Every layout rectangle is an int array {x, y, width,
     * height} rebuilt each frame from the stage bounds, so the cockpit panel, switches and instrument
     * area all derive from controlBandRect and stay aligned. Craft state is read from the menu's block
     * entity on every draw, while the smoothed switch values persist on the screen between frames.
     */

    /*
     * Draws the ground-vehicle parts of the VccMk2 container screen and handles their clicks. These
     * are a drive dashboard (analog gauges, G-meter, inclinometer, gear stack, pedal bars, status
     * chips, fuel, trip stats, top-down wheel diagram) and the tactical switch panel. Dashboard
     * readings are eased in static fields that persist between frames and between screen instances.
     * Each draw measures its own dt from System.nanoTime, so drawCarDashboard is meant to run once per
     * rendered frame. drawSwitchPanel and handleSwitchPanelClick walk the same switchIds list and
     * cockpitSwitchRect layout, so what is drawn and what is clickable stay in step. Clicks become
     * numeric commands through send.
     */

    /*
     * Draws the cockpit control console of a container screen and turns mouse drags and clicks into
     * numbered messages sent through send. Each frame, the craft profile picks a set of control
     * definitions. These are laid out as columns, given defaults, seeded from the block entity's axis
     * demand and drawn with eased values. Drags update the stored values, which are then packed into
     * axis messages. Four fields are shared: ctlVal holds each control's target value in 0..1, ctlAnim
     * holds the eased value shown on screen, ctlOwned marks controls the player has dragged, and
     * dragCtl is the control being dragged. Ground profiles also get a row of five rotary selectors,
     * and clicking one sends the next mode value for the block entity.
     */

    /*
     * Client-side container screen for a vehicle control block that draws and handles three pages:
     * cockpit controls, an autopilot page and an advanced input-channel page. Every rectangle comes
     * from helper methods built on stageX/stageY/stageW/stageH, and the draw and click code call the
     * same helpers, so a hit test always matches what was drawn. The craft profile is read from the
     * menu's block entity and falls back to CUSTOM when there is no entity or no profile has been
     * chosen. The profile decides which axes, controls, autopilot settings and channels appear.
     * Cockpit changes go out through send or setVal, while autopilot settings live only in this
     * screen's fields.
     */

    /*
     * Draws and handles input for a container screen on a VccMk2Menu, where a left navigation column
     * picks one of six stations and left clicks go to that station's handler. A click either changes
     * screen-local state (station, mixer view, selected prop row, frequency target, payload toggles)
     * or sends a numbered action with one integer value to the server through VccMk2ActionPacket,
     * followed by a UI click sound. Rectangles come from shared geometry helpers and are recomputed on
     * every frame and every click, so the handlers hit-test the same offsets the drawing uses.
     */

    /**
     * BAR_H is both the status bar height and the stage top, and NAV_W is both the rail width and
     * the stage left edge; PAD is the inner margin of the stage.
     */
    private static final int BAR_H = 26, NAV_W = 152, PAD = 22;

    /**
     * Every palette entry carries a full alpha byte, so each fill fully covers whatever was drawn
     * beneath it.
     */
    private static final int BG = 0xFF0A0E13;

    private static final int BAR = 0xFF11161D;

    private static final int NAVBG = 0xFF0C1117;

    private static final int CARD = 0xFF161C25;

    /**
     * Selected nav items and selected profile cards both use this fill, paired with a GOLD
     * outline.
     */
    private static final int CARD_SEL = 0xFF24290F;

    private static final int SLOTBG = 0xFF05080C;

    private static final int BAND_A = 0xFF12171F, BAND_B = 0xFF0D1219;

    private static final int GOLD = 0xFFF0CD78;

    private static final int GOLD_DK = 0xFF8A6E3C;

    private static final int CYAN = 0xFF78E6CD;

    private static final int AMBER = 0xFFF5C064;

    private static final int GREEN = 0xFF7BD68A;

    private static final int RED = 0xFFE07070;

    private static final int TXT = 0xFFE2E7ED;

    private static final int DIM = 0xFF8A95A0;

    private static final int GREY = 0xFF39414C;

    /**
     * Declaration order sets each station's slot on the rail through navItemY; the sub text is
     * shown only for stations that have no live subtitle, which in drawNav is ADVANCED.
     */
    private enum Station {
    HANGAR("Hangar", "craft setup"),
    BIND("Bind", "hardware"),
    MIXER("Mixer", "roles & mixing"),
    COCKPIT("Cockpit", "fly & test"),
    AUTO("Auto", "autopilot"),
    ADVANCED("Advanced", "power user");

        final String label, sub;

        Station(String label, String sub) {
            this.label = label;
            this.sub = sub;
        }
    }

    private enum MixView { TOP, BOTTOM, FRONT, REAR, LEFT, RIGHT }

    private enum CtlType { LEVER, LEVER_C, WHEEL, STICK, SHIFTER }

    private record Ctl(String id, String label, CtlType type, int x, int y, int w, int h, String[] detents) {}

	/**
	 * The index order is the axis number used throughout: 0 throttle, 1 vertical, 2 yaw, 3 pitch,
	 * 4 roll. It matches the cases in mixAxisPushLocal and the special cases in mixBalanceText and
	 * mixBalanceWarn, so reordering it would mislabel them.
	 */
	private static final String[] AXES = { "Throttle", "Vertical", "Yaw", "Pitch", "Roll" };

    /**
     * Instance state, so every newly opened screen starts on the Hangar.
     */
    private Station active = Station.HANGAR;

    /**
     * Reset to false by drawHangar whenever the chosen profile differs from lastSeenProfile, so a
     * new choice brings the plan back.
     */
    private boolean proposalDismissed;

    private VccMk2CraftProfile lastSeenProfile;

    /**
     * Projection currently shown by the schematic, starting at TOP; mixProjectLocal reads it, so
     * every computed node position depends on it.
     */
    private MixView mixView = MixView.TOP;

    /**
     * Selected prop node index from the schematic (0 to 7), or -1 for no selection; role buttons
     * only respond while this row has a linked propeller card.
     */
    private int mixSelRow = -1;

    /**
     * Axis index into AXES being previewed, or -1; clicking the same axis button again returns it
     * to -1.
     */
    private int mixPreviewAxis = -1;

    /**
     * Animation progress values handed to drawToggle; aux1Anim is shared by the handbrake and
     * gear toggles, and hornAnim drives the horn toggle.
     */
    private float armAnim;

    private float modeAnim;

    private float stabAnim;

    private float aux0Anim;

    private float aux1Anim;

    private float hornAnim;

    private boolean aux0On, aux1On;

	/**
	 * Last profile seen by drawCockpit, reassigned whenever the current profile differs.
	 */
	private VccMk2CraftProfile auxProfile;

    /**
     * Target value per control id, always clamped to 0..1 by setVal. A stick keeps its second axis
     * under id+"_y".
     */
    private final Map<String, Float> ctlVal = new HashMap<>();

    /**
     * Eased value per id as drawn. It trails ctlVal through ease.
     */
    private final Map<String, Float> ctlAnim = new HashMap<>();

    /**
     * Set when a press lands on a non-shifter cockpit control, so later pointer updates know which
     * control to move.
     */
    private Ctl dragCtl;

    /**
     * Once an id is added by updateCtl, seedHeldControl stops copying the block entity's demand
     * into it.
     */
    private final Set<String> ctlOwned = new HashSet<>();

    /**
     * Being static, these dashboard values are shared by every instance and outlive closing and
     * reopening the screen.
     */
    private static float dashSpeedMps, dashRpm, dashThrottle, dashBrake, dashAccelG, dashLatG;

    /**
     * Trip distance in metres and peak speed in km/h; being static they outlive the screen, and
     * both grow only while armed.
     */
    private static double dashTripM, dashTopKmh;

    /**
     * Last frame's smoothed speed and heading, used to turn per-frame differences into
     * accelerations.
     */
    private static float dashPrevSpeedMps, dashPrevHeading;

    /**
     * Zero means no frame has been drawn yet, which makes the first dt default to 1/60 s.
     */
    private static long dashLastNanos;

    /**
     * Option tables for the autopilot settings. The matching index fields step through them on
     * each click and wrap back to the first entry.
     */
    private static final int[] AUTO_APPROACH = {100, 150, 200, 300, 500, 800};

    private static final int[] AUTO_ANNOUNCE = {50, 100, 200, 250, 500, 1000};

    private static final double[] AUTO_REVERSE = {2.0, 3.0, 4.0, 5.0, 7.0, 10.0};

    private static final int[] AUTO_EVADE = {12, 18, 24, 30, 36};

    /**
     * The index into this array is autoSource, and 0 means the autopilot is off.
     */
    private static final String[] AUTO_SRC = {"OFF", "FALLBACK", "NAV TABLE", "PATHFINDER"};

    private int autoSource = 0;

    /**
     * Cruise position as a fraction along the auto station's cruise track, rewritten while
     * autoDragCruise is set.
     */
    private float autoCruise = 0.4F;

    /**
     * An index of 2 starts each setting at approach 200, announce 200, reverse 4.0 s and evade 24.
     */
    private int autoApproach = 2, autoAnnounce = 2, autoReverse = 2, autoEvade = 2;

    private boolean autoPfOpen = true;

    /**
     * Set when the cruise row is pressed, marking that a cruise drag is under way.
     */
    private boolean autoDragCruise;

    private int bindTypeMenuRow = -1;

    /**
     * Filled while the frame is drawn and shown by render after everything else; null or empty
     * means no tooltip this frame.
     */
    private List<Component> pendingTip;

    // channel * 2 + half of the freq slot waiting for an item, -1 if none
    private int activeFreqTarget = -1;

    /**
     * Payload toggles live only in this screen; flipping them sends no packet.
     */
    private boolean bombSafety;

    private boolean bayOpen;

    /**
     * Millisecond timestamp of the last accepted drop; it starts at 0, so the flash window has
     * long passed until the first drop.
     */
    private long dropFlash;

    /**
     * Both vanilla labels are pushed far off-screen, and renderLabels is empty as well, so only
     * the console's own text appears.
     */
    public VccMk2Screen(VccMk2Menu menu, Inventory inv, Component title) { super(menu, inv, title); this.titleLabelY = -9999; this.inventoryLabelY = -9999; }

    /**
     * Runs after super.init, which would otherwise center the image; the container then spans the
     * whole window at the origin, so its coordinates are screen coordinates.
     */
    @Override protected void init() { super.init(); this.imageWidth = width; this.imageHeight = height; this.leftPos = 0; this.topPos = 0; }

    /**
     * The console never pauses a single-player game while open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * The stage is the window minus the bar and the rail, e.g. an 854×480 window gives a stage at
     * (152, 26) sized 702×454.
     */
    private int stageX() { return NAV_W; }

    private int stageY() { return BAR_H; }

    private int stageW() { return width - NAV_W; }

    private int stageH() { return height - BAR_H; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);
        renderTooltip(g, mouseX, mouseY);
        VccMk2BlockEntity feBe = menu.blockEntity();
        // The container spans the window, so the power panel goes at the foot of the rail, below
        // its last station item, where nothing else is drawn.
        if (feBe != null) FeStatusWidget.draw(g, font, 8, Math.max(navItemY(Station.values().length), height - 40),
                NAV_W - 18, feBe.feConsumer());
        // Drawn last so the tooltip sits above the console and the container contents.
        if (pendingTip != null && !pendingTip.isEmpty()) g.renderComponentTooltip(font, pendingTip, mouseX, mouseY);
    }

    /**
     * The vanilla background pass is replaced by the full console drawing, so there is no dimming
     * layer.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) { renderBg(g, delta, mouseX, mouseY); }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) { /* drawn in renderBg */ }

    protected void renderBg(GuiGraphics g, float delta, int mx, int my) {
        // Cleared first so a tooltip only shows while something was hovered in this same pass.
        pendingTip = null;
        // Sent to the menu every frame before drawing, so the menu always reflects the station
        // currently on screen.
        menu.setBindActive(active == Station.BIND);
        g.fill(0, 0, width, height, BG);
        drawStatusBar(g);
        drawNav(g, mx, my);
        switch (active) {
            case HANGAR -> drawHangar(g, mx, my);
            case BIND -> drawBind(g, mx, my);
            case MIXER -> drawMixer(g, mx, my);
            case COCKPIT -> drawCockpit(g, mx, my);
            case AUTO -> drawAuto(g, mx, my);
            case ADVANCED -> drawAdvanced(g, mx, my);
            default -> drawPlaceholder(g);
        }
    }

    // --- Status bar ---------------------------------------------------------------------------

    private void drawStatusBar(GuiGraphics g) {
        g.fill(0, 0, width, BAR_H, BAR);
        // One-pixel gold rule along the bar's bottom row.
        g.fill(0, BAR_H - 1, width, BAR_H, GOLD_DK);
        g.drawString(font, "VCC Mk II", 12, 9, GOLD, false);
        VccMk2BlockEntity be = menu.blockEntity();
        // Falls back to "Console" when there is no block entity or no profile has been chosen yet.
        String craft = "▸ " + (be != null && be.profileChosen() ? be.profile().label() : "Console");
        int x = 96;
        g.drawString(font, craft, 92, 9, DIM, false);
        x += font.width(craft) + 12;
        // assisted defaults to true without a block entity, while armed and auto default to false.
        boolean armed = be != null && be.armed(), auto = be != null && be.autoMode(), assisted = be == null || be.assisted();
        // Same test as ready in drawNav: a profile plus at least one bound propeller, one bound
        // governor and one assigned engine.
        boolean live = be != null && be.profileChosen() && be.boundPropellerCount() > 0 && be.boundGovernorCount() > 0 && be.assignedEngineCount() > 0;
        // Armed wins over live: armed gives LIVE, otherwise live gives READY, otherwise SETUP.
        badge(g, x, 6, armed ? "LIVE" : (live ? "READY" : "SETUP"), armed ? GREEN : (live ? CYAN : AMBER));
        // Right-side badges are placed right to left; rx moves left by each badgeRight result plus
        // a 6px gap.
        int rx = width - 12;
        String mode = auto ? "AUTO" : "MANUAL";
        rx -= badgeRight(g, rx, 7, mode, auto ? GREEN : CYAN) + 6;
        rx -= badgeRight(g, rx, 7, armed ? "ARMED" : "STANDBY", armed ? GREEN : AMBER) + 6;
        badgeRight(g, rx, 7, assisted ? "ASSIST" : "DIRECT", assisted ? CYAN : AMBER);
    }

    // --- Navigation ---------------------------------------------------------------------------

    private void drawNav(GuiGraphics g, int mx, int my) {
        g.fill(0, BAR_H, NAV_W, height, NAVBG);
        // One-pixel gold border on the rail's last column, next to the stage.
        g.fill(NAV_W - 1, BAR_H, NAV_W, height, GOLD_DK);
        VccMk2BlockEntity be = menu.blockEntity();
        boolean chosen = be != null && be.profileChosen();
        int propN = be != null ? be.boundPropellerCount() : 0;
        int govN = be != null ? be.boundGovernorCount() : 0;
        int mAssigned = be != null ? be.assignedEngineCount() : 0;
        boolean armedV = be != null && be.armed(), autoV = be != null && be.autoMode();
        boolean ready = chosen && propN > 0 && govN > 0 && mAssigned > 0;
        Station[] all = Station.values();
        for (int i = 0; i < all.length; i++) {
            int y = navItemY(i);
            // The hover box is 134px wide (NAV_W − 18) and 36px tall; items sit 44px apart, which
            // leaves an 8px gap.
            boolean sel = all[i] == active, hot = inRect(mx, my, 8, y, NAV_W - 18, 36);
            if (sel) { g.fill(8, y, NAV_W - 10, y + 36, CARD_SEL); g.renderOutline(8, y, NAV_W - 18, 36, GOLD); }
            else if (hot) g.fill(8, y, NAV_W - 10, y + 36, CARD);
            String sub; int subColor;
            switch (all[i]) {
                // be.profile() is only reached when chosen is true, which already implies a
                // non-null block entity.
                case HANGAR -> { sub = chosen ? be.profile().label() : "choose craft"; subColor = chosen ? GREEN : AMBER; }
                case BIND -> {
                    // Both card counts positive shows the engine row count; both zero shows "no
                    // cards"; exactly one of them bound shows "incomplete".
                    if (propN > 0 && govN > 0) { sub = be.boundRowCount() + " engines"; subColor = GREEN; }
                    else if (propN <= 0 && govN <= 0) { sub = "no cards"; subColor = DIM; }
                    else { sub = "incomplete"; subColor = AMBER; }
                }
                // Precedence: any assigned engine counts as roled, else bound propellers mean
                // roles are still needed, else binding comes first.
                case MIXER -> { if (mAssigned > 0) { sub = mAssigned + " roled"; subColor = GREEN; } else if (propN > 0) { sub = "needs roles"; subColor = AMBER; } else { sub = "bind first"; subColor = DIM; } }
                case COCKPIT -> { if (armedV) { sub = "ARMED"; subColor = GREEN; } else if (ready) { sub = "ready"; subColor = CYAN; } else { sub = "not ready"; subColor = DIM; } }
                case AUTO -> { sub = autoV ? "engaged" : "off"; subColor = autoV ? GREEN : DIM; }
                // Reached only by ADVANCED, which shows its fixed subtitle.
                default -> { sub = all[i].sub; subColor = DIM; }
            }
            g.drawString(font, all[i].label, 20, y + 7, sel ? GOLD : TXT, false);
            g.drawString(font, sub, 20, y + 20, subColor, false);
            // A 6×6 status dot drawn in the subtitle's color.
            g.fill(131, y + 13, 137, y + 19, subColor);
            // Uses the same rectangle as the hover test, so the highlight and the tooltip always
            // match.
            tip(mx, my, 8, y, NAV_W - 18, 36, all[i].label, navTip(all[i]));
        }
    }

    private static String[] navTip(Station s) {
        return switch (s) {
            case HANGAR -> new String[]{"Pick your craft type and check readiness."};
            case BIND -> new String[]{"Link propeller and governor cards to engines.", "AUTO pulls cards, MANUAL places exact ones."};
            case MIXER -> new String[]{"Give each engine a role and test every axis.", "Arrows show how each engine pushes the craft."};
            case COCKPIT -> new String[]{"Fly the craft, arm and work the controls."};
            case AUTO -> new String[]{"Autopilot source and cruise tuning."};
            case ADVANCED -> new String[]{"Input channel frequencies and payload."};
        };
    }

    /**
     * Top of rail item i: 40 clears the 26px bar by 14px, e.g. ADVANCED at index 5 starts at 260
     * and ends at 296.
     */
    private int navItemY(int i) { return 40 + i * 44; }

    // --- Station: Hangar (craft setup + guided plan) ------------------------------------------

    // ---- Hangar layout helpers ----
    private int[] profileCardRect(int i) {
        // Two columns across 56% of the stage's inner width, with card height capped at 70.
        // Example with a 702×454 stage: gridW = (int)(658 × 0.56) = 368, cw = (368 − 12) / 2 =
        // 178, ch = min(70, 304 / 4) = 70, so card 3 sits at x0 + 190, y0 + 82.
        int x0 = stageX() + PAD, y0 = stageY() + 56;
        int gridW = (int) ((stageW() - PAD * 2) * 0.56), gap = 12;
        // The divide by 4 matches four rows, since the exhaustive switch in planLine shows eight
        // profiles in two columns.
        int cw = (gridW - gap) / 2, ch = Math.min(70, (stageH() - 150) / 4);
        return new int[]{x0 + (i % 2) * (cw + gap), y0 + (i / 2) * (ch + gap), cw, ch};
    }

    private void drawHangar(GuiGraphics g, int mx, int my) {
        VccMk2BlockEntity be = menu.blockEntity();
        int x0 = stageX() + PAD, y0 = stageY() + 22;
        g.drawString(font, "Hangar  ·  Craft Setup", x0, y0 - 6, TXT, false);
        g.drawString(font, "Pick what you built. The computer plans the rest.", x0, y0 + 8, DIM, false);

        // Seconds on a clock that wraps every 1,000,000 ms, which keeps the animation phase a
        // small double.
        double t = (System.currentTimeMillis() % 1_000_000) / 1000.0;
        VccMk2CraftProfile[] profs = VccMk2CraftProfile.values();
        VccMk2CraftProfile profile = be != null && be.profileChosen() ? be.profile() : null;
        for (int i = 0; i < profs.length; i++) {
            int[] r = profileCardRect(i);
            boolean sel = profs[i] == profile, hot = inRect(mx, my, r[0], r[1], r[2], r[3]);
            g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], sel ? CARD_SEL : CARD);
            g.renderOutline(r[0], r[1], r[2], r[3], sel || hot ? GOLD : GOLD_DK);
            // Animated craft icon.
            int iw = Math.min(r[3] - 14, 46), ix = r[0] + 10, iy = r[1] + (r[3] - iw) / 2;
            // Icon side is min(card height − 14, 46), centered vertically; a 70px card gives 46.
            g.fill(ix, iy, ix + iw, iy + iw, 0xFF0B0F14);
            g.renderOutline(ix, iy, iw, iw, sel ? GOLD : GOLD_DK);
            VccMk2CockpitArt.drawProfileIcon(g, profs[i], ix + 3, iy + 3, iw - 6, iw - 6,
                    t, sel || hot, sel ? GOLD : (hot ? CYAN : DIM));
            // Text.
            int tx = ix + iw + 12;
            g.drawString(font, profs[i].label(), tx, r[1] + r[3] / 2 - 9, sel ? GOLD : TXT, false);
            g.drawString(font, profs[i].sub(), tx, r[1] + r[3] / 2 + 2, DIM, false);
            tip(mx, my, r[0], r[1], r[2], r[3], profs[i].label() + "  (" + profs[i].sub() + ")", planLine(profs[i]), whyLine(profs[i]));
        }

        // Right: readiness checklist.
        int px = stageX() + PAD + (int) ((stageW() - PAD * 2) * 0.56) + 24, pw = (stageX() + stageW() - PAD) - px, py = stageY() + 50;
        // The column x above repeats the formula in hangarSensorRect; both must change together or
        // the sensor cells drift out of the panel.
        panel(g, px, py, pw, 150);
        g.drawString(font, "READINESS", px + 12, py + 10, GOLD, false);
        int propN = be != null ? be.boundPropellerCount() : 0, govN = be != null ? be.boundGovernorCount() : 0;
        boolean shipOn = be != null && be.isOnContraption();
        readyRow(g, px + 12, py + 32, profile != null, profile != null ? "Profile: " + profile.label() : "Pick a craft profile");
        readyRow(g, px + 12, py + 52, propN > 0, propN + " propeller card" + (propN == 1 ? "" : "s") + " bound");
        readyRow(g, px + 12, py + 72, govN > 0, govN + " governor card" + (govN == 1 ? "" : "s") + " bound");
        readyRow(g, px + 12, py + 92, shipOn, shipOn ? "On a contraption" : "Place on an assembled craft");
        // Unlike the status bar's READY, arming readiness here does not ask for assigned engines
        // or a contraption.
        boolean canArm = profile != null && propN > 0 && govN > 0;
        readyRow(g, px + 12, py + 112, canArm, canArm ? "Ready to arm" : "Bind hardware to arm");

        // Sensors panel.
        int spy = py + 162;
        // Placed 12px below the 150px checklist panel; hangarSensorRect relies on this 162 offset.
        panel(g, px, spy, pw, 92);
        g.drawString(font, "SENSORS", px + 12, spy + 10, GOLD, false);
        g.drawString(font, "Aim a Display Link from sensor to VCC", px + 64, spy + 11, DIM, false);
        for (int i = 0; i < 4; i++) drawHangarSensorCell(g, be, i, mx, my);

        // Arm + mode at the bottom of the right column.
        boolean armed = be != null && be.armed(), auto = be != null && be.autoMode();
        // Buttons start 12px below the 92px sensor panel; bw splits the column into two halves
        // with a 12px gap.
        int by = spy + 104, bw = (pw - 12) / 2;
        button(g, px, by, bw, 26, armed ? "DISARM" : "ARM OUTPUT", armed ? RED : GOLD, mx, my);
        button(g, px + bw + 12, by, bw, 26, auto ? "MODE: AUTO" : "MODE: MANUAL", auto ? GREEN : CYAN, mx, my);
        tip(mx, my, px, by, bw, 26, armed ? "Disarm" : "Arm Output", armed ? "Outputs are live, click to make safe." : "Go live so controls drive the craft.");
        tip(mx, my, px + bw + 12, by, bw, 26, auto ? "Auto Mode" : "Manual Mode", auto ? "Autopilot is driving." : "You are flying by hand.");

        // Bottom left: proposal card.
        int propY = stageY() + stageH() - 86;
        if (profile != null) {
            // Seeing a new profile re-opens the plan even if an earlier one was dismissed.
            if (profile != lastSeenProfile) { lastSeenProfile = profile; proposalDismissed = false; }
            if (!proposalDismissed) drawProposal(g, profile, propY, mx, my);
            else g.drawString(font, "Plan accepted. Next: open Bind and bind your cards.", x0, propY + 30, DIM, false);
        } else {
            g.drawString(font, "No profile yet. Pick one above to see the plan.", x0, propY + 30, DIM, false);
        }
    }

    private void drawProposal(GuiGraphics g, VccMk2CraftProfile profile, int py, int mx, int my) {
        // Spans the stage's inner width, 72px tall, drawn at stage bottom − 86 so 14px remain
        // below it.
        int px = stageX() + PAD, pw = stageW() - PAD * 2, ph = 72;
        g.fill(px, py, px + pw, py + ph, 0xFF12211B);
        g.renderOutline(px, py, pw, ph, GREEN);
        g.drawString(font, "PLAN", px + 12, py + 10, GREEN, false);
        g.drawString(font, planLine(profile), px + 12, py + 30, TXT, false);
        g.drawString(font, "Why: " + whyLine(profile), px + 12, py + 48, DIM, false);
        // Right-aligned pair: CHANGE ends 12px inside the card and ACCEPT ends 8px before CHANGE
        // starts.
        button(g, px + pw - 250, py + 38, 110, 24, "ACCEPT", GREEN, mx, my);
        button(g, px + pw - 132, py + 38, 120, 24, "CHANGE", DIM, mx, my);
    }

    /**
     * No default branch, so adding a profile constant fails to compile until it gets a plan line
     * here.
     */
    private static String planLine(VccMk2CraftProfile p) {
        return switch (p) {
            case AIRSHIP -> "Lift props for Vertical, main props for Throttle, differential for Yaw.";
            case MULTIROTOR -> "Mix all rotors for Throttle / Pitch / Roll / Yaw, stabilized hover.";
            case PLANE -> "Props for Throttle; map fins as elevator / rudder / ailerons.";
            case VTOL -> "Blend rotor hover with vectored forward thrust for transition.";
            case OTOMOBIL -> "Drive the wheels and steer the front axle.";
            case TANK -> "Throttle plus differential track speed for turning.";
            case BOAT -> "Thrust forward, yaw by differential or rudder.";
            case CUSTOM -> "Nothing assumed; you assign every role in the Mixer.";
        };
    }

    /**
     * Chooses between two fixed explanations using only isGround.
     */
    private static String whyLine(VccMk2CraftProfile p) {
        return p.isGround() ? "Ground vehicle: control is wheel drive + steering, not free-body thrust."
                : "Roles come from each actuator's position and thrust direction around the center of mass.";
    }

    private void readyRow(GuiGraphics g, int x, int y, boolean ok, String text) {
        // A check mark when the condition holds, a warning sign otherwise, with the text dimmed in
        // the failing case.
        g.drawString(font, ok ? "✔" : "⚠", x, y, ok ? GREEN : AMBER, false);
        g.drawString(font, text, x + 16, y, ok ? TXT : DIM, false);
    }

    /**
     * Indexed by sensor family 0..3, the same index passed to sensorState and the other per-family
     * getters. SENSOR_ABBR and SENSOR_UNLOCKS are parallel to it, and the cockpit strip loops over
     * exactly four entries.
     */
    private static final String[] SENSOR_NAMES = {"Gimbal", "Altitude", "Velocity", "Nav Table"};

    /**
     * Parallel to SENSOR_NAMES and SENSOR_UNLOCKS: index i is the same sensor in all three arrays.
     */
    private static final String[] SENSOR_ABBR = {"GMB", "ALT", "VEL", "NAV"};

    /**
     * Unlock text used as the tooltip body in the Hangar cell and as the third tooltip line in the
     * cockpit strip.
     */
    private static final String[] SENSOR_UNLOCKS = {
            "Unlocks stabilized attitude (self-leveling).",
            "Unlocks altitude hold and the ALT readout.",
            "Unlocks true ground speed on the gauges.",
            "Unlocks Auto heading and waypoint guidance."};

    /**
     * Four cells in two columns, starting 26px below the sensor panel's top, 28px tall with 2px
     * between rows. Example with a 702-wide stage: px = 566, pw = 266, cw = (242 − 8) / 2 = 117,
     * so cell 3 sits at (703, 294).
     */
    private int[] hangarSensorRect(int i) {
        int px = stageX() + PAD + (int) ((stageW() - PAD * 2) * 0.56) + 24;
        int pw = (stageX() + stageW() - PAD) - px, py = stageY() + 50;
        int gx = px + 12, gw = pw - 24, gy = py + 162 + 26, gh = 28, gap = 8;
        int cw = (gw - gap) / 2, col = i % 2, row = i / 2;
        return new int[]{gx + col * (cw + gap), gy + row * (gh + 2), cw, gh};
    }

    // -- Sensor Hangar: one full cell per peripheral (Gimbal/Altitude/Velocity/NavTable) ----

    /** One Hangar row: status dot + name + status (connected / bound-lost / none). */
    private void drawHangarSensorCell(GuiGraphics g, VccMk2BlockEntity be, int family, int mx, int my) {
        // Cell bounds as {x, y, w, h}; the same rectangle drives the background, the hover test
        // and the tooltip.
        int[] r = hangarSensorRect(family);
        // A missing block entity is treated as state 0, so the cell draws as unbound.
        int state = be != null ? be.sensorState(family) : 0;     // 0 none / 1 connected / 2 lost
        // Manual means an explicit bound position exists; it picks LINK over AUTO, enables the
        // hover highlight and selects the tooltip hint.
        boolean manual = be != null && be.sensorManualPos(family) != null;
        BlockPos eff = be != null ? be.sensorEffectivePos(family) : null;
        boolean connected = state == 1;
        boolean hover = inRect(mx, my, r[0], r[1], r[2], r[3]);
        // Same colour mapping as the cockpit strip, so the two views agree; change both together.
        int stateColor = connected ? GREEN : state == 2 ? RED : GREY;

        // The hover highlight appears only on manually bound cells, the ones the tooltip describes
        // as clickable to clear.
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3],
                hover && manual ? CARD : BAR);
        g.renderOutline(r[0], r[1], r[2], r[3], hover && manual ? stateColor : GOLD_DK);

        // Status dot
        g.fill(r[0] + 6, r[1] + 6, r[0] + 12, r[1] + 12, stateColor);
        // The outline is the state colour dimmed to 60%, giving the dot a darker rim.
        g.renderOutline(r[0] + 6, r[1] + 6, 6, 6, dim(stateColor, 0.6));

        g.drawString(this.font, SENSOR_NAMES[family], r[0] + 18, r[1] + 3,
                connected ? TXT : DIM, false);

        String line2;
        int line2Color;
        if (connected) {
            // The mode prefix is followed by the offset from the VCC, e.g. a manual sensor 3
            // blocks along +X and 1 up gives "LINK (+3, +1, +0)"; with no effective position, or
            // an offset too large for relText, only the prefix remains.
            line2 = (manual ? "LINK " : "AUTO ") + (eff != null ? relText(be, eff) : "");
            line2Color = GREEN;
        } else if (state == 2) {
            line2 = "LOST";
            line2Color = RED;
        } else {
            line2 = "none";
            line2Color = GREY;
        }
        g.drawString(this.font, line2, r[0] + 18, r[1] + 14, line2Color, false);

        // The tooltip gets the cell rectangle and mouse position; its last line depends on whether
        // the binding is manual.
        tip(mx, my, r[0], r[1], r[2], r[3],
                SENSOR_NAMES[family] + " sensor", SENSOR_UNLOCKS[family],
                manual ? "Bound by Display Link. Click to clear."
                        : "Aim a Display Link from the sensor to this VCC.");
    }

    // -- Cockpit status strip: four small connectivity cells ---------------------------------

    /** Draws the four sensor cells right-aligned in the header band. Colour mirrors the
     *  Hangar dot: green when connected, red when lost, dim grey when unbound. */
    private void drawCockpitSensorStrip(GuiGraphics g, VccMk2BlockEntity be, int mx, int my) {
        // Four 42-px cells with 6-px gaps give totalW = 4*42 + 3*6 = 186.
        int cellW = 42, gap = 6;
        int n = 4;
        int totalW = n * cellW + (n - 1) * gap;
        // Right-aligns the strip with a 22-px margin from the stage's right edge.
        int x0 = stageX() + stageW() - 22 - totalW;
        int y0 = stageY() + 10;
        for (int i = 0; i < 4; i++) {
            int cx = x0 + i * (cellW + gap);
            int state = be != null ? be.sensorState(i) : 0;
            boolean connected = state == 1;
            int color = connected ? GREEN : state == 2 ? RED : GREY;
            g.fill(cx, y0, cx + cellW, y0 + 14, BAR);
            // Connected cells get a dimmed green outline; others keep the bronze frame.
            g.renderOutline(cx, y0, cellW, 14, connected ? dim(color, 0.7) : GOLD_DK);
            // Small filled square dot
            g.fill(cx + 4, y0 + 5, cx + 9, y0 + 10, color);
            g.drawString(this.font, SENSOR_ABBR[i], cx + 13, y0 + 3,
                    connected ? TXT : DIM, false);

            String headline = SENSOR_NAMES[i] + " sensor";
            String body = connected ? "Connected."
                    : state == 2 ? "Bound but offline."
                    : "Not linked. Bind in the Hangar.";
            // Tooltip lines are the sensor name, the connection status and then the unlock text.
            tip(mx, my, cx, y0, cellW, 14, headline, body, SENSOR_UNLOCKS[i]);
        }
    }

    // -- Engines & Bind ----------------------------------------------------------------------
    // A graphic drop-targeted table: 8 equal rows x 6 columns spanning the stage width; the
    // slot positions come from the menu, so the table lines up with the menu's slots.

    /** Y of the inventory dock panel. */
    private int bindDockTop() { return 260; }

    /** Y of the bulk BIND ALL / CLEAR ALL buttons and the count line, just above the dock. */
    private int bindFooterY() { return 244; }

    // table geometry: {x, width, tableY, rowH}
    private int[] bindTableGeom() {
        // The table is inset 22 px on each side, so its width is the stage width minus 44.
        int x = stageX() + 22;
        int w = stageW() - 44;
        // Rows start at y 82 and are 20 px tall, so the eight rows end at 242, just above the
        // footer at bindFooterY.
        return new int[]{x, w, 82, 20};
    }

    /**
     * Row item Y comes from the menu so the drawn backings sit under the real slots.
     */
    private int bindRowItemY(int r) { return VccMk2Menu.rowItemY(r); }

    private int bindColPart() { return 196; }

    private int bindColOut()  { return 240; }

    private int bindColType() { return 302; }

    private int bindColRole() { return 380; }

    private int[] partSlotXY(int r) { return VccMk2Menu.partSlotXY(r); }

    private int[] outSlotXY(int r, int s) { return VccMk2Menu.outSlotXY(r, s); }

// 1 output OR 2 freq
    /**
     * The x of 302 must equal bindColType; the box starts 1 px above the item row and is 18 px
     * tall, matching a slot backing.
     */
    private int[] bindTypeRect(int r) { return new int[]{302, VccMk2Menu.rowItemY(r) - 1, 70, 18}; }

    private int[] dockSlotXY(int i) { return VccMk2Menu.dockSlotXY(i); }

    private void drawBind(GuiGraphics g, int mx, int my) {
        // May be null; every helper below accepts that and draws empty rows.
        VccMk2BlockEntity be = menu.blockEntity();
        int[] tg = bindTableGeom();
        int x = tg[0], w = tg[1], tableY = tg[2], rowH = tg[3];
        int xRight = x + w;

        // Title + engine count
        g.drawString(this.font, "Bind  ·  Hardware", x, stageY() + 12, TXT, false);
        int count = be != null ? be.boundRowCount() : 0;
        // The count uses boundRowCount; the badge turns green once at least one row is bound.
        badge(g, xRight - 100, stageY() + 10, count + " / 8 ENGINES", count > 0 ? GREEN : DIM);
        g.drawString(this.font,
                "Drag linked cards from your inventory. Switch a row to REDSTONE to drive a burner or jet by frequency.",
                x, stageY() + 28, DIM, false);

        // Column headers
        int colHeadY = tableY - 12;
        // The OK column sits 18 px in from the table's right edge; its header is shifted 4 px left
        // to centre over the 8-px indicator.
        int colOk = xRight - 18;
        g.drawString(this.font, "#", x + 6, colHeadY, DIM, false);
        g.drawString(this.font, "PART", bindColPart(), colHeadY, GOLD, false);
        g.drawString(this.font, "OUTPUT", bindColOut(), colHeadY, GOLD, false);
        g.drawString(this.font, "TYPE", bindColType(), colHeadY, GOLD, false);
        g.drawString(this.font, "ROLES", bindColRole(), colHeadY, GOLD, false);
        g.drawString(this.font, "OK", colOk - 4, colHeadY, GOLD, false);
        g.fill(x, colHeadY + 11, xRight, colHeadY + 12, GOLD_DK);

        for (int r = 0; r < 8; r++) {
            int y = tableY + r * rowH;
            // Stripes are rowH - 2 tall, leaving a 2-px gap between rows, and alternate shade by
            // row parity.
            g.fill(x, y, xRight, y + rowH - 2, r % 2 == 0 ? BAND_A : BAND_B);
            int iY = bindRowItemY(r);

            // Row numbers are shown 1-based.
            g.drawString(this.font, Integer.toString(r + 1), x + 6, iY + 4, DIM, false);
            drawBindRow(g, be, r, mx, my, colOk);
        }

        // Bulk actions just above the dock, with the count line to their left
        int fy = bindFooterY();
        int[] counts = inventoryCardCounts();
        g.drawString(this.font, counts[0] + " propeller, " + counts[1] + " governor cards in inventory",
                x, fy + 3, DIM, false);
        // CLEAR ALL sits at xRight - 112 and BIND ALL 114 px further left, each 108 wide, leaving
        // a 6-px gap; each tip uses the same rectangle as its button, so move both together.
        button(g, xRight - 226, fy, 108, 14, "BIND ALL", GREEN, mx, my);
        tip(mx, my, xRight - 226, fy, 108, 14, "Bind All", "Auto-fill empty kinetic rows from your inventory.");
        button(g, xRight - 112, fy, 108, 14, "CLEAR ALL", RED, mx, my);
        tip(mx, my, xRight - 112, fy, 108, 14, "Clear All", "Return every card and frequency to you.");

        // The dock backing is drawn last, after the table and footer.
        drawBindDock(g, x, xRight, mx, my);
    }

    private void drawBindRow(GuiGraphics g, VccMk2BlockEntity be, int r, int mx, int my, int colOk) {
        // Redstone is false when the block entity is null, so a null entity always takes the
        // kinetic branch, whose every access is guarded. The redstone branch can dereference be
        // directly because reaching it implies be is non-null.
        boolean redstone = be != null && be.isRedstoneEngine(r);
        int iY = bindRowItemY(r);

        // -- PART: a graphic card slot ---------------------------------------------------------
        boolean slotted = be != null && !be.cards().getStackInSlot(VccMk2BlockEntity.propSlot(r)).isEmpty();
        // Linked needs the card in the part slot to carry a position; a slotted but unlinked card
        // shows amber instead of green.
        boolean linked = be != null && be.linkedPos(VccMk2BlockEntity.propSlot(r), "FccPropellerCard") != null;
        int[] ps = partSlotXY(r);
        // Green when linked, amber when slotted but unlinked, bronze when empty; only an empty
        // slot shows the "+" hint.
        slotBack(g, ps[0], ps[1], linked ? GREEN : slotted ? AMBER : GOLD_DK, !slotted);
        // The hint area is the 18x18 backing, 1 px outside the 16x16 item.
        if (!slotted) tip(mx, my, ps[0] - 1, ps[1] - 1, 18, 18, "Part (engine " + (r + 1) + ")",
                "Drag a propeller card here. Right-click the part in-world first to link its position.");

        // -- OUTPUT: a governor slot in kinetic, frequency slots in redstone -------------------
        boolean routed;
        if (redstone) {
            // In redstone mode the row counts as routed once it has a frequency.
            routed = be.hasEngineFreq(r);
            for (int s = 0; s < 2; s++) {
                int[] os = outSlotXY(r, s);
                boolean filled = !be.engineFreqStack(r, s).isEmpty();
                slotBack(g, os[0], os[1], filled ? CYAN : GOLD_DK, !filled);
                if (!filled) tip(mx, my, os[0] - 1, os[1] - 1, 18, 18, "Frequency " + (s + 1),
                        "Drag any item here to set the redstone frequency the VCC transmits on.");
            }
            // The meter sits right after the second frequency slot; since this branch only runs
            // when redstone is true, its active flag is just routed.
            drawMockSignal(g, outSlotXY(r, 1)[0] + 18, iY, redstone && routed);
        } else {
            boolean govSlotted = be != null && !be.cards().getStackInSlot(VccMk2BlockEntity.govSlot(r)).isEmpty();
            // Kinetic routing depends on hasGovernor, not on the slot being filled, so a slotted
            // card that is not a valid governor stays amber.
            routed = be != null && be.hasGovernor(r);
            int[] os = outSlotXY(r, 0);
            slotBack(g, os[0], os[1], routed ? GREEN : govSlotted ? AMBER : GOLD_DK, !govSlotted);
            if (!govSlotted) tip(mx, my, os[0] - 1, os[1] - 1, 18, 18, "Governor (engine " + (r + 1) + ")",
                    "Drag a governor card here so the VCC can drive this engine's RPM.");
        }

        // -- TYPE toggle ------------------------------------------------------------------------
        int[] tr = bindTypeRect(r);
        boolean tHover = inRect(mx, my, tr[0], tr[1], tr[2], tr[3]);
        int accent = redstone ? CYAN : GOLD;
        g.fill(tr[0], tr[1], tr[0] + tr[2], tr[1] + tr[3], tHover ? CARD : BAR);
        g.renderOutline(tr[0], tr[1], tr[2], tr[3], accent);
        String typeText = redstone ? "REDSTONE" : "KINETIC";
        // Centres the label horizontally in the 70-px toggle.
        g.drawString(this.font, typeText, tr[0] + (tr[2] - font.width(typeText)) / 2, tr[1] + 5, accent, false);
        tip(mx, my, tr[0], tr[1], tr[2], tr[3], "Output type",
                redstone ? "Redstone: transmits 0-15 on a frequency. Click for kinetic."
                         : "Kinetic: drives a governor's RPM. Click for redstone.");

        // -- ROLES colour dots -------------------------------------------------------------------
        drawBindRoles(g, be, r, bindColRole(), iY + 4);

        // -- OK: linked AND routed ----------------------------------------------------------------
        g.fill(colOk, iY + 4, colOk + 8, iY + 12,
                linked && routed ? GREEN : !linked && !routed ? GREY : AMBER);
    }

    /** An item-slot backing outlined in {@code tint}; an empty slot shows a "+" hint. */
    private void slotBack(GuiGraphics g, int x, int y, int tint, boolean empty) {
        // The backing is 18x18, one pixel around the 16x16 item area.
        g.fill(x - 1, y - 1, x + 17, y + 17, SLOTBG);
        g.renderOutline(x - 1, y - 1, 18, 18, tint);
        if (empty) g.drawString(this.font, "+", x + 5, y + 4, GREY, false);
    }

    /** A pulsing signal meter beside a redstone frequency slot. */
    private void drawMockSignal(GuiGraphics g, int x, int y, boolean active) {
        int w = 16, h = 6, by = y + 5;
        g.fill(x, by, x + w, by + h, SLOTBG);
        g.renderOutline(x, by, w, h, GOLD_DK);
        // Takes wall-clock milliseconds modulo 1,000,000, so t stays in seconds between 0 and 1000
        // and repeats every 1000 s.
        double t = (System.currentTimeMillis() % 1_000_000L) / 1000.0;
        // When active, the level swings between 8 and 14 of 15. Adding x to the phase ties the
        // pulse to the meter's horizontal position.
        int fill = active ? (int) (8 + 6 * (0.5 + 0.5 * Math.sin(t * 1.3 + x))) : 0;
        // Scales the level to the 14-px interior, e.g. level 14 gives 13 px and level 8 gives 7
        // px; an inactive meter fills 0 and draws no bar.
        int filled = (int) ((w - 2) * (fill / 15.0));
        if (filled > 0) g.fill(x + 1, by + 1, x + 1 + filled, by + h - 1, active ? CYAN : GREY);
    }

    /** The inventory dock panel: a header and the backing for the 36 player slots. */
    private void drawBindDock(GuiGraphics g, int x, int xRight, int mx, int my) {
        int dy = bindDockTop();
        // A 1-px divider 4 px above the dock header.
        g.fill(x, dy - 4, xRight, dy - 3, GOLD_DK);
        g.drawString(this.font, "YOUR INVENTORY", x, dy, GOLD, false);

        // 36 slots cover the main inventory and hotbar; positions come from the menu so the
        // backings match the real slots.
        for (int i = 0; i < 36; i++) {
            int[] xy = dockSlotXY(i);
            g.fill(xy[0] - 1, xy[1] - 1, xy[0] + 17, xy[1] + 17, SLOTBG);
            g.renderOutline(xy[0] - 1, xy[1] - 1, 18, 18, GOLD_DK);
        }
    }

    private void drawBindRoles(GuiGraphics g, VccMk2BlockEntity be, int row, int x, int y) {
        if (be == null) return;
        // Each set bit corresponds to a VccMk2Role bit; an empty mask shows a dash instead.
        int mask = be.rowRoleMask(row);
        if (mask == 0) {
            g.drawString(this.font, "-", x, y, GREY, false);
            return;
        }
        int px = x;
        // Draws one dot per set bit in ASSIGNABLE order, 9 px apart; set bits belonging to no
        // assignable role draw nothing.
        for (VccMk2Role r : VccMk2Role.ASSIGNABLE) {
            if ((mask & r.bit()) != 0) {
                g.fill(px, y - 1, px + 6, y + 6, r.color());
                g.renderOutline(px, y - 1, 6, 7, dim(r.color(), 0.6));
                px += 9;
            }
        }
        // A red "!" follows the dots when the row has roles but hasOutput is false.
        if (!be.hasOutput(row)) g.drawString(this.font, "!", px + 2, y, RED, false);
    }

    private static String relText(VccMk2BlockEntity be, BlockPos p) {
        BlockPos o = be.getBlockPos();
        int dx = p.getX() - o.getX(), dy = p.getY() - o.getY(), dz = p.getZ() - o.getZ();
        // If any axis is more than 999 blocks away, the offset is dropped and the label shows only
        // its mode prefix.
        if (Math.abs(dx) > 999 || Math.abs(dy) > 999 || Math.abs(dz) > 999) return "";
        return "(" + sign(dx) + ", " + sign(dy) + ", " + sign(dz) + ")";
    }

    private static String sign(int v) {
        // Negative values already carry their minus sign, so only positive values get a "+"; zero
        // prints as "0".
        return (v > 0 ? "+" : "") + v;
    }

    /** Counts propeller and governor cards in the player's main inventory + hotbar.
     *  Returns {propellers, governors}. Drives the Bind count line. */
    private int[] inventoryCardCounts() {
        int prop = 0, gov = 0;
        Player p = Minecraft.getInstance().player;
        if (p != null) {
            // Only the items list is scanned, so offhand and armour slots are not counted.
            for (ItemStack s : p.getInventory().items) {
                // Adds stack counts, so a stack of 4 propeller cards adds 4.
                if (s.getItem() instanceof PropellerCardItem) prop += s.getCount();
                else if (s.getItem() instanceof GovernorCardItem) gov += s.getCount();
            }
        }
        return new int[]{prop, gov};
    }

    // -- schematic view ----------------------------------------------------------------------
    // The schematic is the main canvas; the side panel sits to its right.

    private int[] mixSchematicRect() {
        int x = stageX() + 22;
        int y = stageY() + 64;                  // below the view button row
        // 60% of the stage width; the rest goes to the side panel.
        int w = (int) ((stageW() - 44) * 0.6);
        // The schematic starts 64 px below the stage top and stops 22 px above its bottom.
        int h = stageH() - 64 - 22;           // leaves the footer area
        return new int[]{x, y, w, h};
    }

    /** The side panel to the right of the schematic: {x,y,w,h}. */
    private int[] mixSideRect() {
        int[] sc = mixSchematicRect();
        // A 20-px gutter separates the side panel from the schematic.
        int x = sc[0] + sc[2] + 20;
        // The panel runs to the same 22-px right margin used by the other sections.
        int w = stageX() + stageW() - 22 - x;
        return new int[]{x, sc[1], w, sc[3]};
    }

    /** The AXES block parked at the side panel's bottom. */
    private int[] mixAxesRect() {
        int[] p = mixSideRect();
        int h = 116;
        // A fixed 116-px block aligned to the panel's bottom edge.
        return new int[]{p[0], p[1] + p[3] - h, p[2], h};
    }

    /** A VIEW projection button: {x,y,w,h} in the schematic toolbar row. */
    private int[] mixViewBtnRect(int n) {
        int[] sc = mixSchematicRect();
        int gap = 6;
        // Six buttons with five 6-px gaps share the schematic width, e.g. 249 px gives (249 - 30)
        // / 6 = 36 px each.
        int bw = (sc[2] - gap * 5) / 6;
        // The toolbar row sits at stageY + 40, above the schematic top at stageY + 64.
        return new int[]{sc[0] + n * (bw + gap), stageY() + 40, bw, 18};
    }

    /** One AXES button: {x,y,w,h} inside the AXES rect. */
    private int[] mixAxisBtnRect(int n) {
        int[] a = mixAxesRect();
        int gap = 6;
        // Keeps 12 px of padding on each side and splits the rest among the AXES.length buttons
        // and their gaps.
        int bw = (a[2] - 24 - gap * (AXES.length - 1)) / AXES.length;
        return new int[]{a[0] + 12 + n * (bw + gap), a[1] + 28, bw, 22};
    }

    /** A POWER ROLE toggle button, in a two-column grid on the side panel. */
    private int[] mixRoleBtnRect(int i) {
        int[] p = mixSideRect();
        int gap = 8;
        int bw = (p[2] - 24 - gap) / 2;
        int bh = 22;
        // i % 2 picks the column and i / 2 the row; e.g. i = 3 lands in column 1, row 1, i.e. 104
        // + 30 px below the panel top.
        return new int[]{p[0] + 12 + (i % 2) * (bw + gap), p[1] + 104 + (i / 2) * (bh + gap), bw, bh};
    }

    /** The AUTO button, just above the AXES block. */
    private int[] mixAutoBtnRect() {
        int[] p = mixSideRect();
        int[] a = mixAxesRect();
        // A 26-px-tall full-width button whose bottom edge sits 12 px above the AXES block.
        return new int[]{p[0] + 12, a[1] - 12 - 26, p[2] - 24, 26};
    }

    /** Projects a ground-plane offset (right, nose-ward, height) to {h, v} for the active
     *  projection. Top view: +H right, +V toward the nose. Bottom and rear mirror H. */
    private double[] mixProjectLocal(double right, double fwd, double height) {
        // An exhaustive switch over the view enum; a new view constant needs its own case here.
        return switch (mixView) {
            case TOP    -> new double[]{right, fwd};
            case BOTTOM -> new double[]{-right, fwd};
            case FRONT  -> new double[]{right, height};
            case REAR   -> new double[]{-right, height};
            case LEFT   -> new double[]{fwd, height};
            case RIGHT  -> new double[]{-fwd, height};
        };
    }

    /** Projects a centred world offset (dx, dy, dz) for the active view, relative to the nose. */
    private double[] mixHV(VccMk2BlockEntity be, double dx, double dy, double dz) {
        Direction n = be.noseDirection();
        // Turns world X/Z into nose-relative axes. With the nose north (stepZ = -1), an engine at
        // dx = 2, dz = -3 gives right = 2 and fwd = 3; with the nose east (stepX = 1), right = dz
        // and fwd = dx.
        double ns = n.getStepX(), ew = n.getStepZ();
        return mixProjectLocal(dx * -ew + dz * ns, dx * ns + dz * ew, dy);
    }

    /**
     * Fit-to-content "camera": scale from the largest projected engine offset, centred on
     * the section's centre.
     *
     * @return {scale, cx, cy}
     */
    private double[] mixScaleCenter(int[] s) {
        VccMk2BlockEntity be = menu.blockEntity();
        // Starting at 1.0 avoids dividing by zero and limits the zoom when there are no engines or
        // they all sit at the origin.
        double maxExtent = 1.0;
        if (be != null) {
            BlockPos origin = be.getBlockPos();
            for (int i = 0; i < 8; i++) {
                BlockPos p = be.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
                if (p == null) continue;
                double[] hv = mixHV(be, p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ());
                maxExtent = Math.max(maxExtent, Math.max(Math.abs(hv[0]), Math.abs(hv[1])));
            }
        }
        // Fit engines within the section, but clamp the zoom between 6 and 46 px per block.
        double scale = Math.max(6.0, Math.min((Math.min(s[2], s[3]) / 2.0 - 40.0) / maxExtent, 46.0));
        // The section centre is where the VCC block itself projects.
        return new double[]{scale, s[0] + s[2] / 2.0, s[1] + s[3] / 2.0};
    }

    /** Screen positions for the placed engines ({x,y}, or null), nudging apart collisions.
     *  Uses the {@link #mixScaleCenter} framing. */
    private int[][] mixNodePositions(int[] s) {
        // Eight entries, one per engine row; unlinked rows stay null.
        int[][] pos = new int[8][];
        VccMk2BlockEntity be = menu.blockEntity();
        if (be == null) return pos;
        double[] sc = mixScaleCenter(s);          // {scale, cx, cy}
        BlockPos origin = be.getBlockPos();
        for (int i = 0; i < 8; i++) {
            BlockPos p = be.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
            if (p == null) { pos[i] = null; continue; }
            double[] hv = mixHV(be, p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ());
            int x = (int) Math.round(sc[1] + hv[0] * sc[0]);
            // Projected V grows upward while screen y grows downward, hence the subtraction.
            int y = (int) Math.round(sc[2] - hv[1] * sc[0]);   // +V goes up
            // Shift right (wrapping down a row at the edge) while overlapping an earlier node.
            for (int j = 0; j < i; j++) {
                if (pos[j] == null) continue;
                int tries = 0;
                // Nodes overlap when both axis distances are under 16 px; each earlier node allows
                // at most 8 shifts, after which the overlap is left as is.
                while (Math.abs(pos[j][0] - x) < 16 && Math.abs(pos[j][1] - y) < 16 && tries++ < 8) {
                    x += 14;
                    // Stepping 14 px past the right limit (20 px inside the edge) backs off 28 px
                    // and drops one 14-px row.
                    if (x > s[0] + s[2] - 20) { x -= 28; y += 14; }
                }
            }
            pos[i] = new int[]{x, y};
        }
        return pos;
    }

	private void drawMixer(GuiGraphics g, int mx, int my) {
		VccMk2BlockEntity te = menu.blockEntity();
		int ox = stageX() + 22;
		g.drawString(font, "Mixer  ·  Roles & Mixing", ox, stageY() + 12, TXT, false);
		// A null block entity counts as zero engines, which also keeps drawMixNodes, which
		// dereferences te, from running.
		int count = te != null ? te.boundPropellerCount() : 0;
		g.drawString(font, count > 0
						? "Every engine gets a role. Auto-assign first, then tap any node to fine-tune."
						: "Bind propeller cards in the Bind station, then come back to assign roles.",
				ox, stageY() + 26, DIM, false);

		// view selector: six view-direction tabs
		MixView[] views = MixView.values();
		// The labels must stay in the same order as MixView so that tab i shows and selects
		// views[i]; the loop bound of 6 assumes both have six entries.
		String[] labels = { "Top", "Bottom", "Front", "Rear", "Left", "Right" };
		for (int i = 0; i < 6; i++) {
			int[] vb = mixViewBtnRect(i);
			boolean on = views[i] == mixView;
			boolean hover = inRect(mx, my, vb[0], vb[1], vb[2], vb[3]);
			g.fill(vb[0], vb[1], vb[0] + vb[2], vb[1] + vb[3],
					on ? CARD_SEL : (hover ? CARD : BAR));
			g.renderOutline(vb[0], vb[1], vb[2], vb[3], on ? GOLD : GOLD_DK);
			g.drawString(font, labels[i], vb[0] + (vb[2] - font.width(labels[i])) / 2, vb[1] + 5,
					on ? GOLD : DIM, false);
		}

		// schematic panel
		int[] sc = mixSchematicRect();
		g.fill(sc[0], sc[1], sc[0] + sc[2], sc[1] + sc[3], 0xFF080C11);
		g.renderOutline(sc[0], sc[1], sc[2], sc[3], GOLD_DK);
		drawMixGrid(g, sc, te);

		if (count == 0) {
			String a = "No engines bound yet.";
			String b = "Open Bind and link your propeller cards.";
			g.drawString(font, a, sc[0] + (sc[2] - font.width(a)) / 2, sc[1] + sc[3] / 2 - 12, DIM, false);
			g.drawString(font, b, sc[0] + (sc[2] - font.width(b)) / 2, sc[1] + sc[3] / 2 + 2, GREY, false);
		} else {
			drawMixCraftBody(g, sc, te);
			drawMixNodes(g, sc, te, mx, my);
		}
		// Drawn after the body and nodes so the nose button paints over them.
		drawMixNose(g, sc, te, mx, my);
		int[] side = mixSideRect();
		// A selection only counts while its slot still has a linked propeller card; otherwise it
		// is cleared here during drawing and the legend is shown instead.
		boolean inspecting = mixSelRow >= 0 && te != null && te.linkedPos(VccMk2BlockEntity.propSlot(mixSelRow), "FccPropellerCard") != null;
		if (inspecting) drawMixInspector(g, side, te, mx, my);
		else { mixSelRow = -1; drawMixLegend(g, side, te, mx, my); }
		drawMixAxes(g, side, mx, my);
	}

	/** A plain blueprint grid with the view's name in the lower corner. */
	private void drawMixGrid(GuiGraphics g, int[] sc, VccMk2BlockEntity te) {
		int x0 = sc[0], y0 = sc[1], w = sc[2], h = sc[3];
		int grid = 0xFF121821;
		for (int x = x0; x <= x0 + w; x += 24) g.fill(x, y0, x + 1, y0 + h, grid);
		for (int y = y0; y <= y0 + h; y += 24) g.fill(x0, y, x0 + w, y + 1, grid);
		String lab = switch (mixView) { case TOP -> "TOP VIEW"; case BOTTOM -> "BOTTOM VIEW"; case FRONT -> "FRONT VIEW"; case REAR -> "REAR VIEW"; case LEFT -> "LEFT VIEW"; case RIGHT -> "RIGHT VIEW"; };
		g.drawString(font, lab, x0 + 8, y0 + h - 14, GREY, false);
	}

	/** Sketches the craft as a flat body outline from the node bounding box, with a
	 *  wedge on the nose side and the center-of-mass marker. */
	private void drawMixCraftBody(GuiGraphics g, int[] sc, VccMk2BlockEntity te) {
		int[][] p = mixNodePositions(sc);
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE, count = 0;
		for (int[] q : p) {
			if (q == null) continue;
			count++;
			minx = Math.min(minx, q[0]); maxx = Math.max(maxx, q[0]);
			miny = Math.min(miny, q[1]); maxy = Math.max(maxy, q[1]);
		}
		// With no placed nodes the bounds stay at their MAX/MIN sentinels, so nothing is drawn.
		if (count == 0) return;
		int pad = 22;
		// The box is padded 22 px around the nodes and then clamped inside the panel. It stays 6
		// px from the sides, 26 px from the top so it clears the nose button (which ends 26 px
		// down), and 18 px from the bottom where the view label sits.
		int fx0 = Math.max(sc[0] + 6, minx - pad), fy0 = Math.max(sc[1] + 26, miny - pad);
		int fx1 = Math.min(sc[0] + sc[2] - 6, maxx + pad), fy1 = Math.min(sc[1] + sc[3] - 18, maxy + pad);
		int section = 0x1AF0CD78; // inside the hull
		int cx = (fx0 + fx1) / 2, cy = (fy0 + fy1) / 2;
		double[] localUp = mixProjectLocal(0, 1, 0); // the craft's nose in screen space
		// Screen y grows downward, so the projected y is negated. Only the signs are kept, which
		// picks one of four wedge sides, or none when forward projects to zero.
		int sx = (int) Math.signum(localUp[0]), sy = (int) Math.signum(-localUp[1]);
		int len = 22; // wedge depth
		// flat wedge on the nose side
		if (sy < 0) drawWedge(g, cx, fy0, (fx1 - fx0) / 2, len, 0, -1, section);
		else if (sy > 0) drawWedge(g, cx, fy1, (fx1 - fx0) / 2, len, 0, 1, section);
		else if (sx > 0) drawWedge(g, fx1, cy, (fy1 - fy0) / 2, len, 1, 0, section);
		else if (sx < 0) drawWedge(g, fx0, cy, (fy1 - fy0) / 2, len, -1, 0, section);
		// The wedge starts on the body's edge and extends outward, so it does not overlap the
		// translucent body fill.
		g.fill(fx0, fy0, fx1, fy1, section);
		g.renderOutline(fx0, fy0, fx1 - fx0, fy1 - fy0, GOLD_DK);
		// nose label or orientation hint at the tip
		if (sx == 0 && sy == 0) {
			// the nose points along the view axis
			String hint = mixView == MixView.FRONT ? "nose toward you" : "tail toward you";
			g.drawString(font, hint, cx - font.width(hint) / 2, fy0 - 12, GOLD, false);
		} else {
			// The label sits 6 px past the wedge tip. For a 100 px wide box with the nose to the
			// right, ax = cx + 50 + 22 + 6 = cx + 78.
			int ax = cx + sx * ((fx1 - fx0) / 2 + len + 6);
			int ay = cy + sy * ((fy1 - fy0) / 2 + len + 6);
			g.drawString(font, "NOSE", ax - font.width("NOSE") / 2, ay - 4, GOLD, false);
		}
		// center of mass, projected
		double[] c = mixScaleCenter(sc);
		// Elements 1 and 2 of mixScaleCenter's result are used as the marker's screen x and y.
		int ccx = (int) Math.round(c[1]), ccy = (int) Math.round(c[2]);
		g.fill(ccx - 5, ccy, ccx + 5, ccy + 1, GOLD);
		g.fill(ccx, ccy - 5, ccx + 1, ccy + 5, GOLD);
		g.drawString(font, "CoM", ccx + 7, ccy - 11, GOLD_DK, false);
	}

	/** Tapering flat wedge of half-width {@code spreadHalf} starting at (cx, cy), extending
	 *  {@code len} px along (dirX, dirY) where exactly one of them is ±1. */
	private void drawWedge(GuiGraphics g, int cx, int cy, int spreadHalf, int len, int dirX, int dirY, int color) {
		// Wedges that are too narrow or have zero length are skipped, so the loop below never
		// divides by a zero len.
		if (spreadHalf < 2 || len < 1) return;
		for (int step = 0; step < len; step++) {
			// The half-width tapers linearly toward zero. With spreadHalf 40 and len 22, step 0
			// gives 40, step 11 gives 20 and step 21 gives 1.
			int half = (int) (spreadHalf * (1.0 - (double) step / len));
			if (half < 1) continue;
			if (dirY != 0) {
				int y = cy + dirY * step;
				g.fill(cx - half, y, cx + half, y + 1, color);
			} else {
				int x = cx + dirX * step;
				g.fill(x, cy - half, x + 1, cy + half, color);
			}
		}
	}

	private int[] mixNoseBtnRect() {
		int[] sc = mixSchematicRect();
		// A 114 by 18 button inset 8 px from the panel's top and right edges (sc[2] - 122 + 114 =
		// sc[2] - 8).
		return new int[]{ sc[0] + sc[2] - 122, sc[1] + 8, 114, 18 };
	}

	private void drawMixNose(GuiGraphics g, int[] sc, VccMk2BlockEntity te, int mx, int my) {
		int[] r = mixNoseBtnRect();
		boolean hover = inRect(mx, my, r[0], r[1], r[2], r[3]);
		g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hover ? CARD : 0xE60C1117);
		g.renderOutline(r[0], r[1], r[2], r[3], hover ? GOLD : GOLD_DK);
		String dir = te != null ? noseName(te.noseDirection()) : "-";
		g.drawString(font, "Nose " + dir, r[0] + 8, r[1] + 5, GOLD, false);
		g.drawString(font, "↻", r[0] + r[2] - 13, r[1] + 5, hover ? GOLD : DIM, false);
	}

	private static String noseName(Direction d) {
		// Horizontal directions get a compass letter and their world axis; vertical ones fall back
		// to the direction's own name.
		return switch (d) { case NORTH -> "N (-Z)"; case SOUTH -> "S (+Z)"; case EAST -> "E (+X)"; case WEST -> "W (-X)"; default -> d.getName(); };
	}

	private void drawMixNodes(GuiGraphics g, int[] sc, VccMk2BlockEntity te, int mx, int my) {
		int[][] p = mixNodePositions(sc);
		long now = System.currentTimeMillis();
		// pulse swings between 0 and 1 with a period of about 1.13 s (2π × 180 ms).
		double pulse = 0.5 + 0.5 * Math.sin(now / 180.0); // drives the push pulse
		for (int i = 0; i < 8; i++) {
			if (p[i] == null) continue;
			int cx = p[i][0], cy = p[i][1];
			// te is non-null here because drawMixer calls this method only when the bound count is
			// above zero.
			int mask = te.rowRoleMask(i);
			int color = primaryColor(mask);
			// push preview: ring the engines the hovered axis drives and draw their push
			boolean hot = mixPreviewAxis >= 0 && axisRowResponds(te, i, mixPreviewAxis);
			if (hot) {
				int pad = (int) (5 * pulse);
				// The ring is drawn before the node square so the square covers its inside; pad
				// grows it by up to 5 px on each side.
				g.renderOutline(cx - 12 - pad, cy - 12 - pad, 24 + pad * 2, 24 + pad * 2, CYAN);
				drawMixPush(g, te, i, cx, cy);
			}
			g.fill(cx - 9, cy - 9, cx + 9, cy + 9, dim(color, 0.34));
			g.renderOutline(cx - 9, cy - 9, 18, 18, color);
			String num = Integer.toString(i + 1);
			g.drawString(font, num, cx - font.width(num) / 2 + 1, cy - 3, BG, false);
			// assigned-role pips
			if (mask == 0) {
				g.drawString(font, "-", cx + 11, cy - 3, GREY, false);
			} else {
				// Pips stack downward from the node's top edge, 6 px apart, one for each assigned
				// role in ASSIGNABLE order.
				int py = cy - 9;
				for (VccMk2Role role : VccMk2Role.ASSIGNABLE) {
					if ((mask & role.bit()) == 0) continue;
					g.fill(cx + 11, py, cx + 17, py + 5, role.color());
					py += 6;
				}
			}
			// unwired warning
			if (mask != 0 && !te.hasOutput(i)) {
				g.drawString(font, "!", cx - 2, cy - 20, RED, false);
				g.renderOutline(cx - 10, cy - 10, 20, 20, RED);
			}
			// selection mark, or hover highlight
			if (i == mixSelRow) {
				g.renderOutline(cx - 11, cy - 11, 22, 22, GOLD);
				g.renderOutline(cx - 12, cy - 12, 24, 24, GOLD);
			} else if (inRect(mx, my, cx - 9, cy - 9, 18, 18)) {
				g.renderOutline(cx - 11, cy - 11, 22, 22, TXT);
			}
			tip(mx, my, cx - 9, cy - 9, 18, 18, "Engine " + (i + 1), roleSummary(mask), whyRow(mask));
		}
	}

	private static int primaryColor(int mask) {
		// The first role in PRIORITY order that the mask holds sets the node colour; an empty mask
		// gives grey.
		for (VccMk2Role role : VccMk2Role.PRIORITY) if ((mask & role.bit()) != 0) return role.color();
		return 0xFF4A525C;
	}

	/** One engine answers to an axis when any of its roles mixes it. */
	private static boolean axisRowResponds(VccMk2BlockEntity te, int slot, int axis) {
		for (VccMk2Role r : VccMk2Role.ASSIGNABLE) if (te.hasRole(slot, r) && axisResponds(axis, r)) return true;
		return false;
	}

	/** Push direction of one engine under one axis, in craft body coordinates
	 *  (x = right, y = forward, z = up); null when the engine does not respond. */
	private double[] mixAxisPushLocal(VccMk2BlockEntity te, int slot, int axis) {
		if (te == null || !axisRowResponds(te, slot, axis)) return null;
		BlockPos prop = te.linkedPos(VccMk2BlockEntity.propSlot(slot), "FccPropellerCard");
		if (prop == null) return null;
		BlockPos core = te.getBlockPos();
		Direction nose = te.noseDirection();
		// Offsets are whole-block differences from the core to the linked propeller.
		double wx = prop.getX() - core.getX(), wz = prop.getZ() - core.getZ(); // world offsets
		double wy = prop.getY() - core.getY();
		// world -> body: right = -stepZ * wx + stepX * wz, fwd = stepX * wx + stepZ * wz
		double px = wx * -nose.getStepZ() + wz * nose.getStepX();
		double pz = wx * nose.getStepX() + wz * nose.getStepZ();
		return switch (axis) {
			case 0 -> new double[]{0, 1, 0}; // forward
			case 1 -> new double[]{0, 0, 1}; // up
			// Yaw pushes along the turning tangent of the offset, (-forward, right), without
			// normalizing. An engine 3 forward pushes (-3, 0, 0), to the left, and one at the
			// center gives a zero vector.
			case 2 -> new double[]{-pz, px, 0};
			// Pitch pushes engines ahead of center up and those behind it down. Roll pushes
			// right-side engines down and left-side ones up. Engines on the dividing line get a
			// zero vector.
			case 3 -> new double[]{0, 0, Math.signum(pz)};
			case 4 -> new double[]{0, 0, -Math.signum(px)};
			default -> null;
		};
	}

	/** Body-space direction pointing from the schematic toward the viewer. */
	private double[] mixViewNormalLocal() {
		return switch (mixView) {
			case TOP -> new double[]{0, 0, 1};
			case BOTTOM -> new double[]{0, 0, -1};
			case FRONT -> new double[]{0, 1, 0};
			case REAR -> new double[]{0, -1, 0};
			case LEFT -> new double[]{-1, 0, 0};
			case RIGHT -> new double[]{1, 0, 0};
		};
	}

	/** Push arrow on one engine node: projected direction when it has a screen
	 *  component, a ring swelling toward or away from the eye when the push
	 *  runs along the view axis. */
	private void drawMixPush(GuiGraphics g, VccMk2BlockEntity te, int slot, int cx, int cy) {
		double[] local = mixAxisPushLocal(te, slot, mixPreviewAxis);
		if (local == null) return;
		double[] s = mixProjectLocal(local[0], local[1], local[2]);
		// The projected vector is normalized here, so an unnormalized yaw push still yields a unit
		// arrow. A length below 0.05 is treated as lying along the view axis.
		double len = Math.hypot(s[0], s[1]);
		double t = System.currentTimeMillis() / 1000.0;
		if (len > 0.05) {
			drawAxisArrow(g, cx, cy, s[0] / len, -s[1] / len, t); // flip y: up is -y on screen
		} else {
			double[] n = mixViewNormalLocal();
			// The dot product with the view normal sets the ring's direction. When it is also
			// under 0.05, as for a zero push, nothing is drawn.
			double depth = local[0] * n[0] + local[1] * n[1] + local[2] * n[2]; // + toward the viewer
			if (Math.abs(depth) > 0.05) drawMixOutOfPlane(g, cx, cy, depth > 0, t);
		}
	}

	/** Screen-plane arrow from the node edge along (dx, dy), with a dot
	 *  travelling from the shaft start toward the tip. */
	private void drawAxisArrow(GuiGraphics g, int cx, int cy, double dx, double dy, double t) {
		int gap = 11, len = 15;
		// The shaft runs from 11 px (just outside the node's 9 px half-size) to 26 px from the
		// center; for direction (1, 0) that is cx + 11 to cx + 26.
		int x0 = cx + (int) Math.round(dx * gap), y0 = cy + (int) Math.round(dy * gap);
		int x1 = cx + (int) Math.round(dx * (gap + len)), y1 = cy + (int) Math.round(dy * (gap + len));
		int col = CYAN;
		VccMk2CockpitArt.lineT(g, x0, y0, x1, y1, dim(col, 0.85));
		double a = Math.atan2(dy, dx);
		for (int s = -1; s <= 1; s += 2) {
			// The arrowhead wings point back from the tip, 0.5 rad either side of the reversed
			// direction, each 5 px long.
			double wing = a + Math.PI + s * 0.5;
			VccMk2CockpitArt.lineT(g, x1, y1,
					x1 + (int) Math.round(Math.cos(wing) * 5), y1 + (int) Math.round(Math.sin(wing) * 5), col);
		}
		// The travelling dot restarts every 0.625 s (1 / 1.6).
		double ph = (t * 1.6) % 1.0;
		int px = x0 + (int) Math.round(dx * ph * len), py = y0 + (int) Math.round(dy * ph * len);
		g.fill(px - 1, py - 1, px + 2, py + 2, 0xFFFFFFFF);
	}

	/** Push along the view axis: a fading ring swelling toward or shrinking away
	 *  from the eye. */
	private void drawMixOutOfPlane(GuiGraphics g, int cx, int cy, boolean towards, double t) {
		double ph = (t * 1.2) % 1.0;
		// Toward the viewer the radius grows from 4 to 13 px over each 0.83 s cycle; away from the
		// viewer it shrinks from 13 to 4. Alpha falls from 210 to 0 over the same cycle.
		int radius = towards ? 4 + (int) (ph * 9) : 13 - (int) (ph * 9);
		int alpha = (int) (210.0 * (1.0 - ph));
		VccMk2CockpitArt.ring(g, cx, cy, Math.max(2, radius), (alpha << 24) | 0x78E6CD, 18);
	}

	/** Mean body-frame position of the engines an axis drives. */
	private double[] mixRespondCentroid(VccMk2BlockEntity te, int axis) {
		// The result is [forward mean, right mean, count, extent]; the empty result has count 0
		// and extent 1.
		if (te == null) return new double[]{0, 0, 0, 1};
		Direction nose = te.noseDirection();
		BlockPos core = te.getBlockPos();
		// extent starts at 1, so the percentage division in mixBalanceText never divides by zero.
		double sx = 0, sz = 0, extent = 1;
		int n = 0;
		for (int i = 0; i < 8; i++) {
			if (!axisRowResponds(te, i, axis)) continue;
			BlockPos prop = te.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
			if (prop == null) continue;
			double wx = prop.getX() - core.getX(), wz = prop.getZ() - core.getZ();
			double px = wx * -nose.getStepZ() + wz * nose.getStepX();
			double pz = wx * nose.getStepX() + wz * nose.getStepZ();
			sx += px; sz += pz; n++;
			extent = Math.max(extent, Math.max(Math.abs(px), Math.abs(pz)));
		}
		// sx sums right offsets and sz sums forward ones, so they are swapped into [fwd, right]
		// order on return.
		return n == 0 ? new double[]{0, 0, 0, 1} : new double[]{sz / n, sx / n, n, extent}; // [fwd, right, count, extent]
	}

	/** What the driven engines imply for balance: lift and thrust report their
	 *  offset from center, other axes just the engine count. */
	private String mixBalanceText(VccMk2BlockEntity te, int axis) {
		double[] c = mixRespondCentroid(te, axis);
		if (c[2] == 0) return "No engines drive " + AXES[axis] + " yet.";
		// Offsets are expressed as a percentage of the farthest engine coordinate. Lift engines at
		// forward 3 and -1 give mean 1 and extent 3, so fwd = 33 and the text reads "Lift 33%
		// forward, nose may rise."
		int fwd = (int) Math.round(c[0] / c[3] * 100), right = (int) Math.round(c[1] / c[3] * 100);
		int n = (int) c[2];
		if (axis == 1) {
			// Under 8% on both axes counts as centered; mixBalanceWarn uses the same 8% threshold,
			// and the two must agree.
			if (Math.abs(fwd) < 8 && Math.abs(right) < 8) return "Lift balanced about center, steady hover.";
			// The larger of the two offsets decides which warning is reported.
			return Math.abs(fwd) >= Math.abs(right)
					? "Lift " + Math.abs(fwd) + "% " + (fwd > 0 ? "forward, nose may rise." : "rear, tail may rise.")
					: "Lift " + Math.abs(right) + "% " + (right > 0 ? "right, may bank right." : "left, may bank left.");
		}
		if (axis == 0) {
			if (Math.abs(right) < 8) return n + (n == 1 ? " engine pushes" : " engines push") + " forward, tracking true.";
			return "Thrust " + Math.abs(right) + "% " + (right > 0 ? "right, may veer right." : "left, may veer left.");
		}
		return n + (n == 1 ? " engine drives " : " engines drive ") + AXES[axis] + ".";
	}

	/** True when no engine drives the axis, or when the throttle or lift engines
	 *  sit off center. */
	private boolean mixBalanceWarn(VccMk2BlockEntity te, int axis) {
		double[] c = mixRespondCentroid(te, axis);
		if (c[2] == 0) return true;
		// Only throttle and vertical warn about offset; yaw, pitch and roll warn only when nothing
		// drives them.
		return (axis == 0 || axis == 1)
				&& (Math.abs((int) Math.round(c[0] / c[3] * 100)) >= 8 || Math.abs((int) Math.round(c[1] / c[3] * 100)) >= 8);
	}

	private void drawMixLegend(GuiGraphics g, int[] panel, VccMk2BlockEntity te, int mx, int my) {
		int px = panel[0], py = panel[1], sw = panel[2];
		// The panel's height stops 12 px above the axes block that drawMixer draws beneath it.
		panel(g, px, py, sw, mixAxesRect()[1] - py - 12);
		g.drawString(font, "ROLES", px + 12, py + 10, GOLD, false);
		// Role rows start 30 px below the panel top and are 18 px apart.
		int ry = py + 30;
		for (VccMk2Role role : VccMk2Role.ASSIGNABLE) {
			int n = te != null ? te.roleCount(role) : 0;
			g.fill(px + 12, ry, px + 24, ry + 12, dim(role.color(), 0.3));
			g.renderOutline(px + 12, ry, 12, 12, role.color());
			g.drawString(font, role.label(), px + 32, ry + 2, n > 0 ? TXT : DIM, false);
			if (n > 0) g.drawString(font, "x" + n, px + sw - 30, ry + 2, role.color(), false);
			ry += 18;
		}
		int[] bt = mixAutoBtnRect();
		// The hint above the auto-assign button depends on whether the profile is a ground
		// vehicle.
		boolean ground = te != null && te.profile().isGround();
		g.drawString(font, ground
						? "Seeds Drive on the wheels and Steer on the front axle." : "Reads each engine's thrust direction to seed Lift / Thrust.",
				px + 12, bt[1] - 14, DIM, false);
		button(g, bt[0], bt[1], bt[2], bt[3], "AUTO-ASSIGN ROLES", GOLD, mx, my);
		tip(mx, my, bt[0], bt[1], bt[2], bt[3], "Auto-assign Roles", "Reads geometry to seed Lift, Thrust, Drive and Steer.");
	}

	/**
	 * Takes m as {x, y, width} and uses mixSelRow as the engine row it describes; the row's roles
	 * come back as a bitmask tested against VccMk2Role.bit().
	 */
	private void drawMixInspector(GuiGraphics g, int[] m, VccMk2BlockEntity entity, int mouseX, int mouseY) {
		int ix = m[0], iy = m[1], iw = m[2];
		// The panel stops 12 px above the axis preview so the two stack; for example iy 40 with
		// the preview top at 300 gives a height of 248.
		int listH = mixAxesRect()[1] - iy - 12;
		panel(g, ix, iy, iw, listH);
		int row = mixSelRow;
		int roles = entity.rowRoleMask(row);

		// Header + back
		g.drawString(font, "ENGINE " + (row + 1), ix + 12, iy + 10, GOLD, false);
		// The BACK box is hover-tested and drawn with the same 46x14 rectangle, so its highlight
		// matches the area under the cursor.
		boolean backHot = inRect(mouseX, mouseY, ix + iw - 58, iy + 8, 46, 14);
		g.renderOutline(ix + iw - 58, iy + 8, 46, 14, backHot ? TXT : GOLD_DK);
		g.drawString(font, "BACK", ix + iw - 50, iy + 11, backHot ? TXT : DIM, false);

		// Finds the propeller card linked to this row's slot; a null result leaves the position
		// text empty.
		BlockPos board = entity.linkedPos(VccMk2BlockEntity.propSlot(row), "FccPropellerCard");
		String loc = board != null ? relText(entity, board) : "";
		g.drawString(font, "Position " + loc + " from console", ix + 12, iy + 30, DIM, false);
		// "Now: <what it does>" plus a plain-language reason for the row.
		g.drawString(font, "Now: " + roleSummary(roles), ix + 12, iy + 46, roles == 0 ? DIM : TXT, false);
		// whyRow picks one sentence even when several roles are set.
		g.drawString(font, whyRow(roles), ix + 12, iy + 62, DIM, false);
		// Warn when a row has roles but nothing to drive.
		if (roles != 0 && !entity.hasOutput(row))
			g.drawString(font, "⚠ No output driver. Bind a governor or a frequency.", ix + 12, iy + 76, RED, false);

		// Role toggle checkboxes
		g.drawString(font, "ROLES  (tap to toggle, combine freely)", ix + 12, iy + 88, GOLD, false);
		// Each assignable role gets a toggle that is lit when its bit is in the mask; lit boxes
		// fill with the role colour dimmed to 34%.
		VccMk2Role[] assignable = VccMk2Role.ASSIGNABLE;
		for (int i = 0; i < assignable.length; i++) {
			int[] b = mixRoleBtnRect(i);
			boolean on = (roles & assignable[i].bit()) != 0;
			boolean hot = inRect(mouseX, mouseY, b[0], b[1], b[2], b[3]);
			g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], on ? dim(assignable[i].color(), 0.34) : (hot ? CARD : BAR));
			g.renderOutline(b[0], b[1], b[2], b[3], on ? assignable[i].color() : GOLD_DK);
			g.fill(b[0] + 6, b[1] + 7, b[0] + 14, b[1] + 15, assignable[i].color());
			g.drawString(font, assignable[i].label(), b[0] + 20, b[1] + 7, on ? assignable[i].color() : TXT, false);
			if (on) g.drawString(font, "✓", b[0] + b[2] - 12, b[1] + 7, assignable[i].color(), false);
			tip(mouseX, mouseY, b[0], b[1], b[2], b[3], assignable[i].label() + " role", roleTip(assignable[i]));
		}
	}

	/** One-line literal description of what a row does for the given roles. */
	private static String roleSummary(int roles) {
		if (roles == 0) return "Idle (unused)";
		// Labels of set bits are joined with " + " in ASSIGNABLE order. Bits outside ASSIGNABLE
		// are skipped, so a nonzero mask holding only such bits yields an empty string.
		StringBuilder s = new StringBuilder();
		for (VccMk2Role r : VccMk2Role.ASSIGNABLE)
			if ((roles & r.bit()) != 0) { if (s.length()>0) s.append(" + "); s.append(r.label()); }
		return s.toString();
	}

	/**
	 * Checks run in a fixed priority: drive plus steer, then lift, thrust, steer alone, drive
	 * alone. A mask with LIFT and YAW therefore reads as lift, and one holding only YAW, PITCH or
	 * ROLL gets the generic last sentence.
	 */
	private static String whyRow(int roles) {
		if (roles == 0) return "Not used. Tap roles below, or run Auto-assign.";
		boolean drive = (roles & VccMk2Role.DRIVE.bit()) != 0;
		boolean steer = (roles & VccMk2Role.STEER.bit()) != 0;
		if (drive && steer) return "This wheel both drives and steers.";
		if ((roles & VccMk2Role.LIFT.bit()) != 0) return "Lifts the craft; trims pitch & roll by its position.";
		if ((roles & VccMk2Role.THRUST.bit()) != 0) return "Pushes the craft forward (throttle).";
		if (steer) return "Steers the craft.";
		if (drive) return "Drives the wheels.";
		return "Drives the selected control axes.";
	}

	/**
	 * The default branch covers any role without its own case.
	 */
	private static String roleTip(VccMk2Role r) {
		return switch (r) {
			case LIFT -> "Holds the craft up, trims pitch and roll.";
			case THRUST -> "Pushes forward for throttle.";
			case YAW -> "Turns the craft by differential or vectoring.";
			case PITCH -> "Noses up and down.";
			case ROLL -> "Banks left and right.";
			case DRIVE -> "Powers the wheels forward and back.";
			case STEER -> "Steers the wheels left and right.";
			default -> "Idle, not used.";
		};
	}

	/**
	 * One button per AXES entry, with the selected one outlined. Once an axis is selected, the
	 * balance line turns amber when mixBalanceWarn reports a problem and green otherwise.
	 */
	private void drawMixAxes(GuiGraphics g, int[] m, int mouseX, int mouseY) {
		int[] ar = mixAxesRect();
		panel(g, ar[0], ar[1], ar[2], ar[3]);
		g.drawString(font, "AXIS PREVIEW", ar[0] + 12, ar[1] + 10, GOLD, false);
		for (int i = 0; i < AXES.length; i++) {
			int[] b = mixAxisBtnRect(i);
			boolean sel = mixPreviewAxis == i;
			boolean hot = inRect(mouseX, mouseY, b[0], b[1], b[2], b[3]);
			g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], sel ? CARD_SEL : (hot ? CARD : BAR));
			g.renderOutline(b[0], b[1], b[2], b[3], sel ? CYAN : GOLD_DK);
			int tc = sel ? CYAN : DIM;
			// Centres the label by offsetting it by half of the button width minus the text width.
			g.drawString(font, AXES[i], b[0] + (b[2] - font.width(AXES[i])) / 2, b[1] + 7, tc, false);
			tip(mouseX, mouseY, b[0], b[1], b[2], b[3], "Test " + AXES[i], "Highlights responding engines and shows push arrows.");
		}

		if (mixPreviewAxis >= 0) {
			VccMk2BlockEntity entity = menu.blockEntity();
			g.drawString(font, "Arrows show each engine's push.", ar[0] + 12, ar[1] + ar[3] - 30, DIM, false);
			g.drawString(font, mixBalanceText(entity, mixPreviewAxis), ar[0] + 12, ar[1] + ar[3] - 16, mixBalanceWarn(entity, mixPreviewAxis) ? AMBER : GREEN, false);
		} else g.drawString(font, "Tap an axis to preview which engines respond.", ar[0] + 12, ar[1] + ar[3] - 16, DIM, false);
	}

	/**
	 * a indexes AXES: 0 Throttle, 1 Vertical, 2 Yaw, 3 Pitch, 4 Roll. LIFT answers every axis
	 * except throttle, THRUST answers throttle and yaw, and out-of-range indices answer nothing.
	 */
	private static boolean axisResponds(int a, VccMk2Role r) {
		return switch (a) {
			case 0 -> r == VccMk2Role.THRUST || r == VccMk2Role.DRIVE;
			case 1 -> r == VccMk2Role.LIFT;
			case 2 -> r == VccMk2Role.YAW || r == VccMk2Role.STEER || r == VccMk2Role.THRUST || r == VccMk2Role.LIFT;
			case 3 -> r == VccMk2Role.PITCH || r == VccMk2Role.LIFT;
			case 4 -> r == VccMk2Role.ROLL || r == VccMk2Role.LIFT;
			default -> false;
		};
	}

	/** Scales the RGB channels of an ARGB colour by {@code f}, keeping alpha. */
	private static int dim(int c, double f) {
		// Each channel is truncated after scaling; 0xFF78E6CD at 0.34 gives 120→40, 230→78 and
		// 205→69, which is 0xFF284E45.
		int a = (c >>> 24) & 0xFF, r = (int)(((c>>16)&0xFF) * f), gg = (int)(((c>>8)&0xFF) * f), b = (int)((c&0xFF) * f);
		return (a<<24) | (r<<16) | (gg<<8) | b;
	}

	// ======================================================================
	// Cockpit: switch panel, pre-flight checks and a live instrument cluster.
	// ======================================================================

	// Height of the bottom control band; ground craft get extra room.
	private int controlBandH() {
		VccMk2BlockEntity entity = menu.blockEntity();
		boolean ground = entity != null && entity.profileChosen() && entity.profile().isGround();
		// Base height is 32% of the stage height clamped to 94..150. A 400 px stage gives 128, or
		// 172 with the ground bonus; a 200 px stage clamps up to 94.
		int base = Math.max(94, Math.min(150, (int)(stageH() * 0.32)));
		return ground ? base + 44 : base;
	}

	private int[] controlBandRect() {
		int h = controlBandH();
		// Puts the band's bottom edge 22 px above the stage bottom.
		int y = stageY() + stageH() - 22 - h;
		return new int[]{stageX() + 22, y, stageW() - 44, h};
	}

	// Right column: switch panel, ending just above the control band.
	private int[] cockpitPanel() {
		// The panel is a fixed 250 px wide and right-aligned with a 22 px margin; its height
		// stretches down to 8 px above the control band.
		int pw = 250;
		int px = stageX() + stageW() - 22 - pw;
		int py = stageY() + 40;
		int bottom = controlBandRect()[1] - 8;   // just above the control band
		return new int[]{px, py, pw, bottom - py};
	}

	private int[] cockpitSwitchRect(int i) {
		int[] p = cockpitPanel();
		int ix = p[0] + 10, iw = p[2] - 20, iy = p[1] + 10;
		if (i == 0) return new int[]{ix, iy, iw, 60};
		// Switch 0 is 60 tall. The rest are 48 tall on a 56 px stride after a 68 px offset, so
		// switch 2 starts at iy + 124.
		return new int[]{ix, iy + 60 + 8 + (i - 1) * 56, iw, 48};
	}

	private int[] cockpitInstrRect() {
		int[] p = cockpitPanel();
		int ix = stageX() + 22;
		int iy = stageY() + 40;
		// The instrument area fills from the left margin to 18 px before the switch panel and
		// shares the panel's bottom edge.
		return new int[]{ix, iy, p[0] - 18 - ix, p[1] + p[3] - iy};
	}

	private void drawCockpit(GuiGraphics g, int mouseX, int mouseY) {
		VccMk2BlockEntity ent = menu.blockEntity();
		boolean armed = ent != null && ent.armed();
		boolean autoMode = ent != null && ent.autoMode();
		// Unlike the other flags, stabilisation reads as on when there is no entity.
		boolean assisted = ent == null || ent.assisted();
		boolean chosen = ent != null && ent.profileChosen();
		// Without a chosen profile, CUSTOM supplies the label and the air layout.
		VccMk2CraftProfile prof = chosen ? ent.profile() : VccMk2CraftProfile.CUSTOM;
		boolean car = prof.isGround();
		int props = ent != null ? ent.boundPropellerCount() : 0;
		int govs = ent != null ? ent.boundGovernorCount() : 0;
		int assigned = ent != null ? ent.assignedEngineCount() : 0;
		int unassigned = ent != null ? ent.enginesMissingOutput() : 0;
		boolean assemblyOk = ent != null && ent.isOnContraption();
		// Ready needs a profile, at least one propeller and governor, and one engine with a role;
		// assembly is shown as a check but is not part of this.
		boolean ready = chosen && props > 0 && govs > 0 && assigned > 0;

		if (prof != auxProfile) {
			auxProfile = prof;
		}
		aux0On = ent != null && ent.aux(0);
		// On ground craft the second aux switch mirrors the handbrake instead of aux(1).
		aux1On = car ? ent != null && ent.handbrake() : ent != null && ent.aux(1);

		// Each call closes 30% of the remaining gap: from 0 the values go 0.3, 0.51, 0.657, so
		// easing speed follows the draw rate.
		armAnim += ((armed ? 1f : 0f) - armAnim) * 0.30f;
		modeAnim += ((autoMode ? 1f : 0f) - modeAnim) * 0.30f;
		stabAnim += ((assisted ? 1f : 0f) - stabAnim) * 0.30f;
		aux0Anim += ((aux0On ? 1f : 0f) - aux0Anim) * 0.30f;
		aux1Anim += ((aux1On ? 1f : 0f) - aux1Anim) * 0.30f;
		hornAnim += (((ent != null && ent.aux(1)) ? 1f : 0f) - hornAnim) * 0.30f;

		// Time is in seconds and wraps every 1000 s, which keeps the double small for the sine
		// drift below.
		double t = (System.currentTimeMillis() % 1_000_000L) / 1000.0;
		// Live telemetry when armed; otherwise a slow synthetic drift.
		boolean live = armed && ent != null;
		// While unarmed, pitch sways about ±1.54 degrees (7 × 0.22) and roll about ±2.42 (11 ×
		// 0.22).
		double pitch   = live ? ent.telemPitch() : Math.sin(t * 0.55) * 7.0 * 0.22;
		double roll    = live ? ent.telemRoll()  : Math.sin(t * 0.42 + 1.0) * 11.0 * 0.22;
		double heading = live ? ent.telemHeading() : (30.0);
		double speed   = live ? ent.telemSpeed() : 0.0;
		double rpm     = live ? ent.telemRpm() : 0.0;
		// Unarmed altitude falls back to the console's block Y, or 64 when there is no entity.
		double alt     = live ? ent.telemAltitude() : (ent != null ? ent.getBlockPos().getY() : 64);

		// ---- header line -------------------------------------------------
		int pxt = stageX() + 22;
		g.drawString(font, "Cockpit  ·  " + prof.label() + (car ? " Cockpit" : prof == VccMk2CraftProfile.BOAT ? " Helm" : " Flight Deck"), pxt, stageY() + 12, TXT, false);
		String status = !armed ? "Standby. Flip ARM when the pre-flight is green."
			: autoMode ? (car ? "ARMED. AUTO self-drive engaged." : "ARMED. AUTO cruise: holding speed & heading, you fly levitation.")
			: (car ? "ARMED. Driving, outputs are live." : "ARMED. Manual flight, outputs are live.");
		g.drawString(font, status, pxt, stageY() + 26, armed ? (autoMode ? GREEN : CYAN) : DIM, false);
		drawCockpitSensorStrip(g, ent, mouseX, mouseY);

		// ---- instrument cluster -----------------------------------------
		int[] ir = cockpitInstrRect();
		g.fill(ir[0], ir[1], ir[0] + ir[2], ir[1] + ir[3], 0xFF0B1016);
		g.renderOutline(ir[0], ir[1], ir[2], ir[3], GOLD_DK);
		if (car) {
			drawCarDashboard(g, ir, ent, armed, t, speed, rpm, heading, pitch, roll, mouseX, mouseY);
		} else {
			drawAirCluster(g, ir, ent, prof, armed, t, heading, pitch, roll, alt, chosen, unassigned, mouseX, mouseY);
		}

		// ---- control switches + preflight -------------------------------
		int[] p = cockpitPanel();
		panel(g, p[0], p[1], p[2], p[3]);
		drawSwitchPanel(g, p, prof, ent, armed, autoMode, assisted, ready, mouseX, mouseY);

		// The checklist occupies the bottom 88 px of the panel: two check rows, a gap, and a 16 px
		// status badge, 64 px in total.
		int cy = p[1] + p[3] - 88;
		g.fill(p[0] + 8, cy - 8, p[0] + p[2] - 8, cy - 7, GOLD_DK);
		g.drawString(font, "PRE-FLIGHT", p[0] + 10, cy, GOLD, false);
		cy += 14;
		int cx = p[0] + 10;
		cockpitCheck(g, cx,       cy, chosen, "Craft");
		cockpitCheck(g, cx + 80,  cy, props > 0 && govs > 0, "Engines");
		// Roles passes only when some engine is assigned and no engine lacks an output.
		cockpitCheck(g, cx + 168, cy, assigned > 0 && unassigned == 0, "Roles");
		cy += 16;
		cockpitCheck(g, cx,       cy, assemblyOk, "Assembled");
		cockpitCheck(g, cx + 100, cy, ready, "Ready");
		cy += 18;
		// Armed overrides readiness, so a live craft always shows LIVE in green.
		String stateTxt = armed ? "LIVE" : (ready ? "READY TO ARM" : "SETUP INCOMPLETE");
		int stateCol = armed ? GREEN : (ready ? CYAN : AMBER);
		g.fill(p[0] + 8, cy, p[0] + p[2] - 8, cy + 16, dim(stateCol, 0.18));
		g.renderOutline(p[0] + 8, cy, p[2] - 16, 16, stateCol);
		g.drawString(font, stateTxt, p[0] + (p[2] - font.width(stateTxt)) / 2, cy + 4, stateCol, false);

		// ---- control console (shared bottom band) -----------------------
		drawControlConsole(g, controlBandRect(), prof, mouseX, mouseY);
	}

	private void drawAirCluster(GuiGraphics g, int[] ir, VccMk2BlockEntity ent, VccMk2CraftProfile prof,
			boolean armed, double t, double heading, double pitch, double roll, double alt, boolean chosen,
			int unassigned, int mouseX, int mouseY) {
		// ir is the instrument rectangle from cockpitInstrRect.
		int x = ir[0], y = ir[1], w = ir[2], h = ir[3];

		// ---- attitude indicator -----------------------------------------
		int ar = Math.min(Math.min(w / 4, h / 3), 74);
		int ax = x + ar + 18;
		int ay = y + ar + 22;
		VccMk2CockpitArt.drawAttitude(g, font, ax, ay, ar, pitch, roll, armed);
		tip(mouseX, mouseY, ax - ar, ay - ar, ar * 2, ar * 2, "Attitude Indicator", "Pitch and roll against the horizon.");

		// ---- craft schematic --------------------------------------------
		int sx = x + w / 2 + 8;
		// The schematic takes the right half and the top 52% of the cluster.
		int sw = x + w - sx - 6;
		int sh = (int)(h * 0.52);
		VccMk2CockpitArt.drawCraftGraphic(g, font, prof, sx, y + 6, sw, sh, t);
		tip(mouseX, mouseY, sx, y + 6, sw, sh, prof.label() + " schematic", "Live silhouette with moving control surfaces.");

		// ---- altitude dial + heading tape -------------------------------
		int by = y + (int)(h * 0.58);
		// The altitude dial radius is capped by a ninth of the width, by half the space below by
		// less 14, and by 40. The dial spans 0 to 256.
		int dr = Math.min(Math.min(w / 9, (y + h - by) / 2 - 14), 40);
		int dx = x + dr + 16;
		int dy = by + dr + 14;
		VccMk2CockpitArt.drawDial(g, font, dx, dy, dr, alt, 256.0, "ALT", "m", armed ? GOLD : DIM);
		tip(mouseX, mouseY, dx - dr, dy - dr, dr * 2, dr * 2, "Altitude", "Height above the world floor.");
		// The heading tape starts 22 px right of the dial and runs to 8 px from the right edge.
		int hx = dx + dr + 22;
		VccMk2CockpitArt.drawHeadingTape(g, font, hx, by + 6, x + w - hx - 8, 36, heading);
		tip(mouseX, mouseY, hx, by + 6, x + w - hx - 8, 36, "Heading", "Compass heading the nose points.");

		// ---- active axis legend -----------------------------------------
		boolean[] active = activeAxes(chosen ? prof : null);
		int ly = y + h - 14;
		g.drawString(font, "AXIS", x + 6, ly, GOLD, false);
		int lx = x + 6 + font.width("AXIS") + 8;
		for (int a = 0; a < AXES.length; a++) {
			if (!active[a]) continue;
			boolean responds = !respondingEngines(ent, a).isEmpty();
			String name = AXES[a];
			g.fill(lx, ly + 1, lx + 5, ly + 6, responds ? GREEN : AMBER);
			g.drawString(font, name, lx + 9, ly, responds ? DIM : AMBER, false);
			// Advances past the marker, the name and a 14 px gap.
			lx += 9 + font.width(name) + 14;
		}
		// The warning is drawn a fixed 120 px in from the right edge.
		if (unassigned > 0)
			g.drawString(font, "⚠ " + unassigned + " no output", x + w - 120, ly, RED, false);
	}

    /** Low-budget art+data: analog speed/RPM gauges, a G-meter, an
     *  inclinometer, gear stack, fuel, throttle/brake, status chips, trip/top,
     *  and a minimal top-down wheel/steer diagram from the rig's own wheel map. */
    private void drawCarDashboard(GuiGraphics g, int[] p, VccMk2BlockEntity be, boolean armed, double speed,
                                  double speedKmh, double rpm, double heading, double pitch, double roll,
                                  int mouseX, int mouseY) {
        // Panel rectangle as x, y, width, height.
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        // Frame-based, eased dt (stable under render hitches).
        long now = System.nanoTime();
        // A 400 ms hitch gives 0.4 s, which is clamped to 0.25 s so one slow frame cannot swing
        // the needles or add a large trip jump.
        float dt = dashLastNanos == 0L ? 1f / 60f : Math.min(0.25f, (now - dashLastNanos) / 1_000_000_000f);
        dashLastNanos = now;
        // Smooth the analog inputs so the needles glide instead of stepping.
        float blend = Math.min(1f, dt * 6f);
        // The blend is min(1, dt*6), so at 60 fps (dt about 0.0167) each frame closes about 10% of
        // the gap to the target; speed is converted from km/h to m/s here.
        dashSpeedMps += ((float) (speedKmh / 3.6) - dashSpeedMps) * blend;
        dashRpm += ((float) rpm - dashRpm) * blend;
        // Throttle drops negative axis-0 demand, and brake treats a set handbrake as full demand
        // even when axis 5 is lower.
        float thrDemand = be != null ? Math.max(0f, be.axisDemand(0)) : 0f;
        float brkDemand = be != null ? Math.max(be.axisDemand(5), be.handbrake() ? 1f : 0f) : 0f;
        // Pedal bars use rate 8 rather than 6, so they settle slightly faster than the needles.
        dashThrottle += (thrDemand - dashThrottle) * Math.min(1f, dt * 8f);
        dashBrake += (brkDemand - dashBrake) * Math.min(1f, dt * 8f);
        if (armed) {
            // Trip from the actual sampled ground speed (m/s) — honest distance.
            dashTripM += Math.abs(dashSpeedMps) * dt;
            // G-forces: longitudinal from smoothed speed delta, lateral from
            // heading-rate × speed (a = v·ω).
            float aLong = (dashSpeedMps - dashPrevSpeedMps) / Math.max(0.001f, dt) / 9.81f;
            // A reading of 25 g or more is ignored rather than blended; for example, 5 m/s gained
            // in 1/60 s gives 5*60/9.81, about 30.6 g, and is dropped.
            if (Math.abs(aLong) < 25f) dashAccelG += (aLong - dashAccelG) * Math.min(1f, dt * 3f);
            // Wrapping keeps a heading change from 359 to 1 degrees at +2 instead of -358.
            float dHeading = (float) wrapDeg180(heading - dashPrevHeading);
            // At 10 m/s turning 1 degree per frame at 60 fps, omega is about 1.047 rad/s, so a =
            // 10.47 m/s², about 1.07 g.
            float aLat = (float) (Math.toRadians(dHeading) / Math.max(0.001f, dt) * dashSpeedMps / 9.81);
            if (Math.abs(aLat) < 25f) dashLatG += (aLat - dashLatG) * Math.min(1f, dt * 3f);
            // Top speed is taken from the smoothed speed, so short spikes never register as peaks.
            if (dashSpeedMps * 3.6f > dashTopKmh) dashTopKmh = dashSpeedMps * 3.6f;
        } else {
            // Bleed g-forces back to zero while disarmed so a stale reading never lingers.
            dashAccelG += (0f - dashAccelG) * Math.min(1f, dt * 3f);
            dashLatG += (0f - dashLatG) * Math.min(1f, dt * 3f);
        }
        // The previous values update even while disarmed, so arming does not compare against a
        // stale speed or heading and produce a false g spike.
        dashPrevSpeedMps = dashSpeedMps;
        dashPrevHeading = (float) heading;
        // Smoothed speed in km/h, used for the caption under the speedometer.
        float speedKmhSmooth = dashSpeedMps * 3.6f;

        int gap = 10;
        // The top 56% of the panel holds the gauges; the rest is the bottom section.
        int upperH = (int) (ph * 0.56);
        // Gauge radius scales with panel height so they fit at any resolution.
        int r = Math.min(Math.min(pw / 6, upperH / 2 - 12), 64);
        // Floor of 26 px even when the panel is too small, in which case gauges may overlap.
        if (r < 26) r = 26;

        // ---- Left: dual analog gauges + gear stack ----
        int speedCx = px + gap + r;
        int gaugeCy = py + 16 + r;
        // The speedometer reads m/s with a 40 m/s full scale; color and the last flag switch to a
        // dimmed look when disarmed.
        VccMk2CockpitArt.drawCarGauge(g, font, speedCx, gaugeCy, r, dashSpeedMps, 40.0,
                0.85, "SPEED", "m/s", armed ? CYAN : DIM, armed);
        String kmh = String.format("%.0f km/h", speedKmhSmooth);
        g.drawString(font, kmh, speedCx - font.width(kmh) / 2, gaugeCy + r - 2, DIM, false);
        tip(mouseX, mouseY, speedCx - r, gaugeCy - r, r * 2, r * 2, "Speedometer",
                "Live ground speed from the craft's velocity.");

        // The tachometer is 82% of the speed gauge's size and sits 18 px to its right, sharing the
        // same centre line.
        int rpmR = (int) (r * 0.82);
        int rpmCx = speedCx + r + rpmR + 18;
        int rpmCy = gaugeCy;
        VccMk2CockpitArt.drawCarGauge(g, font, rpmCx, rpmCy, rpmR, dashRpm, 2000.0, 0.8,
                "RPM", "", armed ? GOLD : DIM, armed);
        tip(mouseX, mouseY, rpmCx - rpmR, rpmCy - rpmR, rpmR * 2, rpmR * 2, "Tachometer",
                "Average drive RPM across the governors.");

        // Vertical gear stack beside the RPM gauge.
        int gearX = rpmCx + rpmR + 14;
        int gearW = 28;
        int gearY = py + 14;
        int gearH = Math.min(r * 2, upperH - 8);
        // The gear stack is drawn only if it fits inside the panel's right edge with a 4 px
        // margin.
        if (gearX + gearW <= px + pw - 4) {
            VccMk2CockpitArt.drawGearStack(g, font, gearX, gearY, gearW, gearH,
                    be != null ? be.gear() : 0, armed);
            tip(mouseX, mouseY, gearX, gearY, gearW, gearH, "Gear", "Park / Reverse / Neutral / Drive.");
        }

        // ---- Right column: G-meter + inclinometer (right-aligned) ----
        int rightEdge = px + pw - gap;
        // Each right-hand instrument gets half the space right of the gear stack, capped at 70 px;
        // gearX is used here even when the stack itself was skipped.
        int gmW = Math.min(70, (px + pw - (gearX + gearW) - 16) / 2);
        // Below 44 px both the G-meter and the inclinometer are omitted together.
        if (gmW >= 44) {
            int gmH = Math.min(upperH - 6, 58);
            int gmX = rightEdge - gmW;
            VccMk2CockpitArt.drawGMeter(g, font, gmX, py + 14, gmW, gmH, dashAccelG, dashLatG);
            tip(mouseX, mouseY, gmX, py + 14, gmW, gmH, "G-force",
                    "Longitudinal (accel / brake) and lateral (cornering) g.");
            // The inclinometer sits one width plus 8 px to the left of the right-aligned G-meter.
            VccMk2CockpitArt.drawInclinometer(g, font, gmX - gmW - 8, py + 14, gmW, gmH, pitch, roll, armed);
            tip(mouseX, mouseY, gmX - gmW - 8, py + 14, gmW, gmH, "Inclinometer", "Body pitch and roll on slopes.");
        }

        // ---- Bottom: wheel diagram + throttle/brake bars + status/telemetry ----
        int bottomY = py + upperH + 4;
        int bottomH = py + ph - bottomY - 4;
        // With under 44 px left the whole bottom section is skipped, including trip and top-speed
        // text.
        if (bottomH < 44) return;
        // The diagram takes 42% of panel width but leaves 220 px for bars and status; if that
        // leaves under 90 px it falls back to half the width, capped at 150.
        int diagramW = Math.min((int) (pw * 0.42), pw - 220);
        if (diagramW < 90) diagramW = Math.min(pw / 2, 150);
        int diagramH = bottomH;
        drawWheelDiagram(g, be, px + gap, bottomY, diagramW, diagramH, armed, mouseX, mouseY);

        // Pedal bars are right-aligned: throttle at the edge, brake 4 px to its left.
        int barsX = px + pw - gap - 12;
        int barW = 12;
        VccMk2CockpitArt.drawPedalBar(g, font, barsX, bottomY, barW, diagramH, dashThrottle, "T", GREEN);
        tip(mouseX, mouseY, barsX, bottomY, barW, diagramH, "Throttle", "Current throttle demand.");
        VccMk2CockpitArt.drawPedalBar(g, font, barsX - barW - 4, bottomY, barW, diagramH, dashBrake, "B", RED);
        tip(mouseX, mouseY, barsX - barW - 4, bottomY, barW, diagramH, "Brake", "Brake + handbrake demand.");

        int statusX = px + gap + diagramW + 12;
        // The status area spans from 12 px past the diagram to 12 px before the brake bar.
        int statusW = (barsX - barW) - statusX - 12;
        drawCarStatusChips(g, be, statusX, bottomY, statusX + statusW);
        // Chip rows are 16 px apart and 13 px tall, so 34 px clears two rows before the fuel bar.
        int telY = bottomY + 34;
        // The fuel bar is shown only when the area is wider than 60 px; the trip text then moves
        // down 22 px to sit below it.
        if (statusW > 60) {
            VccMk2CockpitArt.drawFuelBar(g, font, statusX, telY, statusW,
                    be != null ? be.fuelAmount() : 0f, be != null ? be.fuelCapacity() : 0f, armed);
            tip(mouseX, mouseY, statusX, telY, statusW, 18, "Fuel",
                    "Total diesel summed across the craft's diesel engines.");
            telY += 22;
        }
        drawCarTripStats(g, statusX, telY);
    }

    private void drawCarStatusChips(GuiGraphics g, VccMk2BlockEntity be, int x, int y, int maxEdge) {
        int driveMode = be != null ? be.driveMode() : 0;
        // Mode codes map to labels, and any value other than 0 or 1 shows the third label.
        String driveName = driveMode == 0 ? "RWD" : driveMode == 1 ? "FWD" : "4x4";
        int steerMode = be != null ? be.steerMode() : 0;
        String steerName = steerMode == 0 ? "FRONT" : steerMode == 1 ? "4WS" : "CRAB";
        int diffMode = be != null ? be.diffMode() : 0;
        String diffName = diffMode == 0 ? "OPEN" : diffMode == 1 ? "REAR" : "FULL";
        boolean inv = be != null && be.steerInvert();
        boolean brk = be != null && be.handbrake();
        boolean lights = be != null && be.aux(0);
        String[] chips = {
                "DRIVE " + driveName,
                "STEER " + steerName,
                "DIFF " + diffName,
                "INV " + (inv ? "ON" : "OFF"),
                "HBRAKE " + (brk ? "SET" : "OFF"),
                "LIGHTS " + (lights ? "ON" : "OFF")
        };
        // The first three chips keep fixed colors; the three on/off chips turn dark grey when off.
        int[] color = {CYAN, GOLD, AMBER, inv ? AMBER : GREY,
                brk ? RED : GREY, lights ? AMBER : GREY};
        int cx = x, cy = y;
        for (int i = 0; i < chips.length; i++) {
            int w = font.width(chips[i]) + 12;
            // A chip that would pass maxEdge starts a new row 16 px lower; a chip wider than the
            // whole area still wraps and then overflows.
            if (cx + w > maxEdge) { cx = x; cy += 16; }
            g.fill(cx, cy, cx + w, cy + 13, BAR);
            g.renderOutline(cx, cy, w, 13, dim(color[i], 0.7));
            g.drawString(font, chips[i], cx + 6, cy + 3, color[i], false);
            cx += w + 6;
        }
    }

    private void drawCarTripStats(GuiGraphics g, int x, int y) {
        // Below 1000 m the trip shows whole metres, otherwise kilometres with two decimals, so
        // 1534 m reads 1.53 km.
        String trip = dashTripM < 1000 ? String.format("TRIP  %.0f m", dashTripM) : String.format("TRIP  %.2f km", dashTripM / 1000.0);
        // Top speed is stored in km/h but shown in m/s.
        String top = String.format("TOP  %.1f m/s", dashTopKmh / 3.6);
        g.drawString(font, trip, x, y, TXT, false);
        g.drawString(font, top, x, y + 11, GOLD, false);
    }

    /** Top-down wheel/steer diagram from the rig's own wheel(prop) links + roles. */
    private void drawWheelDiagram(GuiGraphics g, VccMk2BlockEntity be, int x, int y, int w, int h,
                                  boolean armed, int mouseX, int mouseY) {
        g.fill(x, y, x + w, y + h, 0xFF080C11);
        g.renderOutline(x, y, w, h, GOLD_DK);
        g.drawString(font, "WHEELS  \u00b7  top view", x + 4, y + 3, GOLD, false);
        // Without a block entity only the frame and title are drawn.
        if (be == null) return;
        BlockPos base = be.getBlockPos();
        Direction nose = be.noseDirection();
        // Collect bound wheel slots with their computed forward/right offsets.
        List<float[]> wheels = new ArrayList<>(); // {right, forward, drive, steer, slot}
        double extent = 1;
        // Walks eight prop slots; a slot counts as a wheel only if an FccPropellerCard link
        // resolves to a position.
        for (int i = 0; i < 8; i++) {
            BlockPos bound = be.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
            if (bound == null) continue;
            double dx = bound.getX() - base.getX(), dz = bound.getZ() - base.getZ();
            // Rotates the world offset into the craft frame; with the nose facing east (stepX 1,
            // stepZ 0), fwd = dx and right = dz, so a wheel two blocks south sits 2 to the right.
            double right = dx * -nose.getStepZ() + dz * nose.getStepX();
            double fwd = dx * nose.getStepX() + dz * nose.getStepZ();
            boolean drive = be.hasRole(i, VccMk2Role.DRIVE), steer = be.hasRole(i, VccMk2Role.STEER);
            wheels.add(new float[]{(float) right, (float) fwd, drive ? 1 : 0, steer ? 1 : 0, i});
            // extent starts at 1 so wheels close to the controller are not scaled up past the cap.
            extent = Math.max(extent, Math.max(Math.abs(right), Math.abs(fwd)));
        }
        if (wheels.isEmpty()) {
            String none = "No wheels bound";
            g.drawString(font, none, x + (w - font.width(none)) / 2, y + h / 2 - 4, DIM, false);
            g.drawString(font, "Tag DRIVE / STEER in Mixer", x + (w - font.width("Tag DRIVE / STEER in Mixer")) / 2,
                    y + h / 2 + 8, GREY, false);
            return;
        }
        // Fit the layout to the available box so wheels never draw off-panel.
        int cx = x + w / 2;
        int cy = y + h / 2 + 6;
        double usableW = w / 2.0 - 16, usableH = h / 2.0 - 18;
        // Scale is pixels per block, clamped to 4..22; for w 150, h 100 and extent 2, usableW 59
        // and usableH 32 give 16 px per block.
        double scale = Math.max(4, Math.min(Math.min(usableW / extent, usableH / extent), 22));
        // The screen-space bounds of all wheels form the chassis box drawn with an 8 px margin.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (float[] wl : wheels) {
            int sx = cx + (int) Math.round(wl[0] * scale);
            // Screen y grows downward, so forward offsets are subtracted to put the front at the
            // top.
            int sy = cy - (int) Math.round(wl[1] * scale);
            minX = Math.min(minX, sx); maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy); maxY = Math.max(maxY, sy);
        }
        g.fill(minX - 8, minY - 8, maxX + 8, maxY + 8, 0x1AF0CD78);
        g.renderOutline(minX - 8, minY - 8, (maxX + 8) - (minX - 8), (maxY + 8) - (minY - 8), GOLD_DK);
        String front = "front";
        g.drawString(font, front, cx - font.width(front) / 2, Math.max(y + 12, minY - 18), DIM, false);
        // Axis 1 is the steering demand that turns steered wheel strokes.
        float steer = be.axisDemand(1);
        for (float[] wl : wheels) {
            int sx = cx + (int) Math.round(wl[0] * scale);
            int sy = cy - (int) Math.round(wl[1] * scale);
            boolean drv = wl[2] > 0.5f, str = wl[3] > 0.5f;
            int slot = (int) wl[4];
            int cmd = be.wheelCmdRpm(slot), act = be.wheelActRpm(slot);
            double ang = 0;
            // Steered wheels swing up to 28 degrees, mirrored when steer invert is on, and stay
            // straight while disarmed.
            if (str && armed) ang = Math.toRadians(steer * (be.steerInvert() ? -28 : 28));
            // A 6 px half-length stroke; at angle zero it is vertical, pointing along the craft.
            int dx = (int) Math.round(Math.sin(ang) * 6), dy = (int) Math.round(Math.cos(ang) * 6);
            int col;
            // A commanded positive RPM shows green and a negative one amber; idle wheels use role
            // colors.
            if (drv && armed && cmd != 0) col = cmd > 0 ? GREEN : AMBER;
            else col = drv ? dim(GREEN, 0.6) : (str ? GOLD : DIM);
            VccMk2CockpitArt.lineT(g, sx - dx, sy - dy, sx + dx, sy + dy, col);
            g.fill(sx - 2, sy - 2, sx + 3, sy + 3, col);
            // Red outline flags a driven wheel that lags far behind its commanded RPM (slip / stall).
            if (drv && armed && Math.abs(cmd) > 30 && Math.abs(act) < Math.abs(cmd) * 0.4)
                g.renderOutline(sx - 4, sy - 4, 8, 8, RED);
            else if (drv && armed && cmd != 0) g.renderOutline(sx - 4, sy - 4, 8, 8, dim(col, 0.6));
            // The commanded RPM, not the measured one, is printed under each turning driven wheel.
            if (drv && armed && cmd != 0) {
                String rpmTxt = Integer.toString(cmd);
                g.drawString(font, rpmTxt, sx - font.width(rpmTxt) / 2, sy + 6, col, false);
            }
        }
        g.drawString(font, "green drive  gold steer", x + 4, y + h - 10, DIM, false);
    }

    /**
     * Maps any angle into (-180, 180]: -190 becomes 170 and 350 becomes -10.
     */
    private static double wrapDeg180(double d) {
        double x = ((d % 360) + 360) % 360;
        return x > 180 ? x - 360 : x;
    }

    /** Tactical switch rows per family; ground craft get handbrake and horn. */
    private String[] switchIds(VccMk2CraftProfile p) {
        // Ground craft get handbrake and horn; every other family, including a null profile, gets
        // the flight set.
        if (p != null && p.isGround()) return new String[]{"arm", "handbrake", "horn", "lights"};
        return new String[]{"arm", "mode", "stab", "gear", "lights"};
    }

    private void drawSwitchPanel(GuiGraphics g, int[] p, VccMk2CraftProfile profile, VccMk2BlockEntity be,
                                 boolean armed, boolean auto, boolean stabilized, boolean ready, int mouseX, int mouseY) {
        String[] ids = switchIds(profile);
        for (int i = 0; i < ids.length; i++) {
            int[] r = cockpitSwitchRect(i);
            // Switches whose bottom would enter the last 92 px of the panel, and all after them,
            // are skipped; the click handler applies the same cutoff.
            if (r[1] + r[3] > p[1] + p[3] - 92) return;
            boolean hover = inRect(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            switch (ids[i]) {
                case "arm" -> {
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "MASTER ARM", armed, armAnim, armed ? GREEN : GOLD, "ARMED", "STANDBY", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Master Arm",
                            armed ? "Outputs are LIVE. Click to disarm." : "Outputs are safe. Click to arm.",
                            ready ? "Pre-flight is green." : "Finish Hangar, Bind and Mixer first.");
                }
                case "mode" -> {
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "FLIGHT MODE", auto, modeAnim, GREEN, "AUTO", "MANUAL", hover, armed);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Flight Mode",
                            auto ? "AUTO: autopilot drives." : "MANUAL: you fly by hand.", armed ? "Click to toggle." : "Arm first.");
                }
                case "stab" -> {
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "STABILIZATION", stabilized, stabAnim, CYAN, "ASSIST", "DIRECT", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Stabilization",
                            stabilized ? "ASSIST: gimbal self-levels." : "DIRECT: raw axes.", "Full assist needs a Gimbal sensor.");
                }
                case "lights" -> {
                    boolean on = be != null && be.aux(0);
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "LIGHTS", on, aux0Anim, AMBER, "ON", "OFF", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Lights", "Transmits 0/15 on the lights frequency below. Put a matching link on your lamp.");
                    // The two frequency slots are laid out just below this toggle's rectangle.
                    drawLightsLink(g, r, be, mouseX, mouseY);
                }
                case "horn" -> {
                    boolean on = be != null && be.aux(1);
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "HORN", on, hornAnim, AMBER, "ON", "OFF", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Horn", "Aux redstone output you can wire to anything.");
                }
                case "handbrake" -> {
                    boolean on = be != null && be.handbrake();
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "HANDBRAKE", on, aux1Anim, RED, "SET", "OFF", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Handbrake", "Forces full brake and holds the car at a stop.");
                }
                case "gear" -> {
                    boolean on = be != null && be.aux(1);
                    VccMk2CockpitArt.drawToggle(g, font, r[0], r[1], r[2], r[3], "GEAR", on, aux1Anim, AMBER, "DOWN", "UP", hover, true);
                    tip(mouseX, mouseY, r[0], r[1], r[2], r[3], "Landing gear", "Aux redstone output for retractable gear.");
                }
            }
        }
    }

    private boolean handleSwitchPanelClick(double mouseX, double mouseY, VccMk2CraftProfile profile, VccMk2BlockEntity be) {
        // Uses the same panel and switch rectangles as drawing, so hit areas match what is drawn.
        int[] p = cockpitPanel();
        String[] ids = switchIds(profile);
        for (int i = 0; i < ids.length; i++) {
            int[] r = cockpitSwitchRect(i);
            if (r[1] + r[3] > p[1] + p[3] - 92) return false;
            if ("lights".equals(ids[i]) && handleLightsLinkClick(mouseX, mouseY, r, be)) return true;
            if (!inRect(mouseX, mouseY, r[0], r[1], r[2], r[3])) continue;
            switch (ids[i]) {
                case "arm" -> send(VccMk2ActionPacket.TOGGLE_ARM, 0);
                // Mode toggling is ignored unless the block entity reports armed.
                case "mode" -> { if (be != null && be.armed()) send(VccMk2ActionPacket.TOGGLE_MODE, 0); }
                case "stab" -> send(VccMk2ActionPacket.TOGGLE_STAB, 0);
                case "lights" -> {
                    // handleLightsLinkClick was asked before the rectangle test, since its slots
                    // lie below the toggle, so a click here is on the toggle itself.
                    // The argument is the requested new state: 1 to switch on when off or unknown,
                    // 0 to switch off.
                    send(VccMk2ActionPacket.SET_AUX, (be == null || !be.aux(0)) ? 1 : 0);
                }
                // Bit 2 selects the second aux channel.
                case "horn", "gear" -> send(VccMk2ActionPacket.SET_AUX, 2 | ((be == null || !be.aux(1)) ? 1 : 0));
                // Handbrake follows the same pattern as the aux toggles: 1 requests set, 0
                // requests release.
                case "handbrake" -> send(VccMk2ActionPacket.SET_HANDBRAKE, (be == null || !be.handbrake()) ? 1 : 0);
                default -> { return false; }
            }
            // The click sound plays only after a matching switch sent its command.
            click();
            return true;
        }
        return false;
    }

    /** Two frequency slots under the lights toggle. */
    private int[] lightsSlotRect(int[] p, int slot) {
        // Two 16 px squares with a 4 px gap, centred 4 px below the given rectangle; for an 80 px
        // wide rect the first starts 22 px in.
        int sz = 16, y = p[1] + p[3] + 4;
        int x0 = p[0] + (p[2] - (sz * 2 + 4)) / 2;
        return new int[]{x0 + slot * (sz + 4), y, sz, sz};
    }

    private void drawLightsLink(GuiGraphics g, int[] lightsRect, VccMk2BlockEntity be, int mouseX, int mouseY) {
        for (int slot = 0; slot < 2; slot++) {
            int[] s = lightsSlotRect(lightsRect, slot);
            boolean hover = inRect(mouseX, mouseY, s[0], s[1], s[2], s[3]);
            // Without a block entity both slots show as empty with a plus sign.
            ItemStack freq = be != null ? be.lightsFreqStack(slot) : ItemStack.EMPTY;
            g.fill(s[0], s[1], s[0] + s[2], s[1] + s[3], SLOTBG);
            g.renderOutline(s[0], s[1], s[2], s[3], hover ? CYAN : GOLD_DK);
            if (!freq.isEmpty()) g.renderItem(freq, s[0], s[1]);
            else g.drawString(font, "+", s[0] + 5, s[1] + 4, GREY, false);
            tip(mouseX, mouseY, s[0], s[1], s[2], s[3], "Lights frequency " + (slot + 1),
                    freq.isEmpty() ? "Click to pull a frequency item from your inventory." : "Click to return it.");
        }
    }

    /**
     * Checks the two channel slots. If the clicked channel already holds a frequency stack it
     * sends code 24 with the channel. Otherwise it sends code 23 with the channel and the first
     * non-empty inventory index packed as ch*64+slot, so channel 1 and slot 5 give 69. The click
     * is consumed (sound and true) even when no item was found and nothing was sent. It returns
     * false only when neither slot was hit.
     */
    private boolean handleLightsLinkClick(double mx, double my, int[] c, VccMk2BlockEntity be) {
        for (int ch = 0; ch < 2; ch++) {
            int[] b = lightsSlotRect(c, ch);
            if (!inRect(mx, my, b[0], b[1], b[2], b[3])) {
                continue;
            }
            if (be != null && !be.lightsFreqStack(ch).isEmpty()) {
                send(VccMk2ActionPacket.LIGHTS_FREQ_RETURN, ch);
            } else {
                int slot = firstInventoryItemIndex();
                if (slot >= 0) {
                    send(VccMk2ActionPacket.LIGHTS_FREQ_ASSIGN, ch * 64 + slot);
                }
            }
            click();
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when there is no player or every main inventory stack is empty. Otherwise it
     * returns the lowest index that holds an item.
     */
    private int firstInventoryItemIndex() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return -1;
        }
        for (int i = 0; i < mc.player.getInventory().items.size(); i++) {
            if (!mc.player.getInventory().items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each row is {id, label, CtlType name, optional detents joined by "|"}, and the third entry
     * must match a CtlType constant exactly because cockpitControls passes it to valueOf. A null
     * profile falls back to CUSTOM.
     */
    private static String[][] controlDefs(VccMk2CraftProfile profile) {
        VccMk2CraftProfile p = profile == null ? VccMk2CraftProfile.CUSTOM : profile;
        return switch (p) {
            case VTOL -> new String[][]{{"thr", "THROTTLE", "LEVER"}, {"lev", "LEVITATION", "LEVER_C"},
                    {"tilt", "TILT", "LEVER"}, {"yaw", "YAW", "LEVER_C"}};
            case MULTIROTOR -> new String[][]{{"lev", "LEVITATION", "LEVER"}, {"cyc", "CYCLIC", "STICK"},
                    {"yaw", "YAW", "LEVER_C"}};
            case TANK -> new String[][]{{"lt", "LEFT TRK", "LEVER_C"}, {"rt", "RIGHT TRK", "LEVER_C"},
                    {"tur", "TURRET", "WHEEL"}};
            case OTOMOBIL -> new String[][]{{"whl", "STEERING", "WHEEL"}, {"thr", "THROTTLE", "LEVER"},
                    {"brk", "BRAKE", "LEVER"}, {"gear", "GEAR", "SHIFTER", "P|R|N|D"}};
            case BOAT -> new String[][]{{"thr", "THROTTLE", "LEVER"}, {"helm", "HELM", "WHEEL"},
                    {"rud", "RUDDER", "LEVER_C"}};
            case PLANE -> new String[][]{{"thr", "THROTTLE", "LEVER"}, {"yoke", "YOKE", "WHEEL"},
                    {"rud", "RUDDER", "LEVER_C"}, {"flap", "FLAPS", "SHIFTER", "UP|1|2|FULL"},
                    {"gear", "GEAR", "SHIFTER", "UP|DN"}};
            case AIRSHIP -> new String[][]{{"thr", "THROTTLE", "LEVER"}, {"lev", "LEVITATION", "LEVER_C"},
                    {"rud", "RUDDER", "WHEEL"}, {"bal", "BALLAST", "LEVER"}};
            case CUSTOM -> new String[][]{{"thr", "THROTTLE", "LEVER"}, {"yaw", "YAW", "WHEEL"},
                    {"vert", "VERTICAL", "LEVER_C"}};
        };
    }

    /**
     * Splits the band into n equal columns with 8 px outer margins and 10 px gaps. For example, a
     * band 300 wide with 4 controls gives w=(300-16-30)/4=63 and x offsets 8, 81, 154 and 227.
     * Ground profiles start 54 px down so the controls clear the selector row, which runs from
     * c[1]+14 to c[1]+48; other profiles start 16 px down.
     */
    private List<Ctl> cockpitControls(VccMk2CraftProfile profile) {
        int[] c = controlBandRect();
        String[][] defs = controlDefs(profile);
        int n = defs.length;
        int gap = 10;
        int w = (c[2] - 16 - gap * (n - 1)) / n;
        boolean ground = profile != null && profile.isGround();
        int y = c[1] + (ground ? 54 : 16);
        int h = c[3] - (ground ? 60 : 22);

        List<Ctl> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String id = defs[i][0];
            int x = c[0] + 8 + i * (w + gap);
            CtlType type = CtlType.valueOf(defs[i][2]);
            // The pipe is escaped because split takes a regex. Rows without a fourth entry leave
            // detents null.
            String[] detents = defs[i].length > 3 ? defs[i][3].split("\\|") : null;
            // Only a control with id "steer" gets its detents replaced by the list that depends on
            // axle count.
            if ("steer".equals(id)) {
                detents = availableSteerDetents();
            }
            out.add(new Ctl(id, defs[i][1], type, x, y, w, h, detents));
        }
        return out;
    }

    /**
     * When there is no block entity or there are fewer than two steerable axles, only FRONT is
     * offered.
     */
    private String[] availableSteerDetents() {
        var be = this.menu.blockEntity();
        int axles = be != null ? be.steerableAxleCount() : 0;
        if (axles < 2) {
            return new String[]{"FRONT"};
        }
        return new String[]{"FRONT", "4WS", "CRAB"};
    }

    private void drawControlConsole(GuiGraphics g, int[] c, VccMk2CraftProfile profile, int mx, int my) {
        panel(g, c[0], c[1], c[2], c[3]);
        var be = this.menu.blockEntity();
        boolean armed = be != null && be.armed();
        boolean auto = be != null && be.autoMode();
        // drive is true only when the craft is armed, in auto mode and on a ground profile. This
        // selects the self-drive title.
        boolean drive = armed && auto && profile != null && profile.isGround();
        boolean ground = profile != null && profile.isGround();
        String title;
        if (!armed || !auto) {
            title = ground ? "VEHICLE CONTROLS  ·  drag to operate" : "FLIGHT CONTROLS  ·  drag to operate";
        } else if (drive) {
            title = "VEHICLE CONTROLS  ·  AUTO self-drive";
        } else {
            title = "FLIGHT CONTROLS  ·  AUTO cruise, you still fly levitation";
        }
        g.drawString(this.font, title, c[0] + 8, c[1] + 4,
                armed && auto ? GREEN : GOLD, false);

        if (ground) {
            drawVehicleSelectors(g, c, be, mx, my);
        }

        // Time in seconds, wrapped every 1000 s by the modulo. It drives the autopilot demo
        // motion.
        double t = (System.currentTimeMillis() % 1_000_000L) / 1000.0;
        for (Ctl ctl : cockpitControls(profile)) {
            // ensureDefault must run first so every id has a value. seedHeldControl then
            // overwrites it with the block entity's demand unless the player owns the control or
            // is dragging it.
            ensureDefault(ctl);
            seedHeldControl(ctl, be);
            boolean autoCtl = ctlAuto(profile, ctl.id, armed, auto);
            boolean hot = !autoCtl && inRect(mx, my, ctl.x, ctl.y, ctl.w, ctl.h);
            int accent = autoCtl ? GREY : (ctl.type == CtlType.WHEEL ? GOLD : CYAN);
            // Controls held by the autopilot show a moving demo value instead of the stored one.
            float val = autoCtl ? autoDemo(ctl.id, t) : ease(ctl.id);
            switch (ctl.type) {
                case LEVER -> VccMk2CockpitArt.drawLever(g, this.font, ctl.x, ctl.y, ctl.w, ctl.h, ctl.label, val, false, accent, hot);
                case LEVER_C -> VccMk2CockpitArt.drawLever(g, this.font, ctl.x, ctl.y, ctl.w, ctl.h, ctl.label, val, true, accent, hot);
                case WHEEL -> VccMk2CockpitArt.drawWheel(g, this.font, ctl.x + ctl.w / 2, ctl.y + ctl.h / 2 - 2,
                        Math.min(ctl.w, ctl.h) / 2 - 16, ctl.label, val, accent, hot);
                case STICK -> VccMk2CockpitArt.drawStick(g, this.font, ctl.x, ctl.y, ctl.w, ctl.h, ctl.label,
                        ease(ctl.id), ease(ctl.id + "_y"), accent, hot);
                case SHIFTER -> {
                    int detentIndex;
                    // The gear detent comes from the block entity, whose gear clicks cycle 0..3;
                    // a shifter with fewer detents shows it modulo their count, so each click
                    // moves the plane's UP|DN shifter. The steer detent is clamped to the last
                    // available detent. Other shifters round their stored value: 0.5 with four
                    // detents gives round(1.5)=2.
                    if (ctl.id.equals("gear")) {
                        detentIndex = be != null ? Math.floorMod(be.gear(), ctl.detents.length) : 0;
                    } else if (ctl.id.equals("steer")) {
                        detentIndex = be != null ? Math.min(be.steerMode(), ctl.detents.length - 1) : 0;
                    } else {
                        detentIndex = Math.round(getVal(ctl.id) * (ctl.detents.length - 1));
                    }
                    VccMk2CockpitArt.drawShifter(g, this.font, ctl.x, ctl.y, ctl.w, ctl.h, ctl.label,
                            detentIndex, ctl.detents, autoCtl ? GREY : AMBER, hot);
                }
            }
            if (autoCtl) {
                g.drawString(this.font, "AUTO", ctl.x + (ctl.w - this.font.width("AUTO")) / 2,
                        ctl.y + ctl.h / 2 - 4, GREEN, false);
            }
            tip(mx, my, ctl.x, ctl.y, ctl.w, ctl.h, ctl.label,
                    autoCtl ? "Managed by Autopilot right now." : ctlTipBody(ctl));
        }
    }

    /**
     * Five equal columns with 6 px gaps, each 34 px tall at c[1]+14. A band 300 wide gives
     * w=(300-16-24)/5=52 and x offsets 8, 66, 124, 182 and 240. Drawing and click handling both
     * use this rectangle, so the hit areas match what is drawn.
     */
    private int[] vehicleSelRect(int idx, int[] c) {
        int n = 5;
        int pad = 6;
        int w = (c[2] - 16 - pad * (n - 1)) / n;
        int x = c[0] + 8 + idx * (w + pad);
        return new int[]{x, c[1] + 14, w, 34};
    }

    private void drawVehicleSelectors(GuiGraphics g, int[] c, VccMk2BlockEntity be, int mx, int my) {
        String[] DRIVE = {"RWD", "FWD", "4x4"};
        String[] DIFF = {"OPEN", "REAR", "FULL"};
        String[] STEER = {"FRONT", "4WS", "CRAB"};
        // With no block entity the row shows 4x4 drive, a driven mid axle, and zero for steer,
        // diff and invert.
        int drive = be != null ? be.driveMode() : 2;
        int midDriven = be == null || be.midAxleDrive() ? 1 : 0;
        int steer = be != null ? be.steerMode() : 0;
        int steerAxles = be != null ? be.steerableAxleCount() : 0;
        int diff = be != null ? be.diffMode() : 0;
        int invert = be != null && be.steerInvert() ? 1 : 0;

        int[] d = vehicleSelRect(0, c);
        VccMk2CockpitArt.drawRotary(g, this.font, d[0], d[1], d[2], d[3], "DRIVE", Math.min(drive, 2),
                DRIVE, CYAN, inRect(mx, my, d[0], d[1], d[2], d[3]), true);
        tip(mx, my, d[0], d[1], d[2], d[3], "Drive mode", "Which axles get power: rear, front, or all wheel.");
        int[] m = vehicleSelRect(1, c);
        VccMk2CockpitArt.drawRotary(g, this.font, m[0], m[1], m[2], m[3], "MID AXLE", midDriven != 0 ? 0 : 1,
                new String[]{"DRIVE", "FREE"}, midDriven != 0 ? GREEN : DIM, inRect(mx, my, m[0], m[1], m[2], m[3]), true);
        tip(mx, my, m[0], m[1], m[2], m[3], "Mid axle", "Whether the middle axle is powered on a 6+ wheeler.");
        int[] s = vehicleSelRect(2, c);
        // With fewer than two steerable axles the steer rotary shows only FRONT at index 0, in the
        // dim color, with its last flag false.
        VccMk2CockpitArt.drawRotary(g, this.font, s[0], s[1], s[2], s[3], "STEER", steerAxles >= 2 ? Math.min(steer, 2) : 0,
                steerAxles >= 2 ? STEER : new String[]{"FRONT"},
                steerAxles >= 2 ? GOLD : GREY, inRect(mx, my, s[0], s[1], s[2], s[3]),
                steerAxles >= 2);
        tip(mx, my, s[0], s[1], s[2], s[3], "Steer mode",
                steerAxles >= 2 ? "Front only, all-wheel (tighter), or crab (sideways)."
                        : "Tag 2+ axles as Steer to unlock 4WS / Crab.");
        int[] df = vehicleSelRect(3, c);
        VccMk2CockpitArt.drawRotary(g, this.font, df[0], df[1], df[2], df[3], "DIFF", Math.min(diff, 2), DIFF, AMBER,
                inRect(mx, my, df[0], df[1], df[2], df[3]), true);
        tip(mx, my, df[0], df[1], df[2], df[3], "Differential", "Open lets the inside wheel slow on turns; lock keeps them equal.");
        int[] iv = vehicleSelRect(4, c);
        VccMk2CockpitArt.drawRotary(g, this.font, iv[0], iv[1], iv[2], iv[3], "INVERT", invert != 0 ? 1 : 0,
                new String[]{"OFF", "ON"}, invert != 0 ? AMBER : DIM,
                inRect(mx, my, iv[0], iv[1], iv[2], iv[3]), true);
        tip(mx, my, iv[0], iv[1], iv[2], iv[3], "Steering invert", "Flip the steering direction.");
    }

    /**
     * Draws a flat text box: it fills the box, outlines it in the given color while hovered,
     * writes the label above the value and adds a tooltip.
     */
    private void vehicleSel(GuiGraphics g, int[] b, String label, String value, int color, int mx, int my, String title, String tip) {
        boolean hot = inRect(mx, my, b[0], b[1], b[2], b[3]);
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], hot ? CARD : BAR);
        g.renderOutline(b[0], b[1], b[2], b[3], hot ? color : GOLD_DK);
        g.drawString(this.font, label, b[0] + 4, b[1] + 2, DIM, false);
        g.drawString(this.font, value, b[0] + 4, b[1] + 10, color, false);
        tip(mx, my, b[0], b[1], b[2], b[3], title, tip);
    }

    /**
     * Each hit sends the next mode value: drive and diff cycle through three values, so drive 2
     * sends (2+1)%3=0, and the toggles send the opposite of their current state. Steer cycles
     * through three modes only with two or more steerable axles; otherwise it always sends 0. With
     * no block entity nothing is handled and the method returns false.
     */
    private boolean handleVehicleSelClick(double mx, double my, int[] c, VccMk2BlockEntity be) {
        if (be == null) {
            return false;
        }
        int[] d = vehicleSelRect(0, c);
        if (inRect(mx, my, d[0], d[1], d[2], d[3])) {
            send(VccMk2ActionPacket.SET_DRIVE_MODE, (be.driveMode() + 1) % 3);
            click();
            return true;
        }
        int[] m = vehicleSelRect(1, c);
        if (inRect(mx, my, m[0], m[1], m[2], m[3])) {
            send(VccMk2ActionPacket.SET_MID_AXLE, be.midAxleDrive() ? 0 : 1);
            click();
            return true;
        }
        int[] s = vehicleSelRect(2, c);
        if (inRect(mx, my, s[0], s[1], s[2], s[3])) {
            int axles = be.steerableAxleCount();
            int slots = axles >= 2 ? 3 : 1;
            send(VccMk2ActionPacket.SET_STEER_MODE, (be.steerMode() + 1) % slots);
            click();
            return true;
        }
        int[] df = vehicleSelRect(3, c);
        if (inRect(mx, my, df[0], df[1], df[2], df[3])) {
            send(VccMk2ActionPacket.SET_DIFF, (be.diffMode() + 1) % 3);
            click();
            return true;
        }
        int[] iv = vehicleSelRect(4, c);
        if (inRect(mx, my, iv[0], iv[1], iv[2], iv[3])) {
            send(VccMk2ActionPacket.SET_STEER_INVERT, be.steerInvert() ? 0 : 1);
            click();
            return true;
        }
        return false;
    }

    /**
     * When armed and in auto mode, a ground profile hands every control to the autopilot. Other
     * profiles hand over only thr, yaw, rud and helm, so lev and the rest stay manual, as the air
     * title says.
     */
    private static boolean ctlAuto(VccMk2CraftProfile profile, String id, boolean armed, boolean auto) {
        if (!armed || !auto) {
            return false;
        }
        if (profile != null && profile.isGround()) {
            return true;
        }
        return id.equals("thr") || id.equals("yaw") || id.equals("rud") || id.equals("helm");
    }

    /**
     * Display only: thr moves between 0.50 and 0.60, and every other control moves between 0.38
     * and 0.62 around center.
     */
    private static float autoDemo(String id, double t) {
        if (id.equals("thr")) {
            return (float) (0.55 + 0.05 * Math.sin(t * 0.7));
        }
        return (float) (0.5 + 0.12 * Math.sin(t * 0.5));
    }

    private static String ctlTipBody(Ctl ctl) {
        return switch (ctl.type) {
            case LEVER -> "Drag up and down, 0 to 100%.";
            case LEVER_C -> "Drag up and down, center is neutral.";
            case WHEEL -> "Drag left and right to turn.";
            case STICK -> "Drag in any direction to command.";
            case SHIFTER -> "Click to cycle: " + String.join(" / ", ctl.detents);
        };
    }

    /**
     * putIfAbsent keeps any existing value, so this only seeds controls seen for the first time.
     * Levers and shifters start at 0, and centered types start at 0.5.
     */
    private void ensureDefault(Ctl ctl) {
        float d = switch (ctl.type) {
            case LEVER, SHIFTER -> 0f;
            case LEVER_C, WHEEL, STICK -> 0.5f;
        };
        ctlVal.putIfAbsent(ctl.id, d);
        if (ctl.type == CtlType.STICK) {
            ctlVal.putIfAbsent(ctl.id + "_y", 0.5f);
        }
    }

    /**
     * Maps the block entity's demand into the 0..1 range: levers and shifters are clamped, and
     * centered types map -1..1 to 0..1, so a demand of -0.4 becomes 0.3. Controls without an axis
     * keep their local value.
     */
    private void seedHeldControl(Ctl ctl, VccMk2BlockEntity be) {
        if (be == null || ctlOwned.contains(ctl.id)
                || (this.dragCtl != null && this.dragCtl.id.equals(ctl.id))) {
            return;
        }
        Integer axis = axisForControl(ctl.id);
        if (axis == null) {
            return;
        }
        float d = be.axisDemand(axis);
        float v = switch (ctl.type) {
            case LEVER, SHIFTER -> Math.max(0f, Math.min(1f, d));
            case LEVER_C, WHEEL, STICK -> d * 0.5f + 0.5f;
        };
        ctlVal.put(ctl.id, v);
    }

    /**
     * Moves 30% of the remaining gap on each call, and the first call starts at the target. Going
     * from 0 toward 1 gives 0.3, 0.51 and 0.657. The speed therefore follows the frame rate.
     */
    private float ease(String id) {
        float t = ctlVal.getOrDefault(id, 0f);
        float cur = ctlAnim.getOrDefault(id, t);
        cur += (t - cur) * 0.3f;
        ctlAnim.put(id, cur);
        return cur;
    }

    private float getVal(String id) {
        return ctlVal.getOrDefault(id, 0f);
    }

    /**
     * Clamping makes drags past either end of a track saturate at 0 or 1.
     */
    private void setVal(String id, float v) {
        ctlVal.put(id, Math.max(0f, Math.min(1f, v)));
    }

    /**
     * The lever track starts 18 px below the top and is h-48 px tall, with a minimum of 1; its top
     * maps to 1. For y=0 and h=148, trackH is 100, so my=25 gives 1 and my=75 gives 0.5. The wheel
     * maps the horizontal position across its diameter, from 0 at the left edge to 1 at the right.
     * A shifter changes nothing here, but sendAxis still runs for it.
     */
    private void updateCtl(Ctl ctl, double mx, double my) {
        ctlOwned.add(ctl.id);
        switch (ctl.type) {
            case LEVER, LEVER_C -> {
                int y0 = ctl.y + 18;
                int trackH = Math.max(1, ctl.h - 18 - 16 - 14);
                float frac = (float) (1.0 - ((my - 7.0 - y0) / trackH));
                setVal(ctl.id, frac);
            }
            case WHEEL -> {
                int cx = ctl.x + ctl.w / 2;
                int r = Math.max(1, Math.min(ctl.w, ctl.h) / 2 - 16);
                float frac = (float) ((mx - (cx - r)) / (2.0 * r));
                setVal(ctl.id, frac);
            }
            case STICK -> {
                int bx = ctl.x + 8;
                int by = ctl.y + 16;
                int bw = Math.max(9, ctl.w - 16);
                int bh = Math.max(9, ctl.h - 28);
                setVal(ctl.id, (float) ((mx - bx) / (bw - 8)));
                setVal(ctl.id + "_y", (float) ((my - by) / (bh - 8)));
            }
            case SHIFTER -> {
            }
        }
        sendAxis(ctl);
    }

    /**
     * Clamps the signed value to -1..1 and shifts it to 0..2000: -1 becomes 0, 0 becomes 1000 and
     * 1 becomes 2000. Controls without an axis send nothing.
     */
    private void sendAxis(Ctl ctl) {
        Integer axis = axisForControl(ctl.id);
        if (axis == null) {
            return;
        }
        float signed = Math.max(-1f, Math.min(1f, signedAxisValue(ctl)));
        int v12 = Math.round((signed + 1f) * 1000f);
        // axis index above bit 12, value (0..2000) in the low 12 bits
        send(VccMk2ActionPacket.SET_AXIS, (axis << 12) | (v12 & 0xFFF));
    }

    /**
     * Several ids share axis 1. Ids not listed, such as tilt, cyc, lt, rt, tur, gear, flap and
     * bal, have no axis, so they are never sent or seeded.
     */
    private static Integer axisForControl(String id) {
        return switch (id) {
            case "thr" -> 0;
            case "yaw", "whl", "rud", "helm" -> 1;
            case "lev", "vert" -> 2;
            case "brk" -> 5;
            default -> null;
        };
    }

    /**
     * Levers and shifters pass through unchanged, and centered types map to -1..1, so 0.75 becomes
     * 0.5. For a stick only the x value is used.
     */
    private float signedAxisValue(Ctl ctl) {
        float v = ctlVal.getOrDefault(ctl.id, 0f);
        return switch (ctl.type) {
            case LEVER, SHIFTER -> v;
            case LEVER_C, WHEEL, STICK -> (v - 0.5f) * 2f;
        };
    }

    /**
     * Draws a 6 px square lit or dim by state, with its label 10 px to the right.
     */
    private void cockpitCheck(GuiGraphics g, int x, int y, boolean on, String label) {
        g.fill(x, y + 1, x + 6, y + 7, on ? GREEN : GREY);
        g.drawString(this.font, label, x + 10, y, on ? TXT : DIM, false);
    }

    /**
     * Gives two auxiliary labels per profile, and the generic pair when the profile is null.
     */
    private static String[] auxLabels(VccMk2CraftProfile profile) {
        if (profile == null) {
            return new String[]{"AUX 1", "AUX 2"};
        }
        return switch (profile) {
            case VTOL -> new String[]{"HOVER", "GEAR"};
            case MULTIROTOR -> new String[]{"ALT HOLD", "LIGHTS"};
            case TANK -> new String[]{"LIGHTS", "SAFETY"};
            case CUSTOM -> new String[]{"AUX 1", "AUX 2"};
            case OTOMOBIL -> new String[]{"LIGHTS", "HANDBRAKE"};
            case BOAT -> new String[]{"ANCHOR", "LIGHTS"};
            case PLANE -> new String[]{"GEAR", "FLAPS"};
            case AIRSHIP -> new String[]{"BALLAST", "LIGHTS"};
        };
    }

    /**
     * Returns five on/off flags, one per control axis. A null profile enables all five. For
     * example, PLANE disables only index 1, and the ground and boat profiles keep only indices 0
     * and 2.
     */
    private static boolean[] activeAxes(VccMk2CraftProfile profile) {
        if (profile == null) return new boolean[] {true, true, true, true, true};
        return switch (profile) {
            case OTOMOBIL, TANK, BOAT -> new boolean[] {true, false, true, false, false};
            case PLANE -> new boolean[] {true, false, true, true, true};
            case AIRSHIP -> new boolean[] {true, true, true, false, false};
            case MULTIROTOR, VTOL -> new boolean[] {true, true, true, true, true};
            case CUSTOM -> new boolean[] {true, true, true, true, true};
        };
    }

    /**
     * Walks the eight propeller slots and skips any with no linked FccPropellerCard or whose row
     * does not respond on this axis. The remaining slots are listed 1-based and comma-separated,
     * so slots 0 and 2 give "1, 3". Returns an empty string when the entity is null or nothing
     * responds.
     */
    private static String respondingEngines(VccMk2BlockEntity entity, int axis) {
        if (entity == null) return "";
        StringBuilder out = new StringBuilder();
        for (int slot = 0; slot < 8; slot++) {
            if (entity.linkedPos(VccMk2BlockEntity.propSlot(slot), "FccPropellerCard") == null) continue;
            if (!axisRowResponds(entity, slot, axis)) continue;
            if (out.length() > 0) out.append(", ");
            out.append(slot + 1);
        }
        return out.toString();
    }

    /**
     * The first handler that hits wins, in a fixed order: switch panel, then the ground vehicle
     * selector (ground profiles only), then the cockpit controls. Returns true when the click was
     * consumed.
     */
    private boolean handleCockpitClick(double mouseX, double mouseY) {
        VccMk2BlockEntity entity = menu.blockEntity();
        VccMk2CraftProfile profile = entity != null && entity.profileChosen() ? entity.profile() : VccMk2CraftProfile.CUSTOM;

        if (handleSwitchPanelClick(mouseX, mouseY, profile, entity)) return true;
        boolean armed = entity != null && entity.armed();
        boolean auto = entity != null && entity.autoMode();

        if (profile.isGround() && handleVehicleSelClick(mouseX, mouseY, controlBandRect(), entity)) return true;

        for (Ctl cc : cockpitControls(profile)) {
            if (!inRect(mouseX, mouseY, cc.x(), cc.y(), cc.w(), cc.h())) continue;
            // A control currently driven by the autopilot still plays the click sound and swallows
            // the press, but its value is left unchanged.
            if (ctlAuto(profile, cc.id(), armed, auto)) { click(); return true; }
            if (cc.type() == CtlType.SHIFTER) {
                if (cc.id().equals("gear")) {
                    // Gear cycles 0→1→2→3→0, and with no entity the value sent is 0.
                    send(VccMk2ActionPacket.SET_GEAR, entity != null ? (entity.gear() + 1) % 4 : 0);
                } else if (cc.id().equals("steer")) {
                    // Three steer modes exist only with at least two steerable axles. Otherwise
                    // max is 1, so (mode + 1) % 1 always sends 0.
                    int max = entity != null && entity.steerableAxleCount() >= 2 ? 3 : 1;
                    send(VccMk2ActionPacket.SET_STEER_MODE, entity != null ? (entity.steerMode() + 1) % max : 0);
                } else {
                    // Maps the stored 0..1 value to the nearest detent, advances one and wraps.
                    // With three detents, 0.5 rounds to index 1 and becomes 2, giving 1.0. The
                    // next click from 1.0 goes to index 3 % 3 = 0, giving 0.0.
                    int n = cc.detents().length;
                    int idx = (Math.round(getVal(cc.id()) * (n - 1)) + 1) % n;
                    // With a single detent the divisor n - 1 would be zero, so the value is pinned
                    // to 0.
                    setVal(cc.id(), n <= 1 ? 0f : (float) idx / (float) (n - 1));
                }
            } else {
                dragCtl = cc;
                // The value jumps to the press position at once, not only once the pointer moves.
                updateCtl(cc, mouseX, mouseY);
            }
            click();
            return true;
        }
        return false;
    }

    /**
     * Rects are {x, y, width, height}. This panel is 248 wide and runs from 74 below the stage top
     * to 22 above its bottom.
     */
    private int[] autoLeftPanel() {
        int x = stageX() + 22, y = stageY() + 74, w = 248;
        return new int[] {x, y, w, stageY() + stageH() - 22 - y};
    }

    /**
     * Takes the remaining stage width after an 18 px gap, keeping a 22 px right margin and the
     * left panel's vertical span.
     */
    private int[] autoRightArea() {
        int[] lp = autoLeftPanel();
        int x = lp[0] + lp[2] + 18;
        return new int[] {x, lp[1], stageX() + stageW() - 22 - x, lp[3]};
    }

    private int[] autoMapRect() {
        int[] r = autoRightArea();
        // The map gets the top 58% of the right area, and drawAuto puts the status panel below it
        // with a 10 px gap.
        return new int[] {r[0], r[1], r[2], (int) (r[3] * 0.58)};
    }

    private int[] autoChipRect(int i) {
        int x = stageX() + 22, w = 150, gap = 8;
        // Caps chip width so four chips and three 8 px gaps fit inside the margins. A 500 px stage
        // gives (500 - 44 - 24) / 4 = 108.
        w = Math.min(w, (stageW() - 44 - gap * 3) / 4);
        return new int[] {x + i * (w + gap), stageY() + 48, w, 20};
    }

    private int[] autoRowRect(int i) {
        int[] lp = autoLeftPanel();
        // Rows sit 32 px apart and are 26 high, starting 34 px below the panel top under the
        // SETTINGS heading.
        return new int[] {lp[0] + 10, lp[1] + 34 + i * 32, lp[2] - 20, 26};
    }

    /**
     * List order is row order, and drawAuto and handleAutoClick both use it to pair index i with
     * autoRowRect(i). Ground profiles insert evade and pf, which pushes center down two rows.
     */
    private List<String> autoSettings(VccMk2CraftProfile profile) {
        List<String> out = new ArrayList<>();
        out.add("cruise");
        out.add("approach");
        out.add("announce");
        out.add("reverse");
        if (profile != null && profile.isGround()) {
            out.add("evade");
            out.add("pf");
        }
        out.add("center");
        return out;
    }

    private void drawAuto(GuiGraphics g, int mouseX, int mouseY) {
        VccMk2BlockEntity entity = menu.blockEntity();
        VccMk2CraftProfile profile = entity != null && entity.profileChosen() ? entity.profile() : VccMk2CraftProfile.CUSTOM;
        // Airborne profiles are everything that is not ground, not BOAT and not CUSTOM. For these
        // the pathfinder chip is disabled and the thrust view replaces the route map.
        boolean fly = !profile.isGround() && profile != VccMk2CraftProfile.BOAT && profile != VccMk2CraftProfile.CUSTOM;
        boolean autoOn = autoSource != 0;
        int mx = stageX() + 22;

        g.drawString(font, "Autopilot  \u00b7  " + profile.label(), mx, stageY() + 12, TXT, false);
        String sub = profile.isGround() ? "Full self-drive. Follows the route, steers and brakes for you."
                : fly ? "Cruise. Holds thrust + heading. You always keep levitation."
                : "Cruise. Holds thrust + heading to the target.";
        g.drawString(font, sub, mx, stageY() + 26, autoOn ? GREEN : DIM, false);

        for (int i = 0; i < 4; i++) {
            int[] c = autoChipRect(i);
            boolean enabled = !(i == 3 && fly);
            boolean sel = autoSource == i;
            boolean hov = enabled && inRect(mouseX, mouseY, c[0], c[1], c[2], c[3]);
            // Disabled chips are greyed out, and each source has its own accent colour, which is
            // also used dimmed as the fill of the selected chip.
            int col = !enabled ? GREY : i == 3 ? CYAN : i == 2 ? GOLD : i == 1 ? GREEN : DIM;
            g.fill(c[0], c[1], c[0] + c[2], c[1] + c[3], sel ? dim(col, 0.3) : hov ? CARD : BAR);
            g.renderOutline(c[0], c[1], c[2], c[3], sel ? col : enabled ? GOLD_DK : 0xFF2A2F36);
            g.drawString(font, AUTO_SRC[i], c[0] + (c[2] - font.width(AUTO_SRC[i])) / 2, c[1] + 6,
                    !enabled ? GREY : sel ? col : TXT, false);
            tip(mouseX, mouseY, c[0], c[1], c[2], c[3], AUTO_SRC[i], autoSrcTip(i));
        }

        int[] lp = autoLeftPanel();
        panel(g, lp[0], lp[1], lp[2], lp[3]);
        g.drawString(font, "SETTINGS", lp[0] + 10, lp[1] + 10, GOLD, false);
        List<String> setDefs = autoSettings(profile);
        for (int i = 0; i < setDefs.size(); i++) {
            int[] row = autoRowRect(i);
            boolean hov = inRect(mouseX, mouseY, row[0], row[1], row[2], row[3]);
            drawAutoRow(g, setDefs.get(i), row, hov);
            tip(mouseX, mouseY, row[0], row[1], row[2], row[3], title(setDefs.get(i)), autoSettingTip(setDefs.get(i)));
        }

        int[] mr = autoMapRect();
        // Seconds from the wall clock, wrapped every 1000 s to keep the double small for the
        // animations.
        double t = (System.currentTimeMillis() % 1_000_000) / 1000.0;
        if (fly) {
            // Displayed thrust runs from 0.4 at zero cruise up to 0.9 at full cruise, and is 0
            // when the autopilot is off.
            double thr = autoOn ? 0.4 + 0.5 * autoCruise : 0.0;
            double st = autoOn ? Math.sin(t * 0.5) * 0.5 : 0.0;
            VccMk2CockpitArt.drawThrustAssist(g, font, mr[0], mr[1], mr[2], mr[3], t, thr, st, autoOn);
        } else {
            VccMk2CockpitArt.drawRouteMap(g, font, mr[0], mr[1], mr[2], mr[3], t, autoOn);
        }

        int[] rp = autoRightArea();
        int sy = mr[1] + mr[3] + 10;
        panel(g, rp[0], sy, rp[2], rp[1] + rp[3] - sy);
        g.drawString(font, "STATUS", rp[0] + 10, sy + 8, GOLD, false);

        // Status values are animated from the clock for display.
        double dist = autoOn ? 640 - (t * 22) % 640 : 0;
        int apr = AUTO_APPROACH[autoApproach];
        // Speed is the cruise value 1..32 multiplied by a wobble of 0.85..1.15.
        double spd = autoOn ? (1 + autoCruise * 31) * (0.85 + 0.15 * Math.sin(t * 1.3)) : 0;
        // Phase thresholds use the chosen approach distance. With approach 200, a distance of 150
        // reads APPROACH and 10 reads ARRIVAL.
        String phase = !autoOn ? "OFF" : dist < 14 ? "ARRIVAL" : dist < apr ? "APPROACH" : "CRUISE";
        // The speed guard avoids a huge ETA near zero speed. For example, 150 m at 13.4 m/s gives
        // 11 s, shown as "0:11".
        String eta = autoOn && spd > 0.2 ? fmtEta(dist / spd) : "--:--";
        int ry = sy + 26;
        g.drawString(font, "Phase", rp[0] + 10, ry, DIM, false);
        g.drawString(font, phase, rp[0] + 64, ry, autoOn ? (phase.equals("CRUISE") ? GREEN : AMBER) : DIM, false);
        g.drawString(font, "Dist", rp[0] + 10, ry + 14, DIM, false);
        g.drawString(font, autoOn ? (int) dist + " m" : "--", rp[0] + 64, ry + 14, TXT, false);
        g.drawString(font, "Speed", rp[0] + 10, ry + 28, DIM, false);
        g.drawString(font, autoOn ? String.format("%.1f m/s", spd) : "--", rp[0] + 64, ry + 28, TXT, false);
        g.drawString(font, "ETA", rp[0] + 10, ry + 42, DIM, false);
        g.drawString(font, eta, rp[0] + 64, ry + 42, TXT, false);
        // The second status column starts just past the panel's midpoint and holds fixed sample
        // rows that differ between flying and ground profiles.
        int rx2 = rp[0] + rp[2] / 2 + 6;
        String[][] rows = fly ? new String[][] {
                {"Req", String.format("%.0f m/s", 1 + autoCruise * 31)},
                {"Reach", autoOn ? "11 m/s" : "--"}, {"Eff", autoOn ? "11 m/s" : "--"},
                {"Props", autoOn ? "4 / 4" : "--"} }
                : new String[][] { {"Conf", autoOn ? "92%" : "--"}, {"WP", autoOn ? "3 / 7" : "--"},
                {"Risk", autoOn ? "Clear" : "--"}, {"Pts", autoOn ? "47" : "--"} };
        for (int i = 0; i < rows.length; i++) {
            g.drawString(font, rows[i][0], rx2, ry + i * 14, DIM, false);
            g.drawString(font, rows[i][1], rx2 + 52, ry + i * 14, autoOn ? TXT : DIM, false);
        }
    }

    private void drawAutoRow(GuiGraphics g, String key, int[] r, boolean hov) {
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hov ? CARD : BAR);
        g.renderOutline(r[0], r[1], r[2], r[3], hov ? GOLD : GOLD_DK);
        String label = switch (key) {
            case "cruise" -> "CRUISE";
            case "approach" -> "APPROACH";
            case "announce" -> "ANNOUNCE";
            case "reverse" -> "REVERSE";
            case "evade" -> "EVADE";
            case "pf" -> "PF SYSTEMS";
            case "center" -> "CENTER STEER";
            default -> key;
        };
        // Centres 8 px-high text vertically in the row.
        int cy = r[1] + (r[3] - 8) / 2;
        g.drawString(font, label, r[0] + 8, cy, TXT, false);
        // The value area starts 90 px into the row and ends 6 px before its right edge.
        int vx = r[0] + 90, vw = r[0] + r[2] - 6 - vx;
        switch (key) {
            case "cruise" -> {
                int my = r[1] + r[3] / 2;
                g.fill(vx, my - 1, vx + vw, my + 1, GOLD_DK);
                // The 6 px knob travels over vw - 6, so at cruise 1.0 its right edge meets the end
                // of the track.
                int kx = vx + (int) (autoCruise * (vw - 6));
                g.fill(kx, r[1] + 5, kx + 6, r[1] + r[3] - 5, CYAN);
                String s = String.format("%.0f", 1 + autoCruise * 31);
                g.drawString(font, s, vx + vw - font.width(s), cy, CYAN, false);
            }
            case "approach" -> valueChip(g, r, AUTO_APPROACH[autoApproach] + " b");
            case "announce" -> valueChip(g, r, AUTO_ANNOUNCE[autoAnnounce] + " b");
            case "reverse" -> valueChip(g, r, String.format("%.1fs", AUTO_REVERSE[autoReverse]));
            case "evade" -> valueChip(g, r, AUTO_EVADE[autoEvade] + " b");
            case "pf" -> valueChip(g, r, autoPfOpen ? "OPEN" : "CLOSED");
            case "center" -> {
                String s = "TAP TO CENTER";
                g.drawString(font, s, r[0] + r[2] - 6 - font.width(s), cy, AMBER, false);
            }
            default -> {
            }
        }
    }

    private void valueChip(GuiGraphics g, int[] r, String text) {
        // The chip is sized to its text plus 6 px padding on each side and is right-aligned 6 px
        // inside the row.
        int w = font.width(text) + 12, x = r[0] + r[2] - 6 - w;
        g.fill(x, r[1] + 4, x + w, r[1] + r[3] - 4, 0xFF161B22);
        g.renderOutline(x, r[1] + 4, w, r[3] - 8, GOLD_DK);
        g.drawString(font, text, x + 6, r[1] + (r[3] - 8) / 2, CYAN, false);
    }

    /**
     * Source chips are tested before setting rows. Each hit plays a click and returns true.
     */
    private boolean handleAutoClick(double mouseX, double mouseY) {
        VccMk2BlockEntity entity = menu.blockEntity();
        VccMk2CraftProfile profile = entity != null && entity.profileChosen() ? entity.profile() : VccMk2CraftProfile.CUSTOM;
        boolean fly = !profile.isGround() && profile != VccMk2CraftProfile.BOAT && profile != VccMk2CraftProfile.CUSTOM;

        for (int i = 0; i < 4; i++) {
            int[] c = autoChipRect(i);
            if (inRect(mouseX, mouseY, c[0], c[1], c[2], c[3])) {
                // While flying, the pathfinder chip swallows the click without changing the
                // source.
                if (i == 3 && fly) return true;
                autoSource = i;
                click();
                return true;
            }
        }
        List<String> setDefs = autoSettings(profile);
        for (int i = 0; i < setDefs.size(); i++) {
            int[] r = autoRowRect(i);
            if (!inRect(mouseX, mouseY, r[0], r[1], r[2], r[3])) continue;
            switch (setDefs.get(i)) {
                case "cruise" -> {
                    autoDragCruise = true;
                    int vx = r[0] + 90, vw = r[0] + r[2] - 6 - vx;
                    // Uses the same value-area offsets as drawAutoRow, so pressing at the left end
                    // gives 0 and the right end gives 1, clamped beyond either end.
                    autoCruise = clampF((float) ((mouseX - vx) / vw));
                }
                case "approach" -> autoApproach = (autoApproach + 1) % AUTO_APPROACH.length;
                case "announce" -> autoAnnounce = (autoAnnounce + 1) % AUTO_ANNOUNCE.length;
                case "reverse" -> autoReverse = (autoReverse + 1) % AUTO_REVERSE.length;
                case "evade" -> autoEvade = (autoEvade + 1) % AUTO_EVADE.length;
                case "pf" -> autoPfOpen = !autoPfOpen;
                // The center row has no local state and only plays the click sound.
                default -> {
                }
            }
            click();
            return true;
        }
        return false;
    }

    private static float clampF(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static String fmtEta(double s) {
        // Negative input shows as 0:00, and fractions are truncated, so 75.9 s gives "1:15".
        int t = (int) Math.max(0, s);
        return String.format("%d:%02d", t / 60, t % 60);
    }

    private static String autoSrcTip(int i) {
        return switch (i) {
            case 0 -> "Autopilot off, you fly manually.";
            case 1 -> "Fallback hold if a source drops out.";
            case 2 -> "Follow a Nav Table heading or target.";
            // Any index other than 0 to 2 falls through to the pathfinder text.
            default -> "Follow Pathfinder waypoints (ground).";
        };
    }

    private static String autoSettingTip(String key) {
        return switch (key) {
            case "cruise" -> "Target cruise speed.";
            case "approach" -> "Distance to start slowing for arrival.";
            case "announce" -> "Distance to announce a waypoint.";
            case "reverse" -> "How long reverse thrust is allowed.";
            case "evade" -> "Obstacle avoidance radius.";
            case "pf" -> "Open or close Pathfinder systems.";
            case "center" -> "Re-center the steering.";
            default -> "Autopilot setting.";
        };
    }

    /**
     * Each entry is {kind, channel id, label}. An "H" entry is a section heading with an empty id,
     * and an "R" entry is a channel row keyed by its id. Levitation rows appear for AIRSHIP,
     * MULTIROTOR and VTOL, attitude rows for PLANE, MULTIROTOR and VTOL, and brake only for ground
     * profiles.
     */
    private List<String[]> advChannels(VccMk2CraftProfile profile) {
        boolean air = profile == VccMk2CraftProfile.AIRSHIP || profile == VccMk2CraftProfile.MULTIROTOR
                || profile == VccMk2CraftProfile.VTOL;
        boolean att = profile == VccMk2CraftProfile.PLANE || profile == VccMk2CraftProfile.MULTIROTOR
                || profile == VccMk2CraftProfile.VTOL;
        boolean gnd = profile != null && profile.isGround();
        List<String[]> out = new ArrayList<>();
        out.add(new String[] {"H", "", "MOVEMENT"});
        out.add(new String[] {"R", "throttle_up", "Throttle +"});
        out.add(new String[] {"R", "throttle_dn", "Throttle -"});
        out.add(new String[] {"R", "yaw_left", "Yaw / Steer Left"});
        out.add(new String[] {"R", "yaw_right", "Yaw / Steer Right"});
        if (air) {
            out.add(new String[] {"R", "lev_up", "Levitation Up"});
            out.add(new String[] {"R", "lev_dn", "Levitation Down"});
        }
        if (att) {
            out.add(new String[] {"R", "pitch_up", "Pitch Up"});
            out.add(new String[] {"R", "pitch_dn", "Pitch Down"});
            out.add(new String[] {"R", "roll_left", "Roll Left"});
            out.add(new String[] {"R", "roll_right", "Roll Right"});
        }
        if (gnd) out.add(new String[] {"R", "brake", "Brake"});
        out.add(new String[] {"H", "", "SWITCHES"});
        out.add(new String[] {"R", "arm", "Master Arm"});
        out.add(new String[] {"R", "mode", "Mode (Manual / Auto)"});
        out.add(new String[] {"R", "stab", "Stabilization"});
        // Only the first two aux labels are used, and they become the aux0 and aux1 rows.
        String[] au = auxLabels(profile);
        out.add(new String[] {"R", "aux0", title(au[0])});
        out.add(new String[] {"R", "aux1", title(au[1])});
        out.add(new String[] {"H", "", "PAYLOAD"});
        out.add(new String[] {"R", "bay", "Bomb Bay"});
        out.add(new String[] {"R", "drop", "Bomb Drop"});
        return out;
    }

    private static String title(String s) {
        // Keeps the first character and lowercases the rest, so "PF SYSTEMS" becomes "Pf systems".
        // Null and empty strings come back unchanged.
        return s == null || s.isEmpty() ? s : s.charAt(0) + s.substring(1).toLowerCase();
    }

    private int[] advInvRect() {
        // A 98 px strip anchored 22 px above the stage bottom, spanning the inner width.
        int h = 98, y = stageY() + stageH() - 22 - h;
        return new int[] {stageX() + 22, y, stageW() - 44, h};
    }

    private int[] advMatrix() {
        // The channel matrix takes 60% of the inner width and runs from 44 below the stage top
        // down to 8 px above the inventory strip.
        int x = stageX() + 22, y = stageY() + 44, w = (int) ((stageW() - 44) * 0.6);
        int bot = advInvRect()[1] - 8;
        return new int[] {x, y, w, bot - y};
    }

    private int[] advRightPanel() {
        int[] m = advMatrix();
        // Fills the rest of the inner width after an 18 px gap, matching the matrix's height.
        int x = m[0] + m[2] + 18, w = stageX() + 22 + (stageW() - 44) - x;
        return new int[] {x, m[1], w, m[3]};
    }

    private int[] advFreqCell(int x, int y, int w, int slot) {
        // Two 16 px frequency cells per row: slot 0 starts 44 px from the row's right edge and
        // slot 1 starts 24 px from it, leaving a 4 px gap.
        int cx = slot == 0 ? x + w - 44 : x + w - 24;
        return new int[] {cx, y + 1, 16, 16};
    }

    private void drawAdvanced(GuiGraphics g, int mouseX, int mouseY) {
        VccMk2BlockEntity entity = menu.blockEntity();
        VccMk2CraftProfile profile = entity != null && entity.profileChosen() ? entity.profile() : VccMk2CraftProfile.CUSTOM;
        int mx = stageX() + 22;

        g.drawString(font, "Advanced  \u00b7  Input Channels", mx, stageY() + 12, TXT, false);
        g.drawString(font, "Give each control a Redstone Link frequency (2 items), then pair a transmitter to the same "
                + "frequency: Linked Controller, Aeronautics keyboard, or a link.", mx, stageY() + 26, DIM, false);

        int[] m = advMatrix();
        panel(g, m[0], m[1], m[2], m[3]);
        g.drawString(font, "CHANNELS", m[0] + 10, m[1] + 8, GOLD, false);
        g.drawString(font, "frequency", m[0] + m[2] - 78, m[1] + 8, DIM, false);

        int ry = m[1] + 22;
        double t = (System.currentTimeMillis() % 1_000_000) / 1000.0;
        // Headings advance the cursor 20 px in total and channel rows 18 px, so a profile with
        // more channels makes the list taller.
        for (String[] ch : advChannels(profile)) {
            if ("H".equals(ch[0])) {
                ry += 4;
                g.drawString(font, ch[2], m[0] + 10, ry, AMBER, false);
                g.fill(m[0] + 10, ry + 10, m[0] + m[2] - 10, ry + 11, GOLD_DK);
                ry += 16;
            } else {
                drawChannelRow(g, entity, ch[1], ch[2], m[0] + 10, ry, m[2] - 20, t, mouseX, mouseY);
                ry += 18;
            }
        }

        drawAdvActions(g, mouseX, mouseY);
        drawAdvInventory(g, mouseX, mouseY);
    }

    // --- render ---

    /** One channel row: name + activity bar + paired dot + 2 freq-item slots. */
    private void drawChannelRow(GuiGraphics g, VccMk2BlockEntity be, String key, String name,
                                int rx, int ry, int rw, double time, int mouseX, int mouseY) {
        // Rows are 18 pixels tall; handleAdvancedClick advances 18 per channel row to stay aligned
        // with this.
        int h = 18;
        boolean hovered = inRect(mouseX, mouseY, rx, ry, rw, h);
        g.fill(rx, ry, rx + rw, ry + h, hovered ? CARD : BAR);
        g.drawString(this.font, name, rx + 6, ry + 5, TXT, false);
        // The tooltip covers only the 124-pixel name area at the left of the row, not the bar or
        // the slots.
        tip(mouseX, mouseY, rx, ry, 124, h, name, "Assign 2 frequency items, then pair a transmitter.");

        // The channel index picks which freq stacks and pairing state belong to this row; slot
        // indices below are ci * 2 + s, so channel 3 uses 6 and 7.
        int ci = VccMk2BlockEntity.channelIndex(key);
        boolean paired = be != null && be.channelPaired(ci);
        int barX = rx + 132;
        // The bar runs from 132 pixels in to 56 pixels before the right edge, leaving room for the
        // two slots and the dot; on narrow rows of 12 pixels or less it is skipped.
        int barW = (rx + rw - 56) - barX;
        if (barW > 12) {
            g.fill(barX, ry + 7, barX + barW, ry + 11, SLOTBG);
            if (paired) {
                // The sine term sweeps 0 to 1, so the fill stays between 20% and 80% of the bar;
                // adding ci shifts the phase so rows do not pulse together.
                double wob = 0.2 + 0.6 * (0.5 + 0.5 * Math.sin(time * 3.0 + ci));
                g.fill(barX, ry + 7, barX + (int) (barW * wob), ry + 11, GREEN);
            }
        }

        // 2 freq-item slots
        for (int s = 0; s < 2; s++) {
            int[] c = advFreqCell(rx, ry, rw, s);
            int idx = ci * 2 + s;
            // The waiting slot gets a gold outline and tinted fill; hover only changes the outline
            // of the other slots.
            boolean active = (idx == activeFreqTarget);
            boolean hov = inRect(mouseX, mouseY, c[0], c[1], 16, 16);
            ItemStack item = be != null ? be.freqStack(ci, s) : ItemStack.EMPTY;
            g.fill(c[0], c[1], c[0] + 16, c[1] + 16, active ? CARD_SEL : SLOTBG);
            g.renderOutline(c[0], c[1], 16, 16, active ? GOLD : hov ? CYAN : GOLD_DK);
            if (!item.isEmpty()) {
                g.renderItem(item, c[0], c[1]);
            } else {
                g.drawString(this.font, "+", c[0] + 5, c[1] + 4, GREY, false);
            }
        }

        // paired dot
        int dx = rx + rw - 6;
        // The dot sits 6 pixels from the row's right edge and turns green when channelPaired
        // reports the channel as paired.
        g.fill(dx, ry + 6, dx + 4, ry + 12, paired ? GREEN : GREY);
    }

    private void drawAdvActions(GuiGraphics g, int mouseX, int mouseY) {
        int[] p = advRightPanel();
        // The payload panel is a fixed 116 pixels tall; the how-it-works panel below starts 12
        // pixels under it.
        int px = p[0], py = p[1], pw = p[2], ph = 116;
        panel(g, px, py, pw, ph);
        g.drawString(this.font, "PAYLOAD  ·  manual + guarded", px + 10, py + 8, GOLD, false);

        int x = px + 10, w = pw - 20;
        // arm safety + bomb bay levers
        advToggleRow(g, "ARM SAFETY", bombSafety ? "ARMED" : "SAFE", bombSafety ? RED : GREEN,
                x, py + 26, w, mouseX, mouseY);
        advToggleRow(g, "BOMB BAY", bayOpen ? "OPEN" : "CLOSED", bayOpen ? GREEN : DIM,
                x, py + 48, w, mouseX, mouseY);
        tip(mouseX, mouseY, x, py + 26, w, 18, "Arm Safety", "Master safety for the payload.");
        tip(mouseX, mouseY, x, py + 48, w, 18, "Bomb Bay", "Open the bay before dropping.");

        // big DROP button, guarded + flash
        boolean ok = bombSafety && bayOpen;
        int dy = py + 72, dh = 30;
        // Hover highlighting is only shown when the drop is allowed, which needs both safety armed
        // and bay open.
        boolean dropHov = ok && inRect(mouseX, mouseY, x, dy, w, dh);
        // For 500 ms after a drop the label reads BOMB AWAY and the outline alternates every 100
        // ms: since % 200 below 100 gives white, otherwise red.
        long since = System.currentTimeMillis() - dropFlash;
        boolean flashing = since < 500;
        int fill = ok ? (dropHov ? 0xFF3A1414 : 0xFF241010) : 0xFF161B22;
        int out = flashing ? (since % 200 < 100 ? 0xFFFFFFFF : RED)
                : ok ? RED : GREY;
        g.fill(x, dy, x + w, dy + dh, fill);
        g.renderOutline(x, dy, w, dh, out);
        String dlbl = flashing ? "BOMB AWAY" : "DROP";
        g.drawString(this.font, dlbl, x + (w - this.font.width(dlbl)) / 2, dy + 7, out, false);
        if (!ok) {
            String hint = !bombSafety ? "safety on" : "bay closed";
            g.drawString(this.font, hint, x + (w - this.font.width(hint)) / 2, dy + 18, AMBER, false);
        }
        tip(mouseX, mouseY, x, dy, w, dh, "Bomb Drop",
                ok ? "Armed and open, click to drop." : "Arm safety and open the bay first.");

        // how-it-works note
        int ny = py + ph + 12;
        // The note panel fills the gap down to 8 pixels above the inventory panel and is drawn
        // only if that gap exceeds 36 pixels.
        int nh = advInvRect()[1] - 8 - ny;
        if (nh > 36) {
            panel(g, px, ny, pw, nh);
            g.drawString(this.font, "HOW PAIRING WORKS", px + 10, ny + 8, GOLD, false);
            String[] lines = {
                    "1. Click a freq slot, then click an item",
                    "   below to set that half of the frequency.",
                    "2. Put the same 2 items on a transmitter",
                    "   (Linked Controller / keyboard / link).",
                    "3. The VCC receives that channel's signal.",
                    "Both slots filled = paired (green dot)."
            };
            int ty = ny + 24;
            for (String s : lines) {
                g.drawString(this.font, s, px + 10, ty, DIM, false);
                ty += 12;
            }
        }
    }

    private void advToggleRow(GuiGraphics g, String name, String value, int color,
                              int rx, int ry, int rw, int mouseX, int mouseY) {
        int h = 18;
        g.fill(rx, ry, rx + rw, ry + h, inRect(mouseX, mouseY, rx, ry, rw, h) ? CARD : BAR);
        g.drawString(this.font, name, rx + 6, ry + 5, TXT, false);
        // The value badge is sized to its text plus 10 and pinned 4 pixels from the row's right
        // edge, so long values grow leftward.
        int bw = this.font.width(value) + 10;
        int bx = rx + rw - bw - 4;
        g.fill(bx, ry + 2, bx + bw, ry + h - 2, dim(color, 0.25));
        g.renderOutline(bx, ry + 2, bw, h - 4, color);
        g.drawString(this.font, value, bx + 5, ry + 5, color, false);
    }

    /** Player inventory so frequency items can be picked to assign. */
    private void drawAdvInventory(GuiGraphics g, int mouseX, int mouseY) {
        int[] b = advInvRect();
        panel(g, b[0], b[1], b[2], b[3]);
        // Picking mode, meaning a freq slot is waiting, changes the header text and lets hovered
        // inventory cells highlight.
        boolean picking = activeFreqTarget >= 0;
        g.drawString(this.font, picking ? "PICK A FREQUENCY ITEM  ·  click one" : "YOUR ITEMS  ·  click a freq slot first",
                b[0] + 10, b[1] + 5, picking ? GOLD : DIM, false);

        Player p = Minecraft.getInstance().player;
        if (p == null) {
            return;
        }
        // Slots 0 to 8 go on the lower line at rowHot + 56, and slots 9 to 35 form three rows
        // starting at rowHot; for example slot 20 gives mi 11, column 2, second row.
        int sx = b[0] + 12, cell = 18;
        // main inventory (9-35) in three rows on top, hotbar (0-8) below
        int rowHot = b[1] + 18, rowMain = rowHot + 56;
        for (int i = 0; i < 36; i++) {
            int cx, cy;
            if (i < 9) {
                cx = sx + i * cell;
                cy = rowMain;
            } else {
                int mi = i - 9;
                cx = sx + (mi % 9) * cell;
                cy = rowHot + (mi / 9) * cell;
            }
            // The draw loop reads the local player's inventory list directly, and
            // handleAdvancedClick repeats this same cell math to hit-test it.
            ItemStack st = p.getInventory().items.get(i);
            boolean hov = inRect(mouseX, mouseY, cx, cy, 16, 16);
            g.fill(cx, cy, cx + 16, cy + 16, hov && picking ? CARD_SEL : SLOTBG);
            g.renderOutline(cx, cy, 16, 16, hov && picking ? GOLD : GOLD_DK);
            if (!st.isEmpty()) {
                g.renderItem(st, cx, cy);
                g.renderItemDecorations(this.font, st, cx, cy);
            }
        }
    }

    private boolean handleAdvancedClick(double mouseX, double mouseY) {
        // Without a chosen profile the channel list falls back to CUSTOM, which must match the
        // rows the matrix draws for the same state.
        VccMk2BlockEntity be = this.menu.blockEntity();
        VccMk2CraftProfile profile = be != null && be.profileChosen() ? be.profile()
                : VccMk2CraftProfile.CUSTOM;
        int[] m = advMatrix();
        int rx = m[0] + 10, rw = m[2] - 20;
        int ry = m[1] + 22;
        // freq slots: walk the rows the same way the matrix lays them out
        for (String[] ch : advChannels(profile)) {
            // Header entries are marked by "H" in the first field, take 20 pixels and have no
            // slots; channel rows take 18, so the walk tracks the same y values as the drawing.
            if ("H".equals(ch[0])) {
                ry += 20;
                continue;
            }
            int ci = VccMk2BlockEntity.channelIndex(ch[1]);
            for (int s = 0; s < 2; s++) {
                int[] c = advFreqCell(rx, ry, rw, s);
                if (inRect(mouseX, mouseY, c[0], c[1], 16, 16)) {
                    int idx = ci * 2 + s;
                    // A filled slot is cleared on click instead of being targeted; an empty slot
                    // toggles as the waiting target, so a second click on it cancels.
                    if (be != null && !be.freqStack(ci, s).isEmpty()) {
                        send(VccMk2ActionPacket.FREQ_RETURN, idx); // filled slot: clear it
                        activeFreqTarget = -1;
                    } else {
                        activeFreqTarget = activeFreqTarget == idx ? -1 : idx;
                    }
                    click();
                    return true;
                }
            }
            // Only channel rows reach this line; headers have already added their 20 pixels and
            // continued.
            ry += 18;
        }

        // payload controls
        int[] p = advRightPanel();
        int x = p[0] + 10, w = p[2] - 20, py = p[1];
        // These three hit boxes repeat the toggle rows at py + 26 and py + 48 and the drop button
        // at py + 72 from drawAdvActions.
        if (inRect(mouseX, mouseY, x, py + 26, w, 18)) {
            bombSafety = !bombSafety;
            click();
            return true;
        }
        if (inRect(mouseX, mouseY, x, py + 48, w, 18)) {
            bayOpen = !bayOpen;
            click();
            return true;
        }
        // A click on the drop button is consumed even when the drop is not allowed, so it never
        // falls through to the inventory check or the container.
        if (inRect(mouseX, mouseY, x, py + 72, w, 30)) {
            if (bombSafety && bayOpen) {
                dropFlash = System.currentTimeMillis();
                click();
            }
            return true;
        }

        // pick an inventory item for the waiting freq slot
        if (activeFreqTarget >= 0) {
            // Item picking only runs while a slot is waiting, and only non-empty inventory cells
            // accept the click.
            int[] b = advInvRect();
            Player pl = Minecraft.getInstance().player;
            if (pl != null) {
                int sx = b[0] + 12, cell = 18;
                int rowHot = b[1] + 18, rowMain = rowHot + 56;
                for (int i = 0; i < 36; i++) {
                    int cx, cy;
                    if (i < 9) {
                        cx = sx + i * cell;
                        cy = rowMain;
                    } else {
                        int mi = i - 9;
                        cx = sx + (mi % 9) * cell;
                        cy = rowHot + (mi / 9) * cell;
                    }
                    if (inRect(mouseX, mouseY, cx, cy, 16, 16) && !pl.getInventory().items.get(i).isEmpty()) {
                        // Packs target and inventory slot into one value as target * 64 + slot;
                        // slot is below 36, so it never reaches the target's multiples, for
                        // example target 7 with slot 12 gives 460.
                        send(VccMk2ActionPacket.FREQ_ASSIGN, activeFreqTarget * 64 + i);
                        activeFreqTarget = -1;
                        click();
                        return true;
                    }
                }
            }
        }
        // Returning false lets mouseClicked pass the click to the container's own handling.
        return false;
    }

    private void drawPlaceholder(GuiGraphics g) {
        // Both lines are centered horizontally on the stage, 14 pixels above and 2 pixels below
        // its vertical middle.
        int cx = stageX() + stageW() / 2, cy = stageY() + stageH() / 2;
        String t = this.active.label + ", coming next";
        g.drawString(this.font, t, cx - this.font.width(t) / 2, cy - 14, GOLD, false);
        String s = "This station's controls land in the next phase.";
        g.drawString(this.font, s, cx - this.font.width(s) / 2, cy + 2, DIM, false);
    }

    // --- helpers ---

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Shared panel look: dark fill with a bronze outline.
        g.fill(x, y, x + w, y + h, 0xFF12171F);
        g.renderOutline(x, y, w, h, GOLD_DK);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, int color,
                        int mouseX, int mouseY) {
        boolean hovered = inRect(mouseX, mouseY, x, y, w, h);
        g.fill(x, y, x + w, y + h, hovered ? 0xFF20262E : 0xFF161B22);
        g.renderOutline(x, y, w, h, color);
        // The label is centered horizontally, and (h - 8) / 2 centers text about 8 pixels tall
        // vertically.
        g.drawString(this.font, label, x + (w - this.font.width(label)) / 2, y + (h - 8) / 2, color, false);
    }

    private void badge(GuiGraphics g, int x, int y, String text, int color) {
        // Badges are 13 pixels tall with 6 pixels of padding on each side of the text.
        int w = this.font.width(text) + 12;
        g.fill(x, y, x + w, y + 13, 0xFF161B22);
        g.renderOutline(x, y, w, 13, color);
        g.drawString(this.font, text, x + 6, y + 3, color, false);
    }

    /** Draw a badge whose right edge sits at rightX. Returns its width. */
    private int badgeRight(GuiGraphics g, int rightX, int y, String text, int color) {
        // Same sizing as badge, but x is found by subtracting the width from rightX; the returned
        // width lets callers stack badges leftward.
        int w = this.font.width(text) + 12;
        int x = rightX - w;
        g.fill(x, y, x + w, y + 13, 0xFF161B22);
        g.renderOutline(x, y, w, 13, color);
        g.drawString(this.font, text, x + 6, y + 3, color, false);
        return w;
    }

    private boolean inRect(double mx, double my, int x, int y, int w, int h) {
        // The range is half-open, so a point on the right or bottom edge misses; cells placed side
        // by side never both match one point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // --- hover tooltips (collected, drawn last in render) ---

    private void tip(int mouseX, int mouseY, int x, int y, int w, int h,
                     String title, String... lines) {
        // Called for every hover region during render, so pendingTip ends up holding the last
        // region that matched the pointer.
        if (!inRect(mouseX, mouseY, x, y, w, h)) {
            return;
        }
        List<Component> c = new ArrayList<>();
        c.add(Component.literal(title)
                .withStyle(s -> s.withColor(TextColor.fromRgb(0xF0CD78)).withBold(true)));
        for (String l : lines) {
            c.add(Component.literal(l).withStyle(s -> s.withColor(TextColor.fromRgb(0xB8C2CD))));
        }
        // This overwrites any earlier tooltip from the same frame rather than merging with it.
        this.pendingTip = c;
    }

    // --- input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button reaches station handling; other buttons go straight to the
        // container.
        if (button == 0) {
            Station[] stations = Station.values();
            for (int i = 0; i < stations.length; i++) {
                // Nav items are 134 by 36 at x 8; clicking the already active station consumes the
                // click without a sound.
                if (inRect(mouseX, mouseY, 8, navItemY(i), 134, 36)) {
                    if (this.active != stations[i]) {
                        this.active = stations[i];
                        click();
                    }
                    return true;
                }
            }
            // Only the active station's handler runs; if it declines, the click falls through to
            // the container.
            if (this.active == Station.HANGAR && handleHangarClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.BIND && handleBindClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.MIXER && handleMixerClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.COCKPIT && handleCockpitClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.AUTO && handleAutoClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.ADVANCED && handleAdvancedClick(mouseX, mouseY)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is consumed while a frequency slot is waiting, so the first press only cancels
        // picking and the screen stays open.
        if (this.active == Station.ADVANCED && activeFreqTarget >= 0 && keyCode == 256) {
            activeFreqTarget = -1; // esc cancels frequency assignment
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Each drag applies only to its own station and only while its drag flag or control is
        // set.
        if (button == 0 && this.active == Station.COCKPIT && this.dragCtl != null) {
            updateCtl(this.dragCtl, mouseX, mouseY);
            return true;
        }
        if (button == 0 && this.active == Station.AUTO && this.autoDragCruise) {
            // The track starts 90 pixels into cruise row 0 and ends 6 pixels before its right
            // edge.
            int[] row = autoRowRect(0); // cruise row
            int barX = row[0] + 90, trackW = (row[0] + row[2] - 6) - barX;
            // The value is the pointer's offset along the track over its width, passed through
            // clampF; for example barX 100, trackW 200 and mouseX 150 give 0.25.
            this.autoCruise = clampF((float) ((mouseX - barX) / trackW));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends both kinds of drag.
        if (this.dragCtl != null) {
            this.dragCtl = null;
        }
        this.autoDragCruise = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean handleHangarClick(double mouseX, double mouseY) {
        VccMk2CraftProfile[] values = VccMk2CraftProfile.values();
        for (int i = 0; i < values.length; i++) {
            // Card index i is sent as the value, so it lines up with VccMk2CraftProfile
            // declaration order.
            int[] card = profileCardRect(i);
            if (inRect(mouseX, mouseY, card[0], card[1], card[2], card[3])) {
                send(VccMk2ActionPacket.SET_PROFILE, i);
                click();
                return true;
            }
        }

        // The side column begins 24 pixels right of the left column, which takes 56% of the inner
        // stage width; with stageW 444 the inner width is 400, so sideX is stageX + 270.
        int layoutY = stageY() + 50 + 162;
        int sideX = stageX() + 22 + (int) ((stageW() - 44) * 0.56) + 24;
        int sideRight = stageX() + stageW() - 22 - sideX;
        int note = 104;
        int by = layoutY + note;
        // sideRight is a width despite its name; with stageW 444 it is 152, so each button is (152
        // - 12) / 2 = 70 wide with a 12-pixel gap.
        int bw = (sideRight - 12) / 2;
        if (inRect(mouseX, mouseY, sideX, by, bw, 26)) {
            send(VccMk2ActionPacket.TOGGLE_ARM, 0);
            click();
            return true;
        }
        if (inRect(mouseX, mouseY, sideX + bw + 12, by, bw, 26)) {
            send(VccMk2ActionPacket.TOGGLE_MODE, 0);
            click();
            return true;
        }

        // sensor cells: click to clear a manually-added sensor
        for (int i = 0; i < 4; i++) {
            // Clicks on the four sensor cells are always consumed, but action 25 is sent only when
            // that sensor has a manual position.
            int[] c = hangarSensorRect(i);
            if (inRect(mouseX, mouseY, c[0], c[1], c[2], c[3])) {
                VccMk2BlockEntity be = this.menu.blockEntity();
                // A null sensorManualPos means there is no manually added sensor to clear, so
                // nothing is sent.
                if (be != null && be.sensorManualPos(i) != null) {
                    send(VccMk2ActionPacket.SENSOR_CLEAR, i);
                    click();
                }
                return true;
            }
        }

        VccMk2BlockEntity be = this.menu.blockEntity();
        // The proposal buttons take clicks only while the proposal applies, meaning a chosen
        // profile that has not been dismissed.
        if (be != null && be.profileChosen() && !this.proposalDismissed) {
            int px = stageX() + 22, pw = stageW() - 44;
            int propY = stageY() + stageH() - 86;
            // Both buttons sit 38 pixels below the proposal's top, which is 86 pixels above the
            // stage bottom; each only dismisses locally and sends no packet.
            if (inRect(mouseX, mouseY, px + pw - 250, propY + 38, 110, 24)) {
                this.proposalDismissed = true;
                click();
                return true;
            }
            if (inRect(mouseX, mouseY, px + pw - 132, propY + 38, 120, 24)) {
                this.proposalDismissed = true;
                click();
                return true;
            }
        }
        return false;
    }

    private boolean handleBindClick(double mouseX, double mouseY) {
        // Eight type cells, each sending its own index with action 13.
        for (int i = 0; i < 8; i++) {
            int[] t = bindTypeRect(i);
            if (inRect(mouseX, mouseY, t[0], t[1], t[2], t[3])) {
                send(VccMk2ActionPacket.SET_ENGINE_TYPE, i);
                click();
                return true;
            }
        }
        int[] b = bindTableGeom();
        // Two 108-wide footer buttons sit right-aligned with a 6-pixel gap: one from right - 226,
        // the other from right - 112.
        int right = b[0] + b[1], fy = bindFooterY();
        if (inRect(mouseX, mouseY, right - 226, fy, 108, 14)) {
            send(VccMk2ActionPacket.BIND_ALL, 0);
            click();
            return true;
        }
        if (inRect(mouseX, mouseY, right - 112, fy, 108, 14)) {
            send(VccMk2ActionPacket.CLEAR_ALL, 0);
            click();
            return true;
        }
        return false;
    }

    private boolean handleMixerClick(double mouseX, double mouseY) {
        MixView[] views = MixView.values();
        // Switching views is local only and sends nothing.
        for (int i = 0; i < 6; i++) {
            int[] v = mixViewBtnRect(i);
            if (inRect(mouseX, mouseY, v[0], v[1], v[2], v[3])) {
                this.mixView = views[i];
                click();
                return true;
            }
        }
        int[] nose = mixNoseBtnRect();
        if (inRect(mouseX, mouseY, nose[0], nose[1], nose[2], nose[3])) {
            send(VccMk2ActionPacket.NOSE_ROTATE, 0);
            click();
            return true;
        }
        for (int i = 0; i < AXES.length; i++) {
            int[] a = mixAxisBtnRect(i);
            if (inRect(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                // Clicking the previewed axis again clears the preview.
                this.mixPreviewAxis = (mixPreviewAxis == i) ? -1 : i;
                click();
                return true;
            }
        }
        VccMk2BlockEntity be = this.menu.blockEntity();
        // A row counts as linked only if a propeller card is linked at that row's prop slot;
        // otherwise the auto button is active in place of the role buttons.
        boolean selLinked = this.mixSelRow >= 0 && be != null
                && be.linkedPos(VccMk2BlockEntity.propSlot(this.mixSelRow), "FccPropellerCard") != null;
        if (selLinked) {
            int[] side = mixSideRect();
            if (inRect(mouseX, mouseY, side[0] + side[2] - 58, side[1] + 8, 46, 14)) {
                this.mixSelRow = -1; // close the selection
                click();
                return true;
            }
            VccMk2Role[] roles = VccMk2Role.ASSIGNABLE;
            for (int i = 0; i < roles.length; i++) {
                int[] rb = mixRoleBtnRect(i);
                if (inRect(mouseX, mouseY, rb[0], rb[1], rb[2], rb[3])) {
                    // Row goes in the high bits and role ordinal in the low four, so row 3 with
                    // ordinal 2 gives 50; ordinals must stay below 16 to fit.
                    send(VccMk2ActionPacket.SET_ROLE, this.mixSelRow << 4 | roles[i].ordinal());
                    click();
                    return true;
                }
            }
        } else {
            // The auto button is hit-tested only when no linked row is selected.
            int[] ab = mixAutoBtnRect();
            if (inRect(mouseX, mouseY, ab[0], ab[1], ab[2], ab[3])) {
                send(VccMk2ActionPacket.AUTO_ASSIGN, 0);
                click();
                return true;
            }
        }
        // select a prop node on the schematic
        if (be != null) {
            // Node hit boxes are 18 by 18 centered on each position; null entries are prop slots
            // with no node and are skipped.
            int[][] pos = mixNodePositions(mixSchematicRect());
            for (int i = 0; i < 8; i++) {
                // Selecting a node does not check whether it is linked; the side panel acts on it
                // only when it is.
                if (pos[i] != null && inRect(mouseX, mouseY, pos[i][0] - 9, pos[i][1] - 9, 18, 18)) {
                    this.mixSelRow = i;
                    click();
                    return true;
                }
            }
        }
        return false;
    }

    private void send(int action, int value) {
        // The menu's containerId ties the action to this open container.
        PacketDistributor.sendToServer(new VccMk2ActionPacket(this.menu.containerId, action, value));
    }

    private void click() {
        // The same UI button click sound at full pitch follows every accepted action.
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
