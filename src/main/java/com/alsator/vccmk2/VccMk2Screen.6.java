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
package com.alsator.vccmk2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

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
                send(24, ch);
            } else {
                int slot = firstInventoryItemIndex();
                if (slot >= 0) {
                    send(23, ch * 64 + slot);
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
                armed && auto ? 0xFF7BD68A : 0xFFF0CD78, false);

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
            int accent = autoCtl ? 0xFF39414C : (ctl.type == CtlType.WHEEL ? 0xFFF0CD78 : 0xFF78E6CD);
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
                    // The gear detent comes straight from the block entity. The steer detent is
                    // clamped to the last available detent. Other shifters round their stored
                    // value: 0.5 with four detents gives round(1.5)=2.
                    if (ctl.id.equals("gear")) {
                        detentIndex = be != null ? be.gear() : 0;
                    } else if (ctl.id.equals("steer")) {
                        detentIndex = be != null ? Math.min(be.steerMode(), ctl.detents.length - 1) : 0;
                    } else {
                        detentIndex = Math.round(getVal(ctl.id) * (ctl.detents.length - 1));
                    }
                    VccMk2CockpitArt.drawShifter(g, this.font, ctl.x, ctl.y, ctl.w, ctl.h, ctl.label,
                            detentIndex, ctl.detents, autoCtl ? 0xFF39414C : 0xFFF5C064, hot);
                }
            }
            if (autoCtl) {
                g.drawString(this.font, "AUTO", ctl.x + (ctl.w - this.font.width("AUTO")) / 2,
                        ctl.y + ctl.h / 2 - 4, 0xFF7BD68A, false);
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
                DRIVE, 0xFF78E6CD, inRect(mx, my, d[0], d[1], d[2], d[3]), true);
        tip(mx, my, d[0], d[1], d[2], d[3], "Drive mode", "Which axles get power: rear, front, or all wheel.");
        int[] m = vehicleSelRect(1, c);
        VccMk2CockpitArt.drawRotary(g, this.font, m[0], m[1], m[2], m[3], "MID AXLE", midDriven != 0 ? 0 : 1,
                new String[]{"DRIVE", "FREE"}, midDriven != 0 ? 0xFF7BD68A : 0xFF8A95A0, inRect(mx, my, m[0], m[1], m[2], m[3]), true);
        tip(mx, my, m[0], m[1], m[2], m[3], "Mid axle", "Whether the middle axle is powered on a 6+ wheeler.");
        int[] s = vehicleSelRect(2, c);
        // With fewer than two steerable axles the steer rotary shows only FRONT at index 0, in the
        // dim color, with its last flag false.
        VccMk2CockpitArt.drawRotary(g, this.font, s[0], s[1], s[2], s[3], "STEER", steerAxles >= 2 ? Math.min(steer, 2) : 0,
                steerAxles >= 2 ? STEER : new String[]{"FRONT"},
                steerAxles >= 2 ? 0xFFF0CD78 : 0xFF39414C, inRect(mx, my, s[0], s[1], s[2], s[3]),
                steerAxles >= 2);
        tip(mx, my, s[0], s[1], s[2], s[3], "Steer mode",
                steerAxles >= 2 ? "Front only, all-wheel (tighter), or crab (sideways)."
                        : "Tag 2+ axles as Steer to unlock 4WS / Crab.");
        int[] df = vehicleSelRect(3, c);
        VccMk2CockpitArt.drawRotary(g, this.font, df[0], df[1], df[2], df[3], "DIFF", Math.min(diff, 2), DIFF, 0xFFF5C064,
                inRect(mx, my, df[0], df[1], df[2], df[3]), true);
        tip(mx, my, df[0], df[1], df[2], df[3], "Differential", "Open lets the inside wheel slow on turns; lock keeps them equal.");
        int[] iv = vehicleSelRect(4, c);
        VccMk2CockpitArt.drawRotary(g, this.font, iv[0], iv[1], iv[2], iv[3], "INVERT", invert != 0 ? 1 : 0,
                new String[]{"OFF", "ON"}, invert != 0 ? 0xFFF5C064 : 0xFF8A95A0,
                inRect(mx, my, iv[0], iv[1], iv[2], iv[3]), true);
        tip(mx, my, iv[0], iv[1], iv[2], iv[3], "Steering invert", "Flip the steering direction.");
    }

    /**
     * Draws a flat text box: it fills the box, outlines it in the given color while hovered,
     * writes the label above the value and adds a tooltip.
     */
    private void vehicleSel(GuiGraphics g, int[] b, String label, String value, int color, int mx, int my, String title, String tip) {
        boolean hot = inRect(mx, my, b[0], b[1], b[2], b[3]);
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], hot ? 0xFF161C25 : 0xFF11161D);
        g.renderOutline(b[0], b[1], b[2], b[3], hot ? color : 0xFF8A6E3C);
        g.drawString(this.font, label, b[0] + 4, b[1] + 2, 0xFF8A95A0, false);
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
            send(17, (be.driveMode() + 1) % 3);
            click();
            return true;
        }
        int[] m = vehicleSelRect(1, c);
        if (inRect(mx, my, m[0], m[1], m[2], m[3])) {
            send(18, be.midAxleDrive() ? 0 : 1);
            click();
            return true;
        }
        int[] s = vehicleSelRect(2, c);
        if (inRect(mx, my, s[0], s[1], s[2], s[3])) {
            int axles = be.steerableAxleCount();
            int slots = axles >= 2 ? 3 : 1;
            send(16, (be.steerMode() + 1) % slots);
            click();
            return true;
        }
        int[] df = vehicleSelRect(3, c);
        if (inRect(mx, my, df[0], df[1], df[2], df[3])) {
            send(19, (be.diffMode() + 1) % 3);
            click();
            return true;
        }
        int[] iv = vehicleSelRect(4, c);
        if (inRect(mx, my, iv[0], iv[1], iv[2], iv[3])) {
            send(20, be.steerInvert() ? 0 : 1);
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

    /**
     * controlDefs names these constants by string, so renaming one breaks valueOf.
     */
    private enum CtlType { LEVER, LEVER_C, WHEEL, STICK, SHIFTER }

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
     * Screen-space rectangle of one control. detents is null unless its definition row had a
     * fourth entry or its id is "steer".
     */
    private record Ctl(String id, String label, CtlType type, int x, int y, int w, int h, String[] detents) {
    }

    /**
     * Target value per control id, always clamped to 0..1 by setVal. A stick keeps its second axis
     * under id+"_y".
     */
    private final Map<String, Float> ctlVal = new HashMap<>();

    /**
     * Eased value per id as drawn. It trails ctlVal through ease.
     */
    private final Map<String, Float> ctlAnim = new HashMap<>();
    private Ctl dragCtl;
    /**
     * Once an id is added by updateCtl, seedHeldControl stops copying the block entity's demand
     * into it.
     */
    private final Set<String> ctlOwned = new HashSet<>();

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
        send(14, (axis << 12) | (v12 & 0xFFF));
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
        g.fill(x, y + 1, x + 6, y + 7, on ? 0xFF7BD68A : 0xFF39414C);
        g.drawString(this.font, label, x + 10, y, on ? 0xFFE2E7ED : 0xFF8A95A0, false);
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

}
