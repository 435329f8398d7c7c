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
package com.alsator.vccmk2;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

    /**
     * SHIFTER controls step one position per click; every other type starts a drag and takes its
     * value from the mouse position.
     */
    private enum CtlType { LEVER, LEVER_C, WHEEL, STICK, SHIFTER }

    /**
     * The id keys the control's value for getVal/setVal and picks special cases such as "gear" and
     * "steer". detents gives the number of positions a generic shifter cycles through.
     */
    private record Ctl(String id, String label, CtlType type, int x, int y, int w, int h, String[] detents) {}

    /**
     * Set when a press lands on a non-shifter cockpit control, so later pointer updates know which
     * control to move.
     */
    private Ctl dragCtl;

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
                    send(15, entity != null ? (entity.gear() + 1) % 4 : 0);
                } else if (cc.id().equals("steer")) {
                    // Three steer modes exist only with at least two steerable axles. Otherwise
                    // max is 1, so (mode + 1) % 1 always sends 0.
                    int max = entity != null && entity.steerableAxleCount() >= 2 ? 3 : 1;
                    send(16, entity != null ? (entity.steerMode() + 1) % max : 0);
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
     * A 0..1 fraction shown as 1 + f × 31, so the default 0.4 reads as 13.
     */
    private float autoCruise = 0.4f;
    /**
     * An index of 2 starts each setting at approach 200, announce 200, reverse 4.0 s and evade 24.
     */
    private int autoApproach = 2, autoAnnounce = 2, autoReverse = 2, autoEvade = 2;
    private boolean autoPfOpen = true;
    /**
     * Set when the cruise row is pressed, marking that a cruise drag is under way.
     */
    private boolean autoDragCruise;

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

        g.drawString(font, "Autopilot  \u00b7  " + profile.label(), mx, stageY() + 12, 0xFFE2E7ED, false);
        String sub = profile.isGround() ? "Full self-drive. Follows the route, steers and brakes for you."
                : fly ? "Cruise. Holds thrust + heading. You always keep levitation."
                : "Cruise. Holds thrust + heading to the target.";
        g.drawString(font, sub, mx, stageY() + 26, autoOn ? 0xFF7BD68A : 0xFF8A95A0, false);

        for (int i = 0; i < 4; i++) {
            int[] c = autoChipRect(i);
            boolean enabled = !(i == 3 && fly);
            boolean sel = autoSource == i;
            boolean hov = enabled && inRect(mouseX, mouseY, c[0], c[1], c[2], c[3]);
            // Disabled chips are greyed out, and each source has its own accent colour, which is
            // also used dimmed as the fill of the selected chip.
            int col = !enabled ? 0xFF39414C : i == 3 ? 0xFF78E6CD : i == 2 ? 0xFFF0CD78 : i == 1 ? 0xFF7BD68A : 0xFF8A95A0;
            g.fill(c[0], c[1], c[0] + c[2], c[1] + c[3], sel ? dim(col, 0.3) : hov ? 0xFF161C25 : 0xFF11161D);
            g.renderOutline(c[0], c[1], c[2], c[3], sel ? col : enabled ? 0xFF8A6E3C : 0xFF2A2F36);
            g.drawString(font, AUTO_SRC[i], c[0] + (c[2] - font.width(AUTO_SRC[i])) / 2, c[1] + 6,
                    !enabled ? 0xFF39414C : sel ? col : 0xFFE2E7ED, false);
            tip(mouseX, mouseY, c[0], c[1], c[2], c[3], AUTO_SRC[i], autoSrcTip(i));
        }

        int[] lp = autoLeftPanel();
        panel(g, lp[0], lp[1], lp[2], lp[3]);
        g.drawString(font, "SETTINGS", lp[0] + 10, lp[1] + 10, 0xFFF0CD78, false);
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
        g.drawString(font, "STATUS", rp[0] + 10, sy + 8, 0xFFF0CD78, false);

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
        g.drawString(font, "Phase", rp[0] + 10, ry, 0xFF8A95A0, false);
        g.drawString(font, phase, rp[0] + 64, ry, autoOn ? (phase.equals("CRUISE") ? 0xFF7BD68A : 0xFFF5C064) : 0xFF8A95A0, false);
        g.drawString(font, "Dist", rp[0] + 10, ry + 14, 0xFF8A95A0, false);
        g.drawString(font, autoOn ? (int) dist + " m" : "--", rp[0] + 64, ry + 14, 0xFFE2E7ED, false);
        g.drawString(font, "Speed", rp[0] + 10, ry + 28, 0xFF8A95A0, false);
        g.drawString(font, autoOn ? String.format("%.1f m/s", spd) : "--", rp[0] + 64, ry + 28, 0xFFE2E7ED, false);
        g.drawString(font, "ETA", rp[0] + 10, ry + 42, 0xFF8A95A0, false);
        g.drawString(font, eta, rp[0] + 64, ry + 42, 0xFFE2E7ED, false);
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
            g.drawString(font, rows[i][0], rx2, ry + i * 14, 0xFF8A95A0, false);
            g.drawString(font, rows[i][1], rx2 + 52, ry + i * 14, autoOn ? 0xFFE2E7ED : 0xFF8A95A0, false);
        }
    }

    private void drawAutoRow(GuiGraphics g, String key, int[] r, boolean hov) {
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hov ? 0xFF161C25 : 0xFF11161D);
        g.renderOutline(r[0], r[1], r[2], r[3], hov ? 0xFFF0CD78 : 0xFF8A6E3C);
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
        g.drawString(font, label, r[0] + 8, cy, 0xFFE2E7ED, false);
        // The value area starts 90 px into the row and ends 6 px before its right edge.
        int vx = r[0] + 90, vw = r[0] + r[2] - 6 - vx;
        switch (key) {
            case "cruise" -> {
                int my = r[1] + r[3] / 2;
                g.fill(vx, my - 1, vx + vw, my + 1, 0xFF8A6E3C);
                // The 6 px knob travels over vw - 6, so at cruise 1.0 its right edge meets the end
                // of the track.
                int kx = vx + (int) (autoCruise * (vw - 6));
                g.fill(kx, r[1] + 5, kx + 6, r[1] + r[3] - 5, 0xFF78E6CD);
                String s = String.format("%.0f", 1 + autoCruise * 31);
                g.drawString(font, s, vx + vw - font.width(s), cy, 0xFF78E6CD, false);
            }
            case "approach" -> valueChip(g, r, AUTO_APPROACH[autoApproach] + " b");
            case "announce" -> valueChip(g, r, AUTO_ANNOUNCE[autoAnnounce] + " b");
            case "reverse" -> valueChip(g, r, String.format("%.1fs", AUTO_REVERSE[autoReverse]));
            case "evade" -> valueChip(g, r, AUTO_EVADE[autoEvade] + " b");
            case "pf" -> valueChip(g, r, autoPfOpen ? "OPEN" : "CLOSED");
            case "center" -> {
                String s = "TAP TO CENTER";
                g.drawString(font, s, r[0] + r[2] - 6 - font.width(s), cy, 0xFFF5C064, false);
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
        g.renderOutline(x, r[1] + 4, w, r[3] - 8, 0xFF8A6E3C);
        g.drawString(font, text, x + 6, r[1] + (r[3] - 8) / 2, 0xFF78E6CD, false);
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

        g.drawString(font, "Advanced  \u00b7  Input Channels", mx, stageY() + 12, 0xFFE2E7ED, false);
        g.drawString(font, "Give each control a Redstone Link frequency (2 items), then pair a transmitter to the same "
                + "frequency: Linked Controller, Aeronautics keyboard, or a link.", mx, stageY() + 26, 0xFF8A95A0, false);

        int[] m = advMatrix();
        panel(g, m[0], m[1], m[2], m[3]);
        g.drawString(font, "CHANNELS", m[0] + 10, m[1] + 8, 0xFFF0CD78, false);
        g.drawString(font, "frequency", m[0] + m[2] - 78, m[1] + 8, 0xFF8A95A0, false);

        int ry = m[1] + 22;
        double t = (System.currentTimeMillis() % 1_000_000) / 1000.0;
        // Headings advance the cursor 20 px in total and channel rows 18 px, so a profile with
        // more channels makes the list taller.
        for (String[] ch : advChannels(profile)) {
            if ("H".equals(ch[0])) {
                ry += 4;
                g.drawString(font, ch[2], m[0] + 10, ry, 0xFFF5C064, false);
                g.fill(m[0] + 10, ry + 10, m[0] + m[2] - 10, ry + 11, 0xFF8A6E3C);
                ry += 16;
            } else {
                drawChannelRow(g, entity, ch[1], ch[2], m[0] + 10, ry, m[2] - 20, t, mouseX, mouseY);
                ry += 18;
            }
        }

        drawAdvActions(g, mouseX, mouseY);
        drawAdvInventory(g, mouseX, mouseY);
    }

}
