/*
 * Draws the panels of the vehicle controller console from one snapshot packet: the instrument
 * list, the card rack bays, the player inventory frames, ledger rows, bay help steps, the flip
 * guard, signal link counts, and the systems page with the craft views and the per-axis mix. Each
 * renderer reads byte states and per-row bitmasks from the snapshot, draws fills and text at pixel
 * positions its caller gives, and registers a hover region through hit with a tooltip and an
 * optional click action. Click actions send a VccMk3ActionPacket and then play a click sound. Bay
 * bitmasks are tested with 1 << row, so rows run 0 to 23.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.avionics.SensorDiscovery;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.hardware.LinkHealth;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;

/**
 * Container screen over VccMk3Menu; every render helper here takes absolute pixel coordinates and
 * draws with the inherited font, so moving a panel means changing what its caller passes in.
 */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    /** One line per instrument kind: found automatically, pinned by hand, gone or missing. */
    private void renderInstruments(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket p) {
        // Position i in this enum order is also the index into the snapshot's sensorStates array,
        // so the two must stay in the same order.
        SensorDiscovery.Kind[] kinds = SensorDiscovery.Kind.values();
        int ry = y + 22;
        int limit = y + h - 6;
        for (int i = 0; i < kinds.length; i++) {
            // Lines are 11 pixels high on a 13 pixel pitch; when the next one would cross the
            // bottom margin, the remaining count is printed instead, e.g. three kinds left gives
            // "3 more, widen the window".
            if (ry + 11 > limit) {
                g.drawString(font, (kinds.length - i) + " more, widen the window",
                        x + 10, ry, 0xFF53677A, false);
                break;
            }
            // The index is clamped to the last element, so a state array shorter than the kind
            // list repeats its last state for the extra kinds.
            byte st = p.sensorStates()[Math.min(i, p.sensorStates().length - 1)];
            // States 1 (automatic) and 2 (pinned) count as present; 3 is pinned but gone; any
            // other value, including 0, shows as NONE.
            boolean present = st == 1 || st == 2;
            String tag = switch (st) {
                case 1 -> "AUTO";
                case 2 -> "PIN";
                case 3 -> "GONE";
                default -> "NONE";
            };
            // Red for GONE, green when present, dim grey for NONE.
            int tagColor = st == 3 ? 0xFFFF6B6B : present ? 0xFF6EE7A8 : 0xFF53677A;
            String label = kinds[i].label().replace(" Sensor", "").replace(" Computer", "");
            // The label is trimmed to w - 34 minus the tag's width, which keeps it clear of the
            // right-aligned tag.
            g.drawString(font, trim(label, w - 34 - font.width(tag)), x + 10, ry,
                    present ? 0xFF8CA1B4 : 0xFF53677A, false);
            g.drawString(font, tag, x + w - 10 - font.width(tag), ry, tagColor, false);
            String note = switch (st) {
                case 1 -> kinds[i].label() + " found automatically. Providing " + kinds[i].provides() + ".";
                case 2 -> kinds[i].label() + " pinned by hand. Providing " + kinds[i].provides() + ".";
                case 3 -> kinds[i].label() + " was pinned by hand but is no longer there.";
                default -> "No " + kinds[i].label() + ". " + capitalise(kinds[i].provides())
                        + " is estimated from physics.";
            };
            // The tooltip region covers the whole line from one pixel above the text.
            hit(x + 8, ry - 1, w - 16, 11, null, note);
            ry += 13;
        }
    }

    /**
     * Lays out 24 bays in 4 columns of 56 pixels and 6 rows of 22 pixels; e.g. row 5 gives column
     * 1 and step 1, so rx = x + 152 and ry = y + 118.
     */
    private void renderCardRack(GuiGraphics g, int x, int y, VccMk3SnapshotPacket p) {
        for (int row = 0; row < 24; row++) {
            int col = row % 4, rowIxStep = row / 4;
            int rx = x + 96 + col * 56, ry = y + 96 + rowIxStep * 22;
            // Bays past the end of the slot list draw as EMPTY.
            LinkHealth h = row < p.slots().size() ? VccMk3SnapshotPacket.healthOf(p.slots().get(row)) : LinkHealth.EMPTY;
            boolean signalLinked = (p.linkRowMask() & (1 << row)) != 0;
            // A signal link bit overrides the health colour with cyan for the number and both
            // frames.
            int hc = signalLinked ? 0xFF62D5FF : h.color();
            // The bay number is dimmed only when the bay is empty and also not a signal link.
            g.drawString(font, String.format(Locale.ROOT, "%02d", row + 1), rx, ry + 5, h == LinkHealth.EMPTY && !signalLinked ? 0xFF53677A : hc, false);
            // Two slot frames per bay: left takes the hardware card, right takes its governor.
            slotBackdrop(g, rx + 16, ry, hc, false);
            slotBackdrop(g, rx + 34, ry, hc, false);
            hit(rx, ry, 52, 18, null, signalLinked
                    ? "Bay " + (row+1) + " is a Create signal link, not a card row."
                    : "Bay " + (row+1) + ": left slot takes the card that names the hardware, right slot takes its Governor Card. " + (h == LinkHealth.OK ? "Linked and ready." : h == LinkHealth.EMPTY ? "Empty." : h.problem() + "."));
        }
    }

    /**
     * Three rows of nine frames start at y + 288; the hotbar sits at y + 346, four pixels below
     * the third row's bottom edge (288 + 3 × 18 = 342), with a brighter accent.
     */
    private void renderPlayerInventory(GuiGraphics g, int x, int y) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) slotBackdrop(g, x + 125 + c * 18, y + 288 + r * 18, 0xFF3D4C5C, false);
        }
        for (int c = 0; c < 9; c++) slotBackdrop(g, x + 125 + c * 18, y + 346, 0xFF6E8398, false);
    }

    /**
     * The signal flag selects the lighter fill, but every caller here passes false.
     */
    private void slotBackdrop(GuiGraphics g, int x, int y, int accent, boolean signal) {
        g.fill(x, y, x + 18, y + 18, signal ? 0xFF1D2530 : 0xFF0E131A);
        ConsoleDraw.outline(g, x, y, 18, 18, accent);
    }

    private void renderLedgerRow(GuiGraphics g, int x, int y, int w, int rowH,
                                 VccMk3SnapshotPacket.SlotEntry s, VccMk3SnapshotPacket p,
                                 int mx, int my) {
        // The reduced height is used everywhere below, so the two-pixel gap is neither filled nor
        // part of the hover or click area.
        rowH -= 2; // leave a gap between rows
        LinkHealth h = VccMk3SnapshotPacket.healthOf(s);
        DeviceCategory cat = VccMk3SnapshotPacket.categoryOf(s);
        var color = h.color();
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + rowH;
        boolean signalLinked = (p.linkRowMask() & (1 << s.row())) != 0;

        g.fill(x, y, x + w, y + rowH, hover ? 0xFF1D2530 : 0xFF0E131A);
        // A three-pixel strip on the left edge carries the link health colour.
        g.fill(x, y, x + 3, y + rowH, color);

        // Top-aligned when two lines fit, vertically centred otherwise.
        int line1 = rowH >= 19 ? y + 2 : y + (rowH - 8) / 2;

        g.drawString(font, String.format(Locale.ROOT, "%02d", s.row() + 1), x + 9, line1, 0xFF53677A, false);
        String codeTag = cat == null ? "-" : cat.shortLabel();
        g.drawString(font, codeTag, x + 30, line1, cat == null ? 0xFF53677A : cat.color() | 0xFF000000, false);
        g.drawString(font, statusWord(h), x + 72, line1, color, false);

        int textRight = x + 128;
        boolean twoLine = rowH >= 19;
        int line2 = twoLine ? y + 2 : y + (rowH - 8) / 2;
        // A faulty row shows the problem text plus any detail in brackets, and adds the suggested
        // fix on a second line only when the row is tall enough.
        if (h != LinkHealth.OK && h != LinkHealth.EMPTY) {
            String msg = h.problem();
            if (!s.detail().isEmpty()) msg += " (" + s.detail() + ")";
            g.drawString(font, trim(msg, w - 136), textRight, line2, 0xFFE4EEF8, false);
            if (twoLine) g.drawString(font, trim(h.fix(), w - 136), textRight, y + 11, 0xFF53677A, false);
        } else if (h == LinkHealth.OK && cat != null) {
            g.drawString(font, cat.label() + " linked and ready", textRight, twoLine ? y + 6 : line2, 0xFF8CA1B4, false);
        } else if (signalLinked) {
            boolean listening = (p.linkRxMask() & (1 << s.row())) != 0;
            g.drawString(font, listening ? "Signal link, RECEIVING" : "Signal link, transmitting", textRight, twoLine ? y + 6 : line2, listening ? 0xFF62D5FF : 0xFF53677A, false);
        }

        // Click toggles card row / signal link; shift-click on a link toggles listen / transmit.
        int row = s.row();
        // The listening flag is read again here because the tooltip needs it even when the
        // branches above drew nothing.
        boolean listening = (p.linkRxMask() & (1 << row)) != 0;
        // The action reads row and signalLinked as they were at draw time, so a click acts on the
        // state this frame showed.
        hit(x, y, w, rowH, () -> {
            // Shift matters only on a signal link; shift-click on a card row still sends
            // TOGGLE_LINK_ROW.
            if (hasShiftDown() && signalLinked) send(VccMk3ActionPacket.Action.TOGGLE_RX_ROW, null, row, "");
            else send(VccMk3ActionPacket.Action.TOGGLE_LINK_ROW, null, row, "");
            click(1.1f);
        }, !signalLinked ? "Hardware card row. Click to switch it to a Create signal link. Anything in the slots is handed back."
                : listening ? "This link listens, so a Linked Controller can fly the craft from outside. Shift-click to go back to transmitting."
                : "This link transmits, driving burners or doors. Shift-click to make it listen instead. Click to go back to hardware cards.");
    }

    private void renderBayHelp(GuiGraphics g, int x, int y, int w, int h) {
        // Below 60 pixels nothing is drawn, not even the first step.
        if (h < 60) return; // too short to show the steps
        int ty = y + 22;
        String[][] steps = {
                {"1", "Right-click a Propeller Card on a bearing, a wheel mount or a swivel bearing."},
                {"2", "Put that card in a bay's LEFT slot. It names the hardware."},
                {"3", "Right-click a Governor Card on the RPM Governor driving it."},
                {"4", "Put that card in the SAME bay's right slot."},
                {"5", "The bay turns green. Go to RIG and click where that part sits on the craft."},
        };
        for (String[] step : steps) {
            // Steps stop once the next one would start within 22 pixels of the panel's bottom.
            if (ty > y + h - 22) break;
            g.fill(x + 8, ty, x + 20, ty + 12, 0xFF0E131A);
            ConsoleDraw.outline(g, x + 8, ty, 12, 12, 0xFFD4AF37);
            g.drawString(font, step[0], x + 12, ty + 3, 0xFFD4AF37, false);
            // The advance is the line count from drawWrapped times 10, plus 8, with a floor of 18;
            // two lines give 28, one line gives 18.
            ty += Math.max(18, drawWrapped(g, step[1], x + 26, ty + 2, w - 36, 2, 0xFF8CA1B4) * 10 + 8);
        }
        // The divider and the control surface note appear only when at least 24 pixels remain
        // below the last step.
        if (ty < y + h - 24) {
            g.fill(x + 8, ty, x + w - 8, ty + 1, 0xFF3D4C5C);
            drawWrapped(g, "A control surface needs a governor too. It is turned by its own cogwheel, so the console drives that cogwheel to hold an angle.", x + 8, ty + 6, w - 16, 3, 0xFF53677A);
        }
    }

    private void renderSafety(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket p) {
        if (h < 46) return;
        int ty = y + 22;
        g.drawString(font, "FLIP GUARD", x + 8, ty, 0xFF8CA1B4, false);
        ty += 12;
        g.fill(x + 8, ty, x + w - 8, ty + 16, 0xFF0E131A);
        ConsoleDraw.outline(g, x + 8, ty, w - 16, 16, p.flipGuardActive() ? 0xFFFF6B6B : 0xFF3D4C5C);
        String label = flipGuardLabel(p);
        g.drawString(font, label, x + 14, ty + 4, p.flipGuardActive() ? 0xFFFF6B6B : 0xFF8CA1B4, false);
        hit(x + 8, ty, w - 16, 16, () -> {
            // The value from nextFlipGuard travels in the packet's row argument; the tooltip lists
            // the cycle as off, 45, 62 and 75 degrees.
            send(VccMk3ActionPacket.Action.SET_FLIP_GUARD, null, nextFlipGuard(p), "");
            click(1.1f);
        }, "Tilt past this angle and the controller cuts everything except lift until the craft recovers. Click to cycle: off, 45, 62, 75 degrees.");
        ty += 22;
        // Room is counted in 10-pixel lines above an 18-pixel bottom margin, and the note uses at
        // most four of them.
        int room = Math.max(0, (y + h - 18 - ty) / 10);
        if (room > 0) drawWrapped(g,
                "Past this tilt, every output except lift is cut until the craft rights itself. It is what stops a rolled airship becoming a crater.",
                x + 8, ty, w - 16, Math.min(4, room), 0xFF53677A);

        // Count the instruments that are neither found nor pinned; warn only when there are some.
        int missing = 0;
        // The count uses the same clamped index as the instrument list, so both views agree on
        // which instruments are missing.
        for (int i = 0; i < SensorDiscovery.Kind.values().length; i++) {
            byte st = p.sensorStates()[Math.min(i, p.sensorStates().length - 1)];
            if (st != 1 && st != 2) missing++;
        }
        // The warning and its tooltip appear only in panels taller than 108 pixels.
        if (missing > 0 && h > 108) {
            g.drawString(font, missing + (missing == 1 ? " instrument missing" : " instruments missing"),
                    x + 8, y + h - 16, 0xFFFFB454, false);
            hit(x + 8, y + h - 18, w - 16, 12, null,
                    "Readings without a sensor are estimated from physics and badged as such. The flip guard needs a Gimbal Sensor to know which way is up.");
        }
    }

    /** Counts of signal links that listen and that transmit, with a short how-to. */
    private void renderRemote(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket p) {
        if (h < 50) return;
        int listening = 0, talking = 0;
        // Only bays with their link bit set are counted; a receive bit on a bay that is not a link
        // is ignored.
        for (int b = 0; b < 24; b++) {
            if ((p.linkRowMask() & (1 << b)) == 0) continue;
            if ((p.linkRxMask() & (1 << b)) != 0) listening++; else talking++;
        }
        int ty = y + 22;
        g.drawString(font, "listening", x + 8, ty, listening > 0 ? 0xFF62D5FF : 0xFF53677A, false);
        String s1 = String.valueOf(listening);
        g.drawString(font, s1, x + w - 8 - font.width(s1), ty, listening > 0 ? 0xFF62D5FF : 0xFF53677A, false);
        ty += 12;
        g.drawString(font, "transmitting", x + 8, ty, talking > 0 ? 0xFF8CA1B4 : 0xFF53677A, false);
        String s2 = String.valueOf(talking);
        g.drawString(font, s2, x + w - 8 - font.width(s2), ty, talking > 0 ? 0xFF8CA1B4 : 0xFF53677A, false);
        ty += 16;
        // Wrapped to at most five lines, with no check against the panel's remaining height.
        drawWrapped(g, "Click a ledger row to make it a signal link. Shift-click a link to make it listen, and a Linked Controller can then fly the craft from outside this console.", x + 8, ty, w - 16, 5, 0xFF53677A);
    }

    /** Rotates a device's X/Z offset into the cockpit's frame according to the controller's facing. */
    private static int[] cockpitFrame(VccMk3SnapshotPacket p, int thwartship, int longitudinal) {
        // An ordinal outside the Direction range falls back to NORTH, which leaves the offset as
        // it is, as do UP and DOWN.
        Direction[] dirs = Direction.values();
        Direction f = p.facingOrdinal() >= 0 && p.facingOrdinal() < dirs.length
                ? dirs[p.facingOrdinal()] : Direction.NORTH;
        // Returns {right, aft} in cockpit terms; e.g. facing EAST with thwartship 2 and
        // longitudinal 3 gives {3, -2}.
        return switch (f) {
            case SOUTH -> new int[]{-thwartship, -longitudinal};
            case EAST -> new int[]{longitudinal, -thwartship};
            case WEST -> new int[]{-longitudinal, thwartship};
            default -> new int[]{thwartship, longitudinal};
        };
    }

    /** Scale and cockpit-frame bounds of the craft plan. */
    private record PlanScale(double scale, int minRight, int maxRight, int minAft, int maxAft) {}

    private static PlanScale planScale(VccMk3SnapshotPacket p, int w, int h) {
        // The bounds start at 0, so the controller's own position always lies inside the plan.
        int minR = 0, maxR = 0, minZ = 0, maxZ = 0;
        for (VccMk3SnapshotPacket.DeviceEntry e : p.devices()) {
            int[] ft = cockpitFrame(p, e.relX(), e.relZ());
            minR = Math.min(minR, ft[0]); maxR = Math.max(maxR, ft[0]);
            minZ = Math.min(minZ, ft[1]); maxZ = Math.max(maxZ, ft[1]);
        }
        // Each span has a floor of 6 blocks, which keeps a tiny or empty craft from dividing by
        // zero or zooming in too far; the smaller of the two fits wins.
        double s = Math.min((w - 40) / (double) Math.max(6, maxR - minR),
                (h - 40) / (double) Math.max(6, maxZ - minZ));
        // The scale is clamped to between 1.5 and 18; e.g. w = 280, h = 200, a right span of 10
        // and an aft span of 4 give min(240/10, 160/6) = 24, which is clamped to 18.
        return new PlanScale(Math.max(1.5, Math.min(18, s)), minR, maxR, minZ, maxZ);
    }


    private void renderSystems(GuiGraphics g, int x, int y, @Nullable VccMk3SnapshotPacket p, int mouseX, int mouseY) {
        int top = bodyTop(), bodyH = bodyHeight(), canvasW = canvasW();
        // The right panel takes 34% of the canvas within 300 to 420 pixels; a canvas 1000 wide
        // gives 340, leaving 636 for CRAFT.
        int rightW = Math.max(300, Math.min(420, canvasW * 34 / 100));
        int craftW = canvasW - rightW - 24;
        panel(g, x + 8, top + 8, craftW, bodyH - 16, "CRAFT");
        int rx = x + 8 + craftW + 8;
        panel(g, rx, top + 8, rightW, bodyH - 16, "AXIS MIX", 0xFF62D5FF);
        // Without a snapshot both panel frames still draw, with a waiting message and an amber
        // status line.
        if (p == null) {
            g.drawString(font, "Waiting for the controller.", x + 8 + 12, top + 40, 0xFF53677A, false);
            renderStatus(g, x, y, "No signal from the controller.", 0xFFFFB454, "");
            return;
        }
        int bx = x + 8 + 8;

        // Plan above, elevation below, inside the CRAFT panel.
        int craftTop = top + 8 + 18;
        int craftBottom = top + 8 + bodyH - 16 - 8;
        // The plan takes three fifths of the CRAFT panel's inner height, and the elevation fills
        // what is left below an eight-pixel gap.
        int planH = (bodyH - 16 - 32) * 3 / 5;
        renderCraftPlan(g, bx, craftTop, craftW - 16, planH, p, mouseX, mouseY);
        int elevTop = craftTop + planH + 8;
        renderCraftElevation(g, bx, elevTop, craftW - 16, craftBottom - elevTop, p);
        renderAxisMix(g, rx, top + 8, rightW, bodyH - 16, p);
        renderStatus(g, x, y, "Everything on this page is measured from the craft, not authored. If it disagrees with RIG, the craft has changed since you rigged it.", 0xFF8CA1B4, "hover a device for its offset");
    }

    /** Per axis: the current demand and the gain of each rigged slot on it, then the coupling verdict. */
    private void renderAxisMix(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket p) {
        Airframe af = Airframe.byOrdinal(p.airframeOrdinal());
        Map<UUID, String> assign = assignmentMap(p);
        Map<UUID, VccMk3SnapshotPacket.DeviceEntry> byId = new HashMap<>();
        for (VccMk3SnapshotPacket.DeviceEntry d : p.devices()) byId.put(d.id(), d);
        int ty = y + 20;
        for (ControlAxis ax : ControlAxis.values()) {
            // Axes this airframe has no slot for get no block at all.
            if (!hasSlotFor(af, ax)) continue;
            if (ty > y + h - 30) break;
            float authority = p.authority(ax);
            float demand = p.demand(ax);
            // A NaN authority marks the axis as unknown and greys its stripe and label.
            boolean unknownAuth = Float.isNaN(authority);
            g.fill(x + 6, ty, x + w - 6, ty + 15, 0xFF0E131A);
            g.fill(x + 6, ty, x + 9, ty + 15, unknownAuth ? 0xFF3D4C5C : ax.color());
            g.drawString(font, ax.label().toUpperCase(Locale.ROOT), x + 14, ty + 4,
                    unknownAuth ? 0xFF53677A : ax.color(), false);
            // Demand is shown as a signed whole percent; e.g. -0.42 prints "asking -42%".
            String demandStr = String.format(Locale.ROOT, "asking %+.0f%%", demand * 100.0f);
            g.drawString(font, demandStr, x + w - 12 - font.width(demandStr), ty + 4,
                    Math.abs(demand) > 0.001 ? 0xFFE4EEF8 : 0xFF53677A, false);
            ty += 18;
            int shown = 0;
            for (SlotSpec s : af.slotList()) {
                if (s.axis() != ax) continue;
                VccMk3SnapshotPacket.SlotReport sr = p.slotReport(s.key());
                // Slots with no report or with state 0 are hidden; state 2 is drawn as unrigged in
                // red.
                if (sr == null || sr.state() == 0) continue;
                if (ty > y + h - 16) break;
                String occupant = s.label();
                // The device name comes from the first assignment found for this slot key; without
                // a matching device the slot's own label stays.
                for (var en : assign.entrySet()) {
                    if (s.key().equals(en.getValue())) {
                        VccMk3SnapshotPacket.DeviceEntry d = byId.get(en.getKey());
                        if (d != null) occupant = s.shortLabel() + "  " + d.label();
                        break;
                    }
                }
                boolean unrigged = sr.state() == 2;
                g.drawString(font, trim(occupant, w - 150), x + 16, ty, unrigged ? 0xFFFF6B6B : 0xFF8CA1B4, false);
                // The slot's gain scaled by the current demand, or the bare gain when nothing is asked.
                ConsoleDraw.signedBar(g, x + w - 136, ty - 1, 92, 9,
                        sr.gain() * (Math.abs(demand) > 0.001 ? demand : 1), 0xFF0A0E13, 0xFF3D4C5C,
                        unrigged ? 0xFFFF6B6B : ax.color());
                String gainStr = unrigged ? "none" : String.format(Locale.ROOT, "%+.2f", sr.gain());
                g.drawString(font, gainStr, x + w - 38, ty, unrigged ? 0xFFFF6B6B : 0xFF53677A, false);
                // E.g. a gain of -0.75 reads "contributes -75% of full travel ..., in the opposite
                // sense to its partner."
                String explain = unrigged ? s.label() + ": " + sr.note()
                        : s.label() + " contributes " + String.format(Locale.ROOT, "%.0f%%", sr.gain() * 100)
                        + " of full travel to " + ax.label().toLowerCase(Locale.ROOT)
                        + (sr.gain() < 0 ? ", in the opposite sense to its partner." : ".");
                hit(x + 14, ty - 2, w - 24, 11, null, explain);
                ty += 11;
                shown++;
            }
            if (shown == 0) {
                // No slot rows for this axis: show the controller's note on why.
                String why = unknownAuth || !p.axisUsable(ax)
                        ? capitalise(p.axisReport(ax).note())
                        : capitalise(p.axisReport(ax).note()) + ", listed above";
                g.drawString(font, trim(why, w - 28), x + 16, ty, 0xFF53677A, false);
                ty += 11;
            }
            ty += 6;
        }

        // The coupling verdict box needs 44 free pixels at the bottom; it is green when coupling
        // is clean and amber otherwise.
        if (ty < y + h - 44) {
            VccMk3SnapshotPacket.Coupling cp = p.coupling();
            int col = cp.clean() ? 0xFF6EE7A8 : 0xFFFFB454;
            g.fill(x + 6, y + h - 44, x + w - 6, y + h - 43, 0xFF3D4C5C);
            g.fill(x + 6, y + h - 36, x + w - 6, y + h - 8, ConsoleDraw.blend(0xFF0A0E13, col, 0.10f));
            ConsoleDraw.outline(g, x + 6, y + h - 36, w - 12, 28, col);
            g.drawString(font, cp.title(), x + 12, y + h - 31, col, false);
            g.drawString(font, trim(cp.detail(), w - 24), x + 12, y + h - 20, 0xFF8CA1B4, false);
        }
    }
}
