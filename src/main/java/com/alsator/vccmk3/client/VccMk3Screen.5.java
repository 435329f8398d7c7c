/*
 * Draws the console's rig surface and a plan and side view of the craft, all rebuilt each frame
 * from a VccMk3SnapshotPacket. renderRig splits the body into three columns: the bound-hardware
 * list, the board, and the inspector stacked over the authority panel. With no packet it draws
 * only a placeholder panel and a status line. The craft plan and the elevation strip place each
 * device by passing its offset through cockpitFrame and planScale, then colour it by slot or
 * category through slotColourOf and categoryOfDevice. The fields carry state between frames: the
 * selected device, the list filter and scroll, each rotor's spin angle, and the clock and frame
 * time that drive the animation.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** The flight console. */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    // --- The Rig surface ---------------------------------------------------------------------

    /** What the BOUND HARDWARE list shows: everything, only the spares, or only the faulty ones. */
    private enum HardwareFilter {
        ALL("ALL"), SPARE("SPARE"), FAULT("FAULT");
        /**
         * Text drawn on the filter's tab; the SPARE and FAULT tabs append their count to it.
         */
        private final String label;

        HardwareFilter(String label) {
            this.label = label;
        }
    }

    /** The device selected in BOUND HARDWARE, ready for a slot to be clicked. */
    @Nullable
    private UUID selectedDevice;

    /**
     * Chosen by the tabs at the bottom of BOUND HARDWARE; picking a tab also sets rigDeviceScroll
     * back to 0.
     */
    private HardwareFilter hardwareFilter = HardwareFilter.ALL;

    // --- Animation ---------------------------------------------------------------------------

    /** Clock driving the signal pulse. */
    private float animClock;

    /** Displayed angle of every rotor listed in the packet, kept across frames. */
    private final Map<UUID, Float> rotorAngle = new HashMap<>();

    /** First visible row of the BOUND HARDWARE list. */
    private int rigDeviceScroll;

    /** Bounds of the BOUND HARDWARE list as last drawn. */
    @Nullable
    private int[] rigDeviceBounds;

    /** Time covered by the frame being drawn, so spin speed does not depend on frame rate. */
    private float frameDt = 1f / 60f;

    /** (scale, minRight, maxRight, minAft, maxAft): block offsets into pixels about the cockpit. */
    private record PlanScale(double scale, int minRight, int maxRight, int minAft, int maxAft) {

    }

    // --- Craft plan --------------------------------------------------------------------------

    /**
     * The airframe from above, drawn from nothing but the scanned cards' positions.
     *
     * <p>Every device is a marker in its slot's or category's colour at its real offset from
     * the cockpit, and rotors spin at the rate they are turning. A craft with no hardware
     * draws an empty grid and says so.
     *
     * <p>Devices that are off draw as a boxed cross.
     */
    private void renderCraftPlan(GuiGraphics g, int px, int py, int pw, int ph,
                                 VccMk3SnapshotPacket pkt, int mouseX, int mouseY) {
        // The fill and outline come first so the grid, markers and text are drawn on top of them.
        g.fill(px, py, px + pw, py + ph, 0xFF0A0E13);
        ConsoleDraw.outline(g, px, py, pw, ph, 0xFF3D4C5C);
        // Background grid so an empty plan still reads as a drawing and not a hole.
        for (int x = px + 24; x < px + pw - 1; x += 24) {
            g.fill(x, py + 1, x + 1, py + ph - 1, 0xFF121820);
        }
        for (int y = py + 24; y < py + ph - 1; y += 24) {
            g.fill(px + 1, y, px + pw - 1, y + 1, 0xFF121820);
        }

        List<VccMk3SnapshotPacket.DeviceEntry> devices = pkt.devices();
        if (devices.isEmpty()) {
            drawWrapped(g, "No hardware linked yet. Link a Propeller Card in BUILD and the "
                    + "craft will draw itself here.", px + 10, py + ph / 2 - 10, pw - 20, 3, 0xFF53677A);
            return;
        }

        // The plan scale is computed from the whole packet, so every marker in one frame uses the
        // same pixels per block.
        PlanScale s = planScale(pkt, pw, ph);

        // The cockpit position, placed so the craft's extent is centred in the panel.
        int cx = px + pw / 2 - (int) Math.round((s.minRight() + s.maxRight()) / 2.0 * s.scale());
        // The cockpit is shifted by the midpoint of the craft's extent. For example, with minRight
        // -4, maxRight 6 and scale 10, the midpoint is 1 block (10 px), so cx lands 10 px left of
        // the panel centre.
        int cz = py + ph / 2 - (int) Math.round((s.minAft() + s.maxAft()) / 2.0 * s.scale());

        // Forward marker at the top edge.
        ConsoleDraw.thickLine(g, px + pw / 2, py + 6, px + pw / 2, py + 15, 2, 0xFFD4AF37);
        g.fill(px + pw / 2 - 4, py + 13, px + pw / 2 + 5, py + 15, 0xFFD4AF37);
        g.drawString(font, "FWD", px + pw / 2 + 9, py + 7, 0xFF53677A, false);

        final boolean armed = pkt.armed();
        int offView = 0;
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) {
            // Rig-space offsets through the cockpit's heading, screen-space after.
            int[] cf = cockpitFrame(pkt, d.relX(), d.relZ());
            int dx = cx + (int) Math.round(cf[0] * s.scale());
            int dz = cz + (int) Math.round(cf[1] * s.scale());
            // A device whose marker would fall within 4 px of an edge, or past it, is not drawn
            // but counted; a message at the top left then reports how many are hidden.
            if (dx < px + 4 || dx > px + pw - 4 || dz < py + 4 || dz > py + ph - 4) {
                offView++;
                continue;
            }
            // The armed flag is read once before the loop and passed in, so only the signal-link
            // ring depends on it.
            renderPlanDevice(g, dx, dz, d, pkt, armed);
        }

        // Cockpit mark: a small console block.
        g.fill(cx - 5, cz - 4, cx + 6, cz + 5, 0xFF1D2530);
        // The cockpit box is drawn after the devices, so it stays visible when a device sits at
        // offset zero.
        ConsoleDraw.outline(g, cx - 5, cz - 4, 11, 9, 0xFFD4AF37);

        // Scale bar, bottom left: five blocks.
        int five = (int) Math.round(5 * s.scale());
        g.fill(px + 8, py + ph - 12, px + 8 + five, py + ph - 11, 0xFF53677A);
        g.drawString(font, "5 m", px + 12 + five, py + ph - 16, 0xFF53677A, false);

        // Count, top right.
        int spinning = 0;
        // Only the measured rpm counts towards "driven"; a device pinned by an override but
        // measuring 0 is not included.
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) if (d.actualRpm() != 0) spinning++;
        String count = devices.size() + " device" + (devices.size() == 1 ? "" : "s")
                + ", " + spinning + " driven";
        g.drawString(font, count, px + pw - 8 - font.width(count), py + 5, 0xFF53677A, false);
        if (offView > 0) {
            String lost = offView + " off view, craft too large to fit";
            g.drawString(font, lost, px + 8, py + 5, 0xFFFFB454, false);
        }
    }

    private void renderPlanDevice(GuiGraphics g, int x, int y,
                                  VccMk3SnapshotPacket.DeviceEntry d,
                                  VccMk3SnapshotPacket pkt, boolean armed) {
        DeviceCategory cat = categoryOfDevice(d);
        // OR-ing 0xFF000000 makes the category colour fully opaque. A slot's axis colour, when the
        // device has one, replaces it.
        int colour = slotColourOf(pkt, d.id(), cat == null ? 0xFF3D4C5C : cat.color() | 0xFF000000);
        // A pinned rpm wins over the measured one.
        int live = d.overrideRpm() >= 0 ? d.overrideRpm() : d.actualRpm();
        // 256 rpm counts as full throttle and the value is clamped to ±1. For example, 128 rpm
        // gives 0.5, and 600 rpm gives 1.
        float throttle = live / 256f;
        throttle = Math.max(-1f, Math.min(1f, throttle));

        if (!d.enabled()) {
            // Off: a boxed cross and nothing implied.
            ConsoleDraw.outline(g, x - 6, y - 6, 12, 12, 0xFFFF6B6B);
            ConsoleDraw.line(g, x - 4, y - 4, x + 3, y + 3, 0xFFFF6B6B);
            ConsoleDraw.line(g, x + 3, y - 4, x - 4, y + 3, 0xFFFF6B6B);
            // A switched-off device returns here, before its spin angle is advanced, so its rotor
            // angle holds until it is switched back on.
            hit(x - 7, y - 7, 14, 14, null, d.label() + " is switched off.");
            return;
        }

        // Spin angle is animated state, integrated across frames so changing rpm does not
        // jump. Everything else about the marker is recomputed from the packet.
        float deg = rotorAngle.getOrDefault(d.id(), 0f);
        float speed = throttle * 520f;
        // With throttle 0.5 the rate is 260 degrees per second; at frameDt 1/60 the angle grows by
        // about 4.33 degrees this frame.
        deg += speed * frameDt;
        // Once the angle passes ±3600 it is reduced modulo 360, which keeps the float small
        // without changing what is drawn. For example, 3601 becomes 1.
        if (deg > 3600f || deg < -3600f) deg %= 360f;
        rotorAngle.put(d.id(), deg);

        if (cat == null) {
            // Unknown category: a plain dot.
            ConsoleDraw.disc(g, x, y, 3, colour);
        } else switch (cat) {
            case PROPELLER -> {
                // Thrust arrow from the hub: grows with throttle, flips with direction.
                if (Math.abs(throttle) > 0.02f) {
                    // Positive throttle pulls the tip upward (forward on the plan) and negative
                    // pushes it down. At throttle 0.5 the tip sits 13 px above the hub.
                    int tip = y - Math.round(throttle * 26f);
                    ConsoleDraw.thickLine(g, x, y, x, tip, 2, colour);
                    // The two chevron strokes start 3 px behind the tip, on the side facing the
                    // hub, so the arrowhead points the way the thrust goes.
                    int dir = throttle > 0 ? 3 : -3;
                    ConsoleDraw.line(g, x - 3, tip + dir, x, tip, colour);
                    ConsoleDraw.line(g, x + 3, tip + dir, x, tip, colour);
                }
                // Blades, animated.
                for (int b = 0; b < 3; b++) {
                    // Three blades 120 degrees apart, all rotated by the shared spin angle.
                    int[] p = ConsoleDraw.onCircle(x, y, 7, deg + b * 120.0);
                    ConsoleDraw.line(g, x, y, p[0], p[1], colour);
                }
                ConsoleDraw.disc(g, x, y, 3, colour);
            }
            case CONTROL_SURFACE -> {
                ConsoleDraw.line(g, x - 7 - 1, y, x + 7 + 1, y, 0xFF6E8398);
                // The surface's deflection is shown as an angle: full throttle swings the pointer
                // 55 degrees off the grey reference bar.
                float aim = throttle * 55f;
                int[] tip = ConsoleDraw.onCircle(x, y, 10, aim);
                ConsoleDraw.thickLine(g, x, y, tip[0], tip[1], 2, colour);
                ConsoleDraw.disc(g, x, y, 2, 0xFFD4AF37);
            }
            case WHEEL -> {
                ConsoleDraw.circle(g, x, y, 7, colour);
                for (int s = 0; s < 4; s++) {
                    int[] p = ConsoleDraw.onCircle(x, y, 6, deg + s * 90.0);
                    ConsoleDraw.line(g, x, y, p[0], p[1], colour);
                }
            }
            case GYRO_BEARING -> {
                ConsoleDraw.circle(g, x, y, 8, colour);
                for (int a = 0; a < 4; a++) {
                    // The gyro's ticks turn at 0.4 times the spin angle, so they move slower than
                    // a rotor at the same rpm.
                    ConsoleDraw.tick(g, x, y, 4, 8, deg * 0.4 + a * 90.0, colour);
                }
                ConsoleDraw.disc(g, x, y, 2, colour);
            }
            case SIGNAL_LINK -> {
                // A stem with a ring above it that pulses while the craft is armed.
                float pulse = (float) (0.5 * (Math.sin(animClock * 3.0) + 1.0));
                ConsoleDraw.thickLine(g, x, y + 6, x, y - 7, 2, colour);
                int r = armed ? 2 + Math.round(pulse * 3f) : 2;
                ConsoleDraw.circle(g, x, y - 7, r, armed ? colour : 0xFF3D4C5C);
            }
            default -> {
            }
        }

        // The hover text tells pinned from measured rpm, shows the bay as cardRow plus one, and
        // ends with the spoken offset from describeOffset.
        hit(x - 9, y - 9, 18, 18, null, d.label()
                + (cat == null ? "" : ", " + cat.label().toLowerCase(Locale.ROOT)) + ". "
                + (live == 0 ? "Not turning." : (d.overrideRpm() >= 0 ? "Pinned at " : "Turning at ")
                + live + " rpm.") + " Bay " + (d.cardRow() + 1) + ", "
                + describeOffset(pkt, d) + ".");
    }

    /** Human distance from the cockpit: only non-zero axes are spoken. */
    private static String describeOffset(VccMk3SnapshotPacket pkt,
                                         VccMk3SnapshotPacket.DeviceEntry d) {
        // Rig-space offset from the cockpit, in the cockpit's own frame.
        int[] cf = cockpitFrame(pkt, d.relX(), d.relZ());
        // cockpitFrame returns the offset as {right, aft}. Negative aft means forward, and
        // negative right means port.
        int right = cf[0];
        int aft = cf[1];
        int y = d.relY();
        StringBuilder sb = new StringBuilder();
        if (aft != 0) sb.append(Math.abs(aft)).append(aft < 0 ? " forward" : " aft");
        if (right != 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(Math.abs(right)).append(right < 0 ? " to port" : " to starboard");
        }
        if (y != 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(Math.abs(y)).append(y < 0 ? " below" : " above");
        }
        // Axes are given in the order fore/aft, port/starboard, then height, and zero axes are
        // left out. For example, aft -3, right 2, y 0 reads "3 forward, 2 to starboard". All zeros
        // reads "at the console".
        return sb.length() == 0 ? "at the console" : sb.toString();
    }

    // --- Elevation ---------------------------------------------------------------------------

    /**
     * The side view: each device's height above or below the deck line against its fore-aft
     * offset. Not drawn when the strip is under 24 pixels tall.
     */
    private void renderCraftElevation(GuiGraphics g, int px, int py, int pw, int ph,
                                      VccMk3SnapshotPacket pkt) {
        if (ph < 24) return;
        g.fill(px, py, px + pw, py + ph, 0xFF0A0E13);
        ConsoleDraw.outline(g, px, py, pw, ph, 0xFF3D4C5C);
        g.drawString(font, "ELEVATION", px + 6, py + 4, 0xFF53677A, false);

        List<VccMk3SnapshotPacket.DeviceEntry> devices = pkt.devices();
        if (devices.isEmpty()) return;
        // Both limits start at 0, so the deck line always falls inside the measured span even when
        // every device sits above it or every device sits below it.
        int minY = 0, maxY = 0;
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) {
            minY = Math.min(minY, d.relY());
            maxY = Math.max(maxY, d.relY());
        }
        // Never smaller than four blocks of height, so a lone device near the deck is not
        // stretched across the whole strip.
        int spanY = Math.max(4, maxY - minY);
        PlanScale s = planScale(pkt, pw, 218);
        int baseY = py + ph / 2;   // the deck
        g.fill(px + 1, baseY, px + pw - 1, baseY + 1, 0xFF1A2230);
        double yScale = (double) (ph - 20) / spanY;
        // Only the fore-aft midpoint of the plan extent is used, so the side view shares the
        // plan's horizontal scale and centring along that axis.
        int cx = px + pw / 2 - (int) Math.round((s.minAft() + s.maxAft()) / 2.0 * s.scale());
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) {
            // Aft maps to the right.
            int aft = cockpitFrame(pkt, d.relX(), d.relZ())[1];
            int x = cx + (int) Math.round(aft * s.scale());
            // Screen y grows downward, so relY is subtracted to draw higher devices above the deck
            // line.
            int y = baseY - (int) Math.round(d.relY() * yScale);
            if (x < px + 3 || x > px + pw - 3 || y < py + 3 || y > py + ph - 3) continue;
            DeviceCategory cat = categoryOfDevice(d);
            // A switched-off device is drawn red here, whatever its slot or category.
            int colour = d.enabled()
                    ? slotColourOf(pkt, d.id(), cat == null ? 0xFF3D4C5C : cat.color() | 0xFF000000)
                    : 0xFFFF6B6B;
            ConsoleDraw.disc(g, x, y, 2, colour);
        }
        g.drawString(font, "deck", px + pw - 8 - font.width("deck"), baseY - 10, 0xFF53677A, false);
    }

    private static DeviceCategory categoryOfDevice(VccMk3SnapshotPacket.DeviceEntry d) {
        DeviceCategory[] all = DeviceCategory.values();
        // An index outside the enum gives null, and callers then fall back to grey. The BOUND
        // HARDWARE list instead clamps the index to the nearest valid category.
        return d.category() >= 0 && d.category() < all.length ? all[d.category()] : null;
    }

    /** The axis colour of the first known slot this device is assigned to, else the fallback. */
    private static int slotColourOf(VccMk3SnapshotPacket pkt, UUID id, int fallback) {
        Airframe frame = Airframe.byOrdinal(pkt.airframeOrdinal());
        // Assignments are checked in packet order. An entry whose slot key the current airframe
        // does not know is skipped, and the search moves on to the next one.
        for (VccMk3SnapshotPacket.AssignEntry a : pkt.assignments()) {
            if (!a.deviceId().equals(id)) continue;
            var spec = frame.slot(a.slotKey());
            if (spec != null) return spec.axis().color();
        }
        return fallback;
    }

    // =========================================================================================
    // RIG
    // =========================================================================================

    /** The rig surface: hardware on the left, the board in the centre, inspector on the right. */
    private void renderRig(GuiGraphics g, int x, int y,
                                   @Nullable VccMk3SnapshotPacket pkt, int mouseX, int mouseY) {
        // Layout comes from bodyTop, bodyHeight and canvasW, not from the x and y arguments, which
        // position only the columns and the status line.
        int py = bodyTop(), ph = bodyHeight(), pw = canvasW();
        if (pkt == null) {
            panel(g, x + 8, py + 8, pw - 8 * 2, ph - 8 * 2,
                    "AIRFRAME", 0xFFD4AF37);
            g.drawString(font, "No signal from the controller.", x + 8 * 3, py + 40,
                    0xFF53677A, false);
            renderStatus(g, x, y, "No signal from the controller.", 0xFFFFB454, "");
            return;
        }
        Airframe frame = Airframe.byOrdinal(pkt.airframeOrdinal());

        // Side columns keep the same width in every mode.
        int leftW = leftCol(), rightW = rightCol();

        // LEFT: bound hardware.
        renderRigHardware(g, x + 8, py + 8,
                leftW - 8 * 2, ph - 8 * 2, pkt, frame, mouseX, mouseY);

        // CENTRE: the board.
        int cx = x + leftW, cw = pw - leftW - rightW;
        renderRigBoard(g, cx, py + 8, cw, ph - 8 * 2, pkt, frame, mouseX, mouseY);

        // RIGHT: the inspector above the authority panel.
        int rx = x + pw - rightW + 8;
        int rw = rightW - 8 * 2;
        // The inspector gets half the body height, but no more than 310 px. The authority panel
        // takes what is left after the 8 px top, middle and bottom gaps, which is why 24 is
        // subtracted.
        int insH = Math.min(310, ph / 2);
        renderRigInspector(g, rx, py + 8, rw, insH, pkt, frame);
        renderRigAuthority(g, rx, py + 8 + insH + 8,
                rw, ph - insH - 24, pkt, frame);

        // The status line is drawn last, after all three columns.
        renderRigStatus(g, x, y, pkt, frame);
    }

    private void renderRigHardware(GuiGraphics g, int px, int py, int pw, int ph,
                                   VccMk3SnapshotPacket pkt, Airframe frame,
                                   int mouseX, int mouseY) {
        panel(g, px, py, pw, ph, "BOUND HARDWARE", 0xFF62D5FF);

        List<VccMk3SnapshotPacket.DeviceEntry> devices = pkt.devices();
        String count = String.valueOf(devices.size());
        g.drawString(font, count, px + pw - 8 - font.width(count), py + 5, 0xFF53677A, false);

        // Count fitted devices, and fitted devices that report a fault.
        Map<UUID, String> bound = assignmentMap(pkt);
        int claimed = 0;
        int broken = 0;
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) {
            if (bound.containsKey(d.id())) claimed++;
            // A device counts as broken only when it is fitted and carries a non-empty note, so
            // the FAULT tab's number excludes faulty spares.
            if (!d.note().isEmpty() && bound.containsKey(d.id())) broken++;
        }
        int spare = devices.size() - claimed;

        // Headline: fitted count on the left, spare count on the right.
        int by = py + 16;
        g.fill(px + 4, by + 3, px + pw - 4, by + 19, 0xFF141A22);
        String summary = claimed + " on the craft";
        g.drawString(font, summary, px + 8 + 1, by + 7, 0xFF6EE7A8, false);
        String spareText = spare + " spare";
        g.drawString(font, spareText, px + pw - 8 - 1 - font.width(spareText),
                by + 7, spare > 0 ? 0xFFFFB454 : 0xFF53677A, false);

        // Rows passing the current filter.
        List<VccMk3SnapshotPacket.DeviceEntry> rows = new ArrayList<>();
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) {
            boolean isBound = bound.containsKey(d.id());
            boolean isBroken = !d.note().isEmpty();
            switch (hardwareFilter) {
                case ALL -> rows.add(d);
                case SPARE -> { if (!isBound) rows.add(d); }
                // The FAULT filter checks only the note, so a faulty spare appears in this list
                // even though the tab's count leaves it out.
                case FAULT -> { if (isBroken) rows.add(d); }
            }
        }
        int rowH = 36;
        int listTop = by + 24;
        int listBot = py + ph - 30;
        // At least one row is always shown. For example, 150 px of list at 36 px per row shows 4
        // rows.
        int shown = Math.max(1, (listBot - listTop) / rowH);
        // The scroll is clamped every frame, so it stays valid when the filter or the packet
        // shrinks the list. For example, 10 rows with 4 shown allow a scroll of 0 to 6.
        rigDeviceScroll = Math.max(0, Math.min(rigDeviceScroll, Math.max(0, rows.size() - shown)));
        // These bounds are stored in a field, so the list's drawn area is still available after
        // this frame.
        rigDeviceBounds = listBounds(px + 4, listTop, pw - 8, listBot - listTop, rows.size(), shown);
        int ry = listTop;
        for (int i = rigDeviceScroll; i < rows.size() && i - rigDeviceScroll < shown; i++) {
            VccMk3SnapshotPacket.DeviceEntry d = rows.get(i);
            boolean sel = d.id().equals(selectedDevice);
            // The hover and the background both stop 3 px short of the row height, leaving a gap
            // between rows.
            boolean hov = mouseX >= px + 4 && mouseX < px + pw - 4 && mouseY >= ry && mouseY < ry + rowH - 3;
            g.fill(px + 4, ry, px + pw - 4, ry + rowH - 3,
                    sel ? 0xFF1D2530 : hov ? 0xFF121A22 : 0xFF0A0E13);
            if (sel) ConsoleDraw.outline(g, px + 4, ry, pw - 8, rowH - 3, 0xFF62D5FF);

            // Here an out-of-range category is clamped rather than mapped to null: -1 gives the
            // first category and a too-large index gives the last.
            DeviceCategory cat = DeviceCategory.values()[Math.max(0,
                    Math.min(DeviceCategory.values().length - 1, d.category()))];
            g.fill(px + 8 + 1, ry + 6, px + 8 + 13, ry + 18,
                    ConsoleDraw.blend(0xFF0A0E13, cat.color(), 0.35f));
            ConsoleDraw.outline(g, px + 8 + 1, ry + 6, 12, 12, cat.color());

            // Name on the left, block offset on the right, assignment beneath.
            g.drawString(font, trim(d.label(), 92), px + 8 + 19, ry + 5,
                    sel ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            String wiring = d.relX() + ", " + d.relY() + ", " + d.relZ();
            g.drawString(font, wiring, px + pw - 8 - 2 - font.width(wiring), ry + 5, 0xFF53677A, false);
            String slot = bound.get(d.id());
            if (slot == null) {
                // An unfitted device shows its note when it has one, otherwise the prompt to
                // assign it.
                String prompt = d.note().isEmpty() ? "spare, click a part of the craft" : d.note();
                g.drawString(font, trim(prompt, pw - 8 * 4 - 4),
                        px + 8 + 19, ry + 18, 0xFFFFB454, false);
            } else if (!d.note().isEmpty()) {
                // Fitted but faulty: the slot it fills cannot act.
                var spec = frame.slot(slot);
                g.fill(px + 8 + 19, ry + 19, px + 8 + 25, ry + 25, 0xFFFF6B6B);
                // The slot's label comes from the airframe when the key is known, otherwise the
                // raw key is shown.
                g.drawString(font, trim((spec == null ? slot : spec.label()) + ", cannot act",
                        pw - 8 * 4 - 20), px + 8 + 30, ry + 18, 0xFFFF6B6B, false);
            } else {
                var spec = frame.slot(slot);
                g.fill(px + 8 + 19, ry + 19, px + 8 + 25, ry + 25, 0xFF6EE7A8);
                g.drawString(font, trim(spec == null ? slot : spec.label(),
                        pw - 8 * 4 - 20), px + 8 + 30, ry + 18, 0xFF53677A, false);
            }
            UUID id = d.id();
            String tip = d.note();
            // Clicking the selected row clears the selection, and clicking any other row selects
            // it. The id is copied into a local so the action holds onto this row's device.
            hit(px + 4, ry, pw - 8, rowH - 3, () -> {
                selectedDevice = id.equals(selectedDevice) ? null : id;
                click(1.0f);
            }, tip.isEmpty() ? "Select, then click the part of the craft this is." : tip);
            ry += rowH;
        }
        if (rows.isEmpty()) {
            // Each filter has its own empty-list message. Only the ALL case is drawn in the
            // warning colour.
            String none = switch (hardwareFilter) {
                case ALL -> "No hardware bound. See HARDWARE.";
                case SPARE -> "Everything is fitted.";
                case FAULT -> "Nothing is faulty.";
            };
            g.drawString(font, none, px + 10, listTop + 6,
                    hardwareFilter == HardwareFilter.ALL ? 0xFFFFB454 : 0xFF6EE7A8, false);
        }
        // The scrollbar is drawn only when the rows do not all fit.
        if (rows.size() > shown) {
            scrollbar(g, px + pw - 7, listTop, 3, shown * rowH,
                    rows.size(), rigDeviceScroll, shown, 0xFF6E8398);
        }

        // Filter tabs along the bottom.
        int tabY = py + ph - 26;
        g.fill(px + 4, tabY, px + pw - 4, tabY + 22, 0xFF141A22);
        ConsoleDraw.outline(g, px + 4, tabY, pw - 8, 22, 0xFF3D4C5C);
        int tx = px + 8 + 2;
        for (HardwareFilter f : HardwareFilter.values()) {
            boolean on = f == hardwareFilter;
            int n = switch (f) {
                case ALL -> devices.size();
                case SPARE -> spare;
                case FAULT -> broken;
            };
            // The ALL tab shows no number; the list header already shows the total device count.
            String label = f.label + (f == HardwareFilter.ALL ? "" : " " + n);
            int bw = font.width(label) + 12;
            // The FAULT and SPARE tabs turn red and amber when they have entries; otherwise every
            // tab uses the blue accent.
            int tint = f == HardwareFilter.FAULT && n > 0 ? 0xFFFF6B6B
                    : f == HardwareFilter.SPARE && n > 0 ? 0xFFFFB454 : 0xFF62D5FF;
            g.fill(tx, tabY + 4, tx + bw, tabY + 18, on ? 0xFF0E131A : 0xFF1D2530);
            ConsoleDraw.outline(g, tx, tabY + 4, bw, 14, on ? tint : 0xFF3D4C5C);
            g.drawString(font, label, tx + 6, tabY + 8, on ? tint : 0xFF53677A, false);
            hit(tx, tabY + 4, bw, 14, () -> {
                hardwareFilter = f;
                // Switching filters goes back to the top of the new list, instead of keeping the
                // old offset until the clamp catches it.
                rigDeviceScroll = 0;
                click(1.1f);
            }, switch (f) {
                case ALL -> "Everything this controller can command.";
                case SPARE -> "Only hardware that is not on the craft yet.";
                case FAULT -> "Only hardware that is fitted and cannot do its job.";
            });
            // Tabs are placed left to right, each as wide as its label plus 12 px, with 5 px
            // between them.
            tx += bw + 5;
        }
    }

}
