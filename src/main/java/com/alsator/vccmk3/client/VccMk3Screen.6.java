/*
 * Draws the RIG page of a console screen from the latest snapshot packet and turns clicks on it
 * into action packets. On each call, renderRigBoard lays out the airframe tabs and builds a board
 * state from the snapshot. It then has the board renderer draw that state and registers click and
 * tooltip targets over the tabs, slot figures, device plots, function palette, centre-of-mass mark
 * and test chips. Selection lives only on the client: clicks set selectedSlot or selectedDevice,
 * and a later click on the other kind sends an ASSIGN_SLOT action. A local axis sweep (testAxis,
 * testClock) replaces one axis's input in the picture and sends nothing.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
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
import net.minecraft.core.Direction;

/**
 * Keeps click selections and the last drawn slot shapes between render calls, so the methods below
 * share these fields instead of passing them as arguments.
 */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

    /**
     * Frame counter feeding the board's animation phase in buildBoardState: at frame 10 the phase
     * is 16, and at frame 12 it wraps to 1.2.
     */
    private int frame = 0;

    // -- rig -----------------------------------------------------------------
    /** The device picked by clicking its plot, waiting to be assigned to a slot. */
    @Nullable private UUID selectedDevice;
    /** The slot or function picked by clicking it. */
    @Nullable private String selectedSlot;
    /** Slot shapes drawn last frame, used to find the hovered slot. */
    @Nullable private Map<String, RigShapes.SlotShape> rigSlotShapes;

    /** The axis being swept by the test strip, or null when no test runs. */
    @Nullable private ControlAxis testAxis;
    /**
     * Time fed to the sine in axisDrive; clicking a test chip resets it to 0, so every sweep
     * starts from zero deflection.
     */
    private float testClock;

    /**
     * The RIG page: the airframe selector, the board with its slots or device
     * plots, the kinetic cards, the axis test strip and the legend.
     */
    private void renderRigBoard(GuiGraphics gfx, int x, int y, int w, int h,
                                VccMk3SnapshotPacket snap, Airframe af, int mx, int my) {
        panel(gfx, x, y, w, h, "AIRFRAME", -2838729);

        // -- airframe selector ------------------------------------------------
        // Tabs are laid out right to left. Changing airframe changes the picture
        // and the names; assignments that still fit are kept.
        int tx = x + w - 8;
        // The x position starts 8 px in from the right edge and moves left by each tab's width
        // plus a 3 px gap before that tab is drawn, so the last enum value lands rightmost and the
        // first leftmost.
        for (int i = Airframe.values().length - 1; i >= 0; i--) {
            Airframe a = Airframe.values()[i];
            String lab = a.shortLabel();
            // Tab width is the label plus 6 px of padding on each side.
            int tw = font.width(lab) + 12;
            tx -= tw + 3;
            boolean on = a == af;
            gfx.fill(tx, y + 2, tx + tw, y + 14, on ? -15854822 : -14867152);
            ConsoleDraw.outline(gfx, tx, y + 2, tw, 12, on ? -2838729 : -12759972);
            gfx.drawString(font, lab, tx + 6, y + 5, on ? -2838729 : -11311238, false);
            // Copies the loop index into a final local for the lambda; the index is sent as the
            // airframe's position in values().
            final int idx = i;
            hit(tx, y + 2, tw, 12, () -> {
                send(VccMk3ActionPacket.Action.SET_AIRFRAME, null, idx, "");
                // the slot that was selected may not exist on the new body
                selectedSlot = null;
                click(1.0f);
            }, a.label() + ". Changing this changes the picture and the names, and creates nothing. "
                    + "Assignments that still fit are kept.");
        }
        // the board area below the tabs
        int relX = x + 1, relY = y + 16, relW = w - 2, relH = h - 17;
        // The state is built before the draw, so hover is found in rigSlotShapes from the previous
        // frame; on the first frame that map is null and nothing is hovered. The board starts 16
        // px down, just under the 12 px tall tabs drawn at y + 2.
        RigBoardRenderer.BoardState rs = buildBoardState(snap, af, mx, my, relX, relY, relW, relH);
        Map<String, RigShapes.SlotShape> shapes = RigBoardRenderer.draw(gfx, font, relX, relY, relW, relH, rs);
        // Kept for the next frame's hover test in buildBoardState.
        this.rigSlotShapes = shapes;

        // A freeform airframe shows the device plots and the function palette;
        // every other airframe shows the centre of mass.
        if (af.isFreeform()) {
            // each device plot is a click target
            for (var e : RigBoardRenderer.LAST_PLOT_HITS.entrySet()) {
                // Each entry's array is read as the x, y, width and height of that plot's click
                // box.
                int[] hb = e.getValue();
                UUID did = e.getKey();
                hit(hb[0], hb[1], hb[2], hb[3], () -> onPlotClicked(did),
                        "Click to assign this to the function picked on the left.");
            }
            drawFunctionPalette(gfx, relX + 8, relY + 8, af, snap);
        } else {
            drawCentreOfMass(gfx, relX, relY, relW, relH, snap, af, shapes);
        }

        // register a hit target per slot figure
        for (var e : shapes.entrySet()) {
            RigShapes.SlotShape ss = e.getValue();
            // The target is the slot's bounding box grown by 3 px on every side, so thin figures
            // are still easy to hit.
            int x0 = boundsMinX(ss), y0 = boundsMinY(ss);
            int x1 = boundsMaxX(ss), y1 = boundsMaxY(ss);
            String key = e.getKey();
            SlotSpec sl = af.slot(key);
            // The report can be null, and then the tooltip falls through to the "serving" text; a
            // key the airframe does not know shows the bare key.
            VccMk3SnapshotPacket.SlotReport r = snap.slotReport(key);
            // report state: 0 empty, 2 fault
            String tip = sl == null ? key
                    : r != null && r.state() == 2
                        ? sl.label() + ": " + r.note()
                        : r != null && r.state() == 0
                            ? sl.label() + ", empty. Serves " + sl.axis().label().toLowerCase(Locale.ROOT)
                                + ". Pick a device on the left, then click here."
                            : sl.label() + ", serving " + sl.axis().label().toLowerCase(Locale.ROOT) + ".";
            // Every slot click goes to onSlotClicked, which either completes a pending assignment
            // or toggles the slot selection.
            hit(x0 - 3, y0 - 3, x1 - x0 + 6, y1 - y0 + 6, () -> onSlotClicked(key), tip);
        }

        // the four kinetic cards
        drawRigCards(gfx, relX, relY, relX + relW, relY + relH, snap, af);
        // the axis test strip: sweep a channel to watch what answers it
        drawRigTest(gfx, relX, relY + relH - 38, relW, snap, af);
        drawRigLegend(gfx, relX, relY + relH - 16, relW, af);
    }

    /**
     * A row of axis chips, one per axis the airframe has a slot for. Clicking a
     * chip sweeps that axis on the picture only, so nothing on the craft moves.
     */
    private void drawRigTest(GuiGraphics gfx, int x, int y, int w, VccMk3SnapshotPacket snap, Airframe af) {
        // Collects every axis except AUX that the airframe has at least one slot for; with none,
        // the strip is not drawn at all.
        List<ControlAxis> axes = new ArrayList<>();
        for (ControlAxis a : ControlAxis.values()) {
            if (a == ControlAxis.AUX) continue;
            if (hasSlotFor(af, a)) axes.add(a);
        }
        if (axes.isEmpty()) return;
        String lead = testAxis == null ? "TEST" : "TESTING";
        // Width of the whole strip: the lead word plus 10 px, then each chip's label plus 12 px
        // padding and a 4 px gap. With a 24 px lead and two 20 px labels that is 34 + 36 + 36 =
        // 106, so in a 300 px strip it starts 97 px in.
        int total = font.width(lead) + 10;
        for (ControlAxis a : axes) total += font.width(a.shortLabel()) + 16;
        int sx = x + (w - total) / 2;
        // If the centred strip would start within 4 px of the left edge it does not fit, and it is
        // skipped rather than clipped.
        if (sx < x + 4) return;
        // The lead word reads TESTING in a lit colour while a sweep runs.
        gfx.drawString(font, lead, sx, y + 5,
                testAxis == null ? -11311238 : -10299905, false);
        int cx = sx + font.width(lead) + 10;
        for (ControlAxis a : axes) {
            boolean active = a == testAxis;
            // Axes the snapshot reports as unusable still get a chip, only dimmer, and their
            // tooltip explains why nothing would move.
            boolean wired = snap.axisUsable(a);
            int tw = font.width(a.shortLabel()) + 12;
            gfx.fill(cx, y, cx + tw, y + 15, active ? -14867152 : -15854822);
            ConsoleDraw.outline(gfx, cx, y, tw, 15, active ? a.color()
                    : wired ? -12759972 : -14011328);
            gfx.drawString(font, a.shortLabel(), cx + 6, y + 4,
                    active ? a.color() : wired ? -11311238 : -12957865, false);
            final ControlAxis fa = a;
            hit(cx, y, tw, 15, () -> {
                // Clicking the running axis stops the sweep; clicking any other axis switches the
                // sweep to it.
                testAxis = fa.equals(testAxis) ? null : fa;
                testClock = 0;
                click(1.2f);
            }, wired
                    ? "Sweep " + a.label().toLowerCase(Locale.ROOT)
                            + " and watch the craft respond. Nothing moves: "
                            + "this drives the picture only, so it is safe while parked."
                    : a.label() + " has no authority, so a sweep would show nothing "
                            + "moving. Fit hardware to it first.");
            cx += tw + 4;
        }
    }

    /**
     * Marks the centre of mass on the board, forward or aft of the console, and
     * draws the arm from it to the selected slot.
     */
    private void drawCentreOfMass(GuiGraphics gfx, int x, int y, int w, int h,
                                  VccMk3SnapshotPacket snap, Airframe af,
                                  Map<String, RigShapes.SlotShape> shapes) {
        VccMk3SnapshotPacket.RigKinetics k = snap.kinetics();
        // the console mark is the pivot point; forward of it is up the board
        int baseX = x + w / 2;
        int baseY = y + h / 2;
        // Only the forward offset moves the mark; it always stays on the board's vertical centre
        // line.
        int comX = baseX;
        int comY = baseY;
        if (Float.isFinite(k.comForward())) {
            // The board height spans 26 blocks, so at h = 260 one block is 10 px and a centre of
            // mass 2.5 blocks forward sits 25 px above centre. The result is clamped 30 px inside
            // the top and bottom edges, and a non-finite value leaves the mark on the console
            // point.
            float scale = h / 26.0f;
            comY = Math.max(y + 30, Math.min(y + h - 30, baseY - Math.round(k.comForward() * scale)));
        }

        // the mark: a shaded disc with two opposite quarters filled, then a ring
        ConsoleDraw.disc(gfx, comX, comY, 7, ConsoleDraw.blend(-16118253, -2838729, 0.25f));
        for (int d = -7; d <= 7; d++) {
            // Row d of a radius-7 disc reaches floor(sqrt(49 - d*d)) px from the centre; at d = 3
            // that is floor(6.32) = 6. Rows at or below the centre fill the right half and rows
            // above fill the left, so two opposite quarters come out solid.
            int halfChord = (int) Math.floor(Math.sqrt(49 - d * d));
            if (halfChord < 0) continue;
            if (d >= 0) gfx.fill(comX, comY + d, comX + halfChord + 1, comY + d + 1, -2838729);
            else gfx.fill(comX - halfChord, comY + d, comX + 1, comY + d + 1, -2838729);
        }
        ConsoleDraw.circle(gfx, comX, comY, 8, -2838729);
        gfx.drawString(font, "CoM", comX + 12, comY - 3, -2838729, false);

        // A tooltip-only target with no click action, 18 px square around the mark.
        hit(comX - 9, comY - 9, 18, 18, null, Float.isFinite(k.comForward())
                ? String.format(Locale.ROOT,
                "Centre of mass: %.1f blocks %s of the console, %.1f %s it. Every "
                + "moment on this board is measured about this point.",
                Math.abs(k.comForward()), k.comForward() >= 0 ? "forward" : "aft",
                Math.abs(k.comUp()), k.comUp() >= 0 ? "above" : "below")
                : "No centre of mass yet. Assemble the craft and this becomes the real one.");

        // the moment arm of a selected, non-empty slot, centre of mass to that slot
        if (selectedSlot == null) return;
        RigShapes.SlotShape sel = shapes.get(selectedSlot);
        VccMk3SnapshotPacket.SlotReport sr = snap.slotReport(selectedSlot);
        // No arm is drawn for an empty slot, a slot without a report, or a key with no shape in
        // this frame's map.
        if (sel == null || sr == null || sr.state() == 0) return;
        int sx = sel.anchorX(), sy = sel.anchorY();
        ConsoleDraw.dashedLine(gfx, comX, comY, sx, sy, ConsoleDraw.blend(-2838729, -16118253, 0.45f), 4, 4);
        if (Float.isFinite(sr.arm())) {
            // label the arm near the body, pushed off the line so it is legible
            int midX = comX + (sx - comX) / 3, midY = comY + (sy - comY) / 3;
            double nx = sx - comX, ny = sy - comY;
            // Clamped to at least 1, so the divisions below never divide by zero when the anchor
            // sits on the mark.
            double len = Math.max(1, Math.hypot(nx, ny));
            // (-ny, nx) / len is the unit normal to the line. For a slot straight to the right (nx
            // = 100, ny = 0) it is (0, 1), so the label drops 22 px below the line.
            double ox = -ny / len, oy = nx / len; // perpendicular offset
            String arm = String.format(Locale.ROOT, "arm %.1f", sr.arm());
            // When the normal points left, the text is shifted left by its own width so it grows
            // away from the line instead of across it; the -3 on ly roughly centres the text on
            // the offset point.
            int lx = (int) (midX + ox * 22) - (ox < 0 ? font.width(arm) : 0);
            int ly = (int) (midY + oy * 22) - 3;
            gfx.drawString(font, arm, lx, ly, ConsoleDraw.blend(-2838729, -7560780, 0.4f), false);
        }
    }

    // -- function palette ----------------------------------------------------

    /**
     * The palette of the airframe's functions, with the number of devices
     * assigned to each. Clicking a function selects it; clicking a device plot
     * then assigns that device to it.
     */
    private void drawFunctionPalette(GuiGraphics gfx, int x, int y, Airframe af, VccMk3SnapshotPacket snap) {
        Map<String, Integer> counts = new HashMap<>();
        // Counts assignments per slot key, one per entry, so two devices on one function show 2.
        for (VccMk3SnapshotPacket.AssignEntry a : snap.assignments()) counts.merge(a.slotKey(), 1, Integer::sum);
        int rowH = 22, pw = 140;
        int rows = af.slotList().size();
        // Height is a 20 px header, 22 px per function row and 6 px of bottom padding.
        int ph = 20 + rows * rowH + 6;
        gfx.fill(x, y, x + pw, y + ph, -15986409);
        ConsoleDraw.outline(gfx, x, y, pw, ph, -12759972);
        gfx.fill(x + 1, y + 1, x + pw - 1, y + 13, -15459548);
        gfx.fill(x + 1, y + 13, x + pw - 1, y + 14, -10299905);
        gfx.drawString(font, "FUNCTION", x + 6, y + 4, -7560780, false);
        int ry = y + 18;
        for (SlotSpec sl : af.slotList()) {
            boolean sel = sl.key().equals(selectedSlot);
            int holstered = counts.getOrDefault(sl.key(), 0);
            int color = sl.axis().color();
            // Each row box is 19 px tall, leaving a 3 px gap before the next row.
            gfx.fill(x + 4, ry, x + pw - 4, ry + rowH - 3, sel ? -14867152 : -15854822);
            ConsoleDraw.outline(gfx, x + 4, ry, pw - 8, rowH - 3, sel ? color : -12759972);
            // axis swatch
            gfx.fill(x + 7, ry + 5, x + 13, ry + 11, color);
            gfx.drawString(font, sl.label(), x + 18, ry + 5, sel ? -1773832 : -7560780, false);
            // assigned count, right-aligned; a dash when none
            String cnt = holstered == 0 ? "-" : String.valueOf(holstered);
            gfx.drawString(font, cnt, x + pw - 10 - font.width(cnt), ry + 5,
                    holstered == 0 ? -11311238 : color, false);
            final String key = sl.key();
            // Clicking the already picked function clears the pick.
            hit(x + 4, ry, pw - 8, rowH - 3, () -> { selectedSlot = key.equals(selectedSlot) ? null : key; click(1.0f); },
                    "Pick this function, then click hardware on the board.");
            ry += rowH;
        }
    }

    private void onPlotClicked(UUID plot) {
        // A picked function stays picked after the assignment, so several plots can be clicked in
        // turn to put several devices on the same function.
        boolean mountTarget = selectedSlot != null;
        if (mountTarget) {
            // a function is picked: assign this device to it
            send(VccMk3ActionPacket.Action.ASSIGN_SLOT, plot, 0.0, selectedSlot);
            click(1.2f);
        } else {
            // no function picked: toggle the device selection
            selectedDevice = plot.equals(selectedDevice) ? null : plot;
            click(1.0f);
        }
    }

    /**
     * Click a slot figure: with a device picked, assign it to this slot and
     * select the slot; otherwise toggle the slot's selection.
     */
    private void onSlotClicked(String slotKey) {
        // After assigning, the device pick is cleared and the target slot is selected, so on a
        // non-freeform board its moment arm is drawn from the next frame.
        if (selectedDevice != null) {
            send(VccMk3ActionPacket.Action.ASSIGN_SLOT, selectedDevice, 0.0, slotKey);
            selectedDevice = null;
            selectedSlot = slotKey;
            click(1.2f);
        } else {
            selectedSlot = slotKey.equals(selectedSlot) ? null : slotKey;
            click(1.0f);
        }
    }

    private RigBoardRenderer.BoardState buildBoardState(VccMk3SnapshotPacket snap, Airframe af, int mx, int my,
                                                int relX, int relY, int relW, int relH) {
        Map<UUID, String> assign = assignmentMap(snap);

        Map<String, RigBoardRenderer.SlotView> slotFig = new HashMap<>();
        for (SlotSpec sl : af.slotList()) {
            VccMk3SnapshotPacket.SlotReport r = snap.slotReport(sl.key());
            // A slot missing from the snapshot is drawn as empty, with zero drive, device count
            // and speed.
            if (r == null) {
                slotFig.put(sl.key(), new RigBoardRenderer.SlotView(
                        sl.key(), RigBoardRenderer.SlotView.State.EMPTY, 0f, 0, 0f, ""));
                continue;
            }
            // Report state codes: 1 is filled, 2 is a fault, and any other value is drawn as
            // empty.
            RigBoardRenderer.SlotView.State st = switch (r.state()) {
                case 1 -> RigBoardRenderer.SlotView.State.FILLED;
                case 2 -> RigBoardRenderer.SlotView.State.FAULT;
                default -> RigBoardRenderer.SlotView.State.EMPTY;
            };
            // The slot's gain scales its axis input, and the product is clamped to [-1, 1]; a gain
            // of 1.5 with a demand of 0.8 gives 1.2, shown as 1.
            float drive = r.gain() * axisDrive(snap, sl.axis());
            drive = Math.max(-1f, Math.min(1f, drive));
            slotFig.put(sl.key(), new RigBoardRenderer.SlotView(
                    sl.key(), st, drive, r.deviceCount(), r.rpmFraction(), r.note()));
        }
        String hovered = null;
        if (rigSlotShapes != null) {
            for (var e : rigSlotShapes.entrySet()) {
                // The first shape containing the mouse wins; where shapes overlap, HashMap
                // iteration order decides.
                if (e.getValue().contains(mx, my)) { hovered = e.getKey(); break; }
            }
        }
        // Yaw is also passed separately, with the same sweep override that the slot drives use.
        float yaw = axisDrive(snap, ControlAxis.YAW);
        float phase = (frame * 1.6f) % 18f;
        List<RigBoardRenderer.DevicePlot> plots = buildPlots(snap, assign);
        return new RigBoardRenderer.BoardState(af, slotFig,
                selectedSlot, hovered, yaw, phase, snap.armed(), plots);
    }

    /** The input the board should show for an axis: a live sweep beats the demand. */
    private float axisDrive(VccMk3SnapshotPacket snap, ControlAxis a) {
        // Only the axis under test is replaced. sin(testClock * 2.2) runs between -1 and 1 and
        // repeats every 2π/2.2 ≈ 2.86 units of testClock; every other axis keeps the snapshot's
        // demand.
        return testAxis == a ? (float) Math.sin(testClock * 2.2) : snap.demand(a);
    }

    /** Every device as a top-down plot, with its assigned slot. */
    private List<RigBoardRenderer.DevicePlot> buildPlots(VccMk3SnapshotPacket snap, Map<UUID, String> assign) {
        // rotate into the console's horizontal facing; vertical facings fall back to north
        int facing = Math.max(0, Math.min(5, snap.facingOrdinal()));
        Direction f = Direction.from3DDataValue(facing);
        if (f.getAxis().isVertical()) f = Direction.NORTH;
        int fx = f.getStepX(), fz = f.getStepZ();
        // Right is the facing turned a quarter clockwise seen from above: facing north (0, -1)
        // gives right (1, 0), which is east.
        int rx = -fz, rz = fx; // right, in the plan
        List<RigBoardRenderer.DevicePlot> out = new ArrayList<>();
        for (VccMk3SnapshotPacket.DeviceEntry d : snap.devices()) {
            // Facing north, along = -relZ and across = relX, so a device at relX 2, relZ -3 plots
            // 3 blocks forward and 2 to starboard.
            double along = d.relX() * fx + d.relZ() * fz;   // +forward
            double across = d.relX() * rx + d.relZ() * rz;  // +starboard
            // The speed fraction is the absolute rpm over 256, capped at 1, so 128 rpm in either
            // direction shows as 0.5. Unassigned devices get a null slot key.
            out.add(new RigBoardRenderer.DevicePlot(d.id(), d.label(), d.category(),
                    along, across, assign.get(d.id()),
                    Math.min(1f, Math.abs(d.actualRpm()) / 256f), d.id().equals(selectedDevice)));
        }
        return out;
    }

    private Map<UUID, String> assignmentMap(VccMk3SnapshotPacket snap) {
        Map<UUID, String> m = new HashMap<>();
        // A device listed twice keeps the last slot key seen.
        for (VccMk3SnapshotPacket.AssignEntry a : snap.assignments()) m.put(a.deviceId(), a.slotKey());
        return m;
    }

    /** The four cards: kinetics, mass and balance, the RPM bus (up to six
     *     entries) and the kinetic network's stress. */
    private void drawRigCards(GuiGraphics gfx, int leftX, int topY, int rightX, int bottomY,
                              VccMk3SnapshotPacket snap, Airframe af) {
        VccMk3SnapshotPacket.RigKinetics k = snap.kinetics();
        int cardW = 176, gap = 8;
        int avail = rightX - leftX;
        // The cards need at least 392 px across (two 176 px cards plus 40 px); narrower boards get
        // no cards at all.
        if (avail < cardW * 2 + 40) return; // not enough room for two columns
        // GROUND airframes label the ratio as drive rather than thrust.
        boolean vessel = af == Airframe.GROUND;

        // top row, kinetics and mass & balance
        List<String[]> bal = new ArrayList<>();
        // Each row is a label, a value string and a tone ("good", "warn", "bad" or null). Rows
        // labelled "bar" carry a fraction as their value and count 12 px in cardHeight instead of
        // 11.
        bal.add(new String[]{"mass", fmt(k.massTonnes(), 1, " t"), null});
        bal.add(new String[]{vessel ? "drive : weight" : "thrust : weight",
                fmt(k.thrustToWeight(), 2, ""),
                Float.isNaN(k.thrustToWeight()) ? null
                        : k.thrustToWeight() >= 1f ? "good" : "warn"});
        // The bar is full at a ratio of 1.6 and capped at 1, so a ratio of 0.8 fills half of it;
        // with a NaN ratio there is no bar and no tone.
        if (!Float.isNaN(k.thrustToWeight()))
            bal.add(new String[]{"bar", String.valueOf(Math.min(1f, k.thrustToWeight() / 1.6f)),
                    k.thrustToWeight() >= 1f ? "good" : "warn"});
        bal.add(new String[]{"governors", String.valueOf(k.governorCount()), null});
        card(gfx, leftX + gap, topY + gap, cardW, "KINETICS", bal, -10299905);

        List<String[]> inertia = new ArrayList<>();
        inertia.add(new String[]{"roll I", fmt(k.rollInertia(), 0, ""), null});
        inertia.add(new String[]{"pitch I", fmt(k.pitchInertia(), 0, ""), null});
        inertia.add(new String[]{"yaw I", fmt(k.yawInertia(), 0, ""), null});
        inertia.add(new String[]{"rule", null, null});
        inertia.add(new String[]{"CoM", Float.isNaN(k.comForward()) ? "---"
                : String.format(Locale.ROOT, "%.1f %s", Math.abs(k.comForward()), k.comForward() >= 0 ? "fwd" : "aft"), null});
        // A centre of mass more than one block above the console is toned as a warning.
        inertia.add(new String[]{"CoM height", Float.isNaN(k.comUp()) ? "---"
                : String.format(Locale.ROOT, "%.1f %s", Math.abs(k.comUp()), k.comUp() >= 0 ? "high" : "low"),
                Float.isNaN(k.comUp()) ? null : k.comUp() > 1f ? "warn" : "good"});
        card(gfx, rightX - gap - cardW, topY + gap, cardW, "MASS & BALANCE", inertia, -2838729);

        // bottom row, RPM bus and network stress
        List<String[]> rpm = new ArrayList<>();
        for (VccMk3SnapshotPacket.BusEntry b : snap.bus()) {
            // A bus entry is marked strained whenever its applied value differs from the commanded
            // one.
            boolean strained = b.commanded() != b.applied();
            rpm.add(new String[]{b.label(), b.commanded() + " > " + b.applied(),
                    strained ? "warn" : "good"});
            // Stops after the sixth entry, so at most six bus rows are shown.
            if (rpm.size() >= 6) break;
        }
        if (rpm.isEmpty()) rpm.add(new String[]{"no governors", "", null});
        else {
            rpm.add(new String[]{"rule", null, null});
            rpm.add(new String[]{"governors", k.governorCount() + " owned", null});
        }
        // The bottom cards are placed from their computed height, so each one ends gap px above
        // the board's bottom whatever its row count.
        int rpmBottom = bottomY - gap - cardHeight(rpm);
        card(gfx, leftX + gap, rpmBottom, cardW, "RPM BUS", rpm, -2838729);

        List<String[]> net = new ArrayList<>();
        if (Float.isNaN(k.stressCapacity())) net.add(new String[]{"no network", "", null});
        else {
            // Used stress is floored at 0 and capacity at 0.001, so the ratio never divides by
            // zero. The bar value is not capped, so 300 used of 200 gives 1.5.
            float used = Math.max(0f, k.stressUsed()), cap = Math.max(0.001f, k.stressCapacity());
            boolean over = used > cap;
            net.add(new String[]{"used", Math.round(used) + " su", over ? "bad" : null});
            net.add(new String[]{"capacity", Math.round(cap) + " su", null});
            net.add(new String[]{"bar", String.valueOf(used / cap), over ? "bad" : "good"});
            net.add(new String[]{"network", fmt(k.networkRpm(), 0, " rpm"), null});
        }
        int stressBottom = bottomY - gap - cardHeight(net);
        card(gfx, rightX - gap - cardW, stressBottom, cardW, "KINETIC NETWORK", net,
                -9508952);
    }

    /** Height of a card whose rows match {@link #card}'s layout. */
    private int cardHeight(List<String[]> rows) {
        // 26 px of fixed height, plus 12 px per bar row and 11 px per other row; the network
        // card's four rows come to 26 + 11 + 11 + 12 + 11 = 71.
        int hh = 26;
        for (String[] row : rows) hh += "bar".equals(row[0]) ? 12 : 11;
        return hh;
    }

}
