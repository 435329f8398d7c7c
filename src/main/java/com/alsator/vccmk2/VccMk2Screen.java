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

/**
 * The VCC Mk II console: a slim status bar and a left navigation rail around a content stage.
 * Everything here is drawn with fills and text.
 */
public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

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

        Station(String label, String sub) { this.label = label; this.sub = sub; }
    }

    private enum MixView { TOP, BOTTOM, FRONT, REAR, LEFT, RIGHT }

    private enum CtlType { LEVER, LEVER_C, WHEEL, STICK, SHIFTER }

    private record Ctl(String id, String label, CtlType type, int x, int y, int w, int h, String[] detents) {}

    private static final String[] AXES = {"Throttle", "Vertical", "Yaw", "Pitch", "Roll"};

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
    private MixView mixView = MixView.TOP;
    private int mixSelRow = -1;
    private int mixPreviewAxis = -1;
    private float armAnim, modeAnim, stabAnim, aux0Anim, aux1Anim;
    private boolean aux0On, aux1On;
    private VccMk2CraftProfile auxProfile;
    private final Map<String, Float> ctlVal = new HashMap<>();
    private final Map<String, Float> ctlAnim = new HashMap<>();
    private Ctl dragCtl;
    private final Set<String> ctlOwned = new HashSet<>();
    /**
     * Being static, these dashboard values are shared by every instance and outlive closing and
     * reopening the screen.
     */
    private static float dashSpeedMps, dashRpm, dashThrottle, dashBrake, dashAccelG, dashLatG;
    private static double dashTripM, dashTopKmh;
    private static float dashPrevSpeedMps, dashPrevHeading;
    private static long dashLastNanos;
    /**
     * AUTO_EVADE has five entries while the other three numeric tables have six, so any index
     * shared across them must stay below five.
     */
    private static final int[] AUTO_APPROACH = {100, 150, 200, 300, 500, 800};
    private static final int[] AUTO_ANNOUNCE = {50, 100, 200, 250, 500, 1000};
    private static final double[] AUTO_REVERSE = {2.0, 3.0, 4.0, 5.0, 7.0, 10.0};
    private static final int[] AUTO_EVADE = {12, 18, 24, 30, 36};
    /**
     * autoSource starts at 0, the position of OFF in this table.
     */
    private static final String[] AUTO_SRC = {"OFF", "FALLBACK", "NAV TABLE", "PATHFINDER"};
    private int autoSource;
    private float autoCruise = 0.4F;
    private int autoApproach = 2;
    private int autoAnnounce = 2;
    private int autoReverse = 2;
    private int autoEvade = 2;
    private boolean autoPfOpen = true;
    private boolean autoDragCruise;
    private int bindTypeMenuRow = -1;
    /**
     * Filled while the frame is drawn and shown by render after everything else; null or empty
     * means no tooltip this frame.
     */
    private List<Component> pendingTip;
    private int activeFreqTarget = -1;
    private boolean bombSafety;
    private boolean bayOpen;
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
        FeStatusWidget.draw(g, font, leftPos + imageWidth + 6, topPos + 6, 110, menu.blockEntity().feConsumer());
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

    // ---- Hangar sensor cards ----
    private static final String[] SENSOR_NAMES = {"Gimbal", "Altitude", "Velocity", "Nav Table"};
    /**
     * Parallel to SENSOR_NAMES and SENSOR_UNLOCKS: index i is the same sensor in all three arrays.
     */
    private static final String[] SENSOR_ABBR = {"GMB", "ALT", "VEL", "NAV"};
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

}
