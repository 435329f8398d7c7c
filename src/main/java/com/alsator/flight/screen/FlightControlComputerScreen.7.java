/*
 * Draws three panels of the flight control computer's container screen from one snapshot: a
 * control-to-target connection schematic, a linked-controller button and axis panel, and a test
 * preview for the selected control. Each render method starts from snapshotOrEmpty() and pulls the
 * selected control, group and routes from helper methods, so the views share one selection. The
 * scroll-start fields and selectedRouteIndex are instance state carried from frame to frame. Route
 * rows show a live percentage only while the mode is not OFF. Wire pulses are timed by the system
 * clock, so they move without any stored animation state.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * Labels for the eight linked-controller buttons, in bit order: index i names bit i of the
     * configured and input masks and the i-th 4-bit field of the signal pack, so this order must
     * match those bit layouts.
     */
    private static final String[] LINKED_CONTROLLER_KEYS = {"W", "S", "A", "D", "SPACE", "SHIFT", "BAY", "DROP"};
    /**
     * Absolute index into the selected route list, not a row on screen. It is compared against
     * routeStart + row in the schematic and against the plain loop index in the test view.
     */
    private int selectedRouteIndex;
    private int controlScrollStart;
    private int controlGroupScrollStart;
    /**
     * First route row shown in the schematic. It is clamped only when it is read, so it may hold
     * an out-of-range value between frames.
     */
    private int controlRouteScrollStart;

    /**
     * Lays out the cockpit controls view: a 140-wide column holding the control list and the
     * target-zone list, each showing four rows from its own scroll start, with the schematic to
     * the right using the remaining width.
     */
    private void renderControlsView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int detailsX = leftPos + 198 + 14;
        int topY = topPos + 56 + 38;

        int listsW = 140;
        int schematicX = detailsX + listsW + 14;
        // 516 is the combined width left for both columns, so the schematic gets 376 pixels when
        // the lists are 140.
        int schematicW = 516 - listsW;
        int listsY = topY + 18;
        int groupsHeaderY = topY + 154;
        int groupsY = topY + 172;

        graphics.drawString(font, "Cockpit Controls", detailsX, topY, -19372, false);
        graphics.drawString(font, "Target Zones", detailsX, groupsHeaderY, -9508952, false);
        graphics.drawString(font, "Connection Schematic", schematicX, topY, -8875, false);

        renderControlRowsFrom(graphics, snapshot.controlEntries(), detailsX, listsY, listsW, 4, controlScrollStart, mouseX, mouseY);
        renderGroupRowsFrom(graphics, snapshot.groupEntries(), detailsX, groupsY, listsW, 4, controlGroupScrollStart, mouseX, mouseY);
        renderControlSchematic(graphics, snapshot, schematicX, listsY, schematicW, 270, mouseX, mouseY);
    }

    /**
     * Draws one row per linked-controller button, then an axis row below them. The header, axis
     * labels and third panel change depending on whether vehicle controls apply to this snapshot.
     */
    private void renderLinkedControllerView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        ShipControls controls = resolveShipControls(snapshot);
        vehiclePreview(snapshot);
        boolean vehicleMode = canUseVehicleControls(snapshot);
        int panelX = leftPos + 198 + 18;
        int panelY = topPos + 56 + 38;
        int panelW = 522;

        graphics.drawString(font, vehicleMode ? "Vehicle Linked Controller" : "Create Linked Controller", panelX, panelY, -8875, false);
        String ramp = "Ramp " + snapshot.linkedControllerRampIntervalTicks() + " tick"
                + (snapshot.linkedControllerRampIntervalTicks() == 1 ? "" : "s");
        // Right-aligned by subtracting the text width from the panel's right edge.
        graphics.drawString(font, ramp, panelX + panelW - font.width(ramp), panelY, -10299905, false);

        int buttonsX = panelX + 8;
        int buttonsY = panelY + 28;
        int buttonW = panelW - 16;
        for (int i = 0; i < 8; i++) {
            int y = buttonsY + i * 28;
            // A button's configured and pressed states come from the same bit position in two
            // masks; for example, a configured mask of 0b101 marks W and A as configured.
            boolean configured = (snapshot.linkedControllerConfiguredMask() & (1 << i)) != 0;
            boolean pressed = (snapshot.linkedControllerInputMask() & (1 << i)) != 0;
            int signal = linkedControllerSignal(snapshot, i);
            // Pressed outranks configured for the accent colour, so a pressed button that was
            // never configured still shows the pressed colour.
            int accent = pressed ? -8875 : configured ? -9508952 : -11311238;
            graphics.fill(buttonsX, y - 4, buttonsX + buttonW, y + 24, inside(mouseX, mouseY, buttonsX, y - 4, buttonW, 28)
                    ? -266128574 : configured ? -265600940 : -266853328);
            border(graphics, buttonsX, y - 4, buttonW, 28, pressed ? -8875 : configured ? -9508952 : 1716150904);
            graphics.fill(buttonsX, y - 4, buttonsX + 4, y + 24, accent);
            graphics.drawString(font, LINKED_CONTROLLER_KEYS[i], buttonsX + 12, y + 4, accent, false);
            graphics.drawString(font, font.plainSubstrByWidth(linkedControllerActionLabel(vehicleMode, i), 176),
                    buttonsX + 58, y + 4, -1773832, false);
            // Slot backdrops sit at fixed offsets from the screen origin, not from the button row,
            // using rowSlotY so that they line up with the menu's slot rows.
            renderSlotBackdrop(graphics, leftPos + 460 - 1, topPos + rowSlotY(i) - 1);
            renderSlotBackdrop(graphics, leftPos + 482 - 1, topPos + rowSlotY(i) - 1);
            // The progress bar is scaled against 15, the largest value a 4-bit field can hold.
            renderTinyProgress(graphics, buttonsX + buttonW - 96, y + 6, 58, signal, 15, accent);
            String val = String.valueOf(signal);
            graphics.drawString(font, val, buttonsX + buttonW - font.width(val) - 10, y + 4, accent, false);
        }

        // The axis row starts 16 pixels below the last of the eight 28-pixel button rows, which is
        // 240 below buttonsY.
        int axisY = buttonsY + 8 * 28 + 16;
        int axisW = 136;
        renderLinkedAxis(graphics, panelX + 18, axisY, axisW, vehicleMode ? "Steering" : "Wheel", controls.yaw(), -10299905);
        renderLinkedAxis(graphics, panelX + 18 + axisW + 16, axisY, axisW, "Thrust", controls.thrust(), -8875);
        if (vehicleMode) {
            // The third column gets whatever width the panel has left after two axis boxes, minus
            // an 8-pixel margin.
            int autoX = panelX + 18 + axisW * 2 + 32;
            renderSelfDrivePanel(graphics, snapshot,
                    FccClientState.telemetryFor(menu.containerId), autoX, axisY,
                    panelW - (autoX - panelX) - 8, 74, true);
        } else {
            renderLinkedAxis(graphics, panelX + 18 + axisW * 2 + 32, axisY, axisW, "Levitation", controls.trim(), -9508952);
        }
    }

    /**
     * With a null entry the box is dimmed and the track falls back to value 0 on a -1 to 1 range
     * with neutral 0, so an unresolved axis still draws a centred, empty track.
     */
    private void renderLinkedAxis(GuiGraphics graphics, int x, int y, int w, String label, @Nullable FccGuiControlEntry entry, int accent) {
        graphics.fill(x, y, x + w, y + 46, -15920100);
        border(graphics, x, y, w, 46, entry == null ? 1716150904 : accent);
        graphics.drawString(font, label, x + 8, y + 7, entry == null ? -11311238 : accent, false);
        graphics.drawString(font, formatControlValue(entry),
                x + w - font.width(formatControlValue(entry)) - 8, y + 7,
                entry == null ? -11311238 : -1773832, false);
        renderValueTrack(graphics, x + 10, y + 27, w - 20, 10, entry == null ? 0.0 : entry.value(),
                entry == null ? -1.0 : entry.inputMin(), entry == null ? 1.0 : entry.inputMax(),
                entry == null ? 0.0 : entry.neutralValue());
    }

    private static int rowSlotY(int index) {
        // Rows are 28 pixels apart starting at 126, so index 0 gives 126 and index 7 gives 322.
        return 126 + index * 28;
    }

    // Each linked-controller button packs a 4-bit signal strength.
    private static int linkedControllerSignal(FccGuiSnapshot snapshot, int index) {
        // Example: with a pack of 0x3A0, index 1 shifts by 4 to 0x3A and masks to 0xA, which is
        // 10; index 2 gives 3 and index 0 gives 0.
        return (snapshot.linkedControllerSignalPack() >> (index * 4)) & 0xF;
    }

    /**
     * The header is always drawn. The body stops early when no control is selected or when it has
     * no routes; otherwise it draws up to five route rows, each wired from the single control
     * node.
     */
    private void renderControlSchematic(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int w, int h,
                                        int mouseX, int mouseY) {
        FccGuiControlEntry control = selectedControl(snapshot);
        FccGuiGroupEntry group = selectedGroup(snapshot);
        List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);

        graphics.fill(x, y, x + w, y + h, -15920100);
        border(graphics, x, y, w, h, 1716150904);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 22, -15458261);
        // String concatenation binds tighter than the conditional, so the " / N dev" suffix is
        // added only when a group exists.
        String target = group == null ? "No target selected" : trimLabel(group.label(), 24)
                + " / " + group.deviceCount() + " dev";
        graphics.drawString(font, font.plainSubstrByWidth(target, w - 92), x + 10, y + 8,
                group == null ? -11311238 : -9508952, false);
        String cnt = routes.size() + " line" + (routes.size() == 1 ? "" : "s");
        graphics.drawString(font, cnt, x + w - font.width(cnt) - 10, y + 8, routes.isEmpty() ? -11311238 : -8875, false);

        // Returning here still leaves the header with target and line count visible.
        if (control == null) {
            graphics.drawCenteredString(font, "No cockpit control selected", x + w / 2, y + h / 2 - 6, -7560780);
            return;
        }

        int controlX = x + 14;
        int controlY = y + 92;
        int controlW = 118;
        int controlH = 54;
        renderControlNode(graphics, control, controlX, controlY, controlW, controlH);

        if (routes.isEmpty()) {
            int emptyX = controlX + controlW + 24;
            int emptyW = Math.max(70, x + w - emptyX - 18);
            graphics.drawString(font, "No connection lines", emptyX, y + 104, -19372, false);
            graphics.drawString(font, font.plainSubstrByWidth(displayControlType(control) + " is ready for a target zone", emptyW),
                    emptyX, y + 118, -7560780, false);
            return;
        }

        // Keeps the start between 0 and size - 5. With 8 routes and a stored scroll of 10 it
        // becomes 3, showing routes 3 to 7; with 3 routes it is always 0.
        int routeStart = Math.max(0, Math.min(controlRouteScrollStart, Math.max(0, routes.size() - 5)));
        int visibleRows = Math.min(5, routes.size() - routeStart);
        int routeNodeW = 130;
        int routeNodeH = 32;
        int routeNodeX = x + w - routeNodeW - 14;
        int rowsY = y + 38;
        int rowGap = 40;
        int nodeRight = controlX + controlW;
        int nodeMidY = controlY + controlH / 2;
        // Signals are only animated while the mode is not OFF.
        boolean running = snapshot.mode() != FlightMode.OFF;
        float rawSignal = (float) controlSignedFraction(control);
        // The 0.02 dead band keeps controls resting near neutral from showing flowing wires.
        boolean showSignal = running && Math.abs(rawSignal) > 0.02F;
        for (int row = 0; row < visibleRows; row++) {
            int routeIndex = routeStart + row;
            FccGuiRouteEntry route = routes.get(routeIndex);
            int routeY = rowsY + row * rowGap;
            boolean selected = routeIndex == selectedRouteIndex;
            int routeColor = routeTone(route);
            drawSchematicWire(graphics, nodeRight, nodeMidY, routeNodeX, routeY + routeNodeH / 2,
                    selected ? -8875 : routeColor, selected);
            if (showSignal) {
                drawWireFlow(graphics, nodeRight, nodeMidY, routeNodeX, routeY + routeNodeH / 2, Math.abs(rawSignal));
            }
            // A negative scale and the invert flag each flip the sign, so both together cancel
            // out; for example, 0.5 with scale -2 and invert set stays +0.5.
            float routedSigned = rawSignal;
            if (route.scale() < 0.0) {
                routedSigned = -routedSigned;
            }
            if (route.invert()) {
                routedSigned = -routedSigned;
            }
            boolean active = running && Math.abs(routedSigned) > 0.02F;
            // NaN tells renderRouteNode to draw no live percentage, which is how inactive routes
            // are marked.
            renderRouteNode(graphics, snapshot, route, routeNodeX, routeY, routeNodeW, routeNodeH, selected,
                    inside(mouseX, mouseY, routeNodeX, routeY, routeNodeW, routeNodeH), routeColor,
                    active ? routedSigned : Float.NaN);
        }
        // The scrollbar height matches the visible rows, dropping the trailing gap of the last
        // row.
        renderListScrollbar(graphics, x + w - 7, rowsY, 6, visibleRows * rowGap - 8,
                routes.size(), routeStart, 5, -8875);
    }

    // Animates two pulses travelling along the elbowed wire; faster and brighter for stronger signals.
    private void drawWireFlow(GuiGraphics graphics, int x1, int y1, int x2, int y2, float strength) {
        // Uses the same elbow formula as drawSchematicWire, so the pulses follow the drawn wire;
        // the elbow always sits at least 18 pixels right of x1.
        int midX = x1 + Math.max(18, (x2 - x1) / 2);
        int firstL = Math.abs(midX - x1);
        int secondL = Math.abs(y2 - y1);
        int thirdL = Math.abs(x2 - midX);
        int total = Math.max(1, firstL + secondL + thirdL);
        // Full strength gives a 400 ms cycle and zero strength gives 1100 ms; alpha likewise runs
        // from 120 to 255, with strength capped at 1.
        long duration = (long) (1100 - 700 * Math.min(1.0F, strength));
        int alpha = 120 + (int) (135 * Math.min(1.0F, strength));
        for (int pulse = 0; pulse < 2; pulse++) {
            // The second pulse is offset by half a cycle. The time phase is turned into a fraction
            // of the path length; for example, 250 ms into a 1000 ms cycle on a 200-pixel path
            // puts the pulse 50 pixels along.
            int travel = (int) (((float) ((System.currentTimeMillis() + pulse * duration / 2) % duration) / duration) * total);
            int px;
            int py;
            // The three branches walk the horizontal leg, the vertical leg, then the final
            // horizontal leg, using signum so that paths running left or up also work.
            if (travel < firstL) {
                px = x1 + Integer.signum(midX - x1) * travel;
                py = y1;
            } else if (travel < firstL + secondL) {
                px = midX;
                py = y1 + Integer.signum(y2 - y1) * (travel - firstL);
            } else {
                px = midX + Integer.signum(x2 - midX) * (travel - firstL - secondL);
                py = y2;
            }
            graphics.fill(px - 1, py - 1, px + 2, py + 2, withAlpha(0xFFFFFFFF, alpha));
        }
    }

    /**
     * The control node shows label, type and a value track inside a fixed box, with the track's
     * range taken from the control's input bounds.
     */
    private void renderControlNode(GuiGraphics graphics, FccGuiControlEntry control,
                                   int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, -265600940);
        border(graphics, x, y, w, h, -19372);
        graphics.fill(x, y, x + 4, y + h, -19372);
        graphics.drawString(font, font.plainSubstrByWidth(control.label(), w - 18), x + 10, y + 8, -1773832, false);
        graphics.drawString(font, displayControlType(control), x + 10, y + 21, -7560780, false);
        renderValueTrack(graphics, x + 10, y + 38, w - 20, 8, control.value(),
                control.inputMin(), control.inputMax(), control.neutralValue());
    }

    private void renderRouteNode(GuiGraphics graphics, FccGuiSnapshot snapshot, FccGuiRouteEntry route,
                                 int x, int y, int w, int h, boolean selected, boolean hovered, int color,
                                 float signedValue) {
        // Selected outranks hovered for both the fill colour and the border colour.
        graphics.fill(x, y, x + w, y + h, selected ? -265600940 : hovered ? -266128574 : -266853328);
        border(graphics, x, y, w, h, selected ? -8875 : hovered ? color : 1716150904);
        graphics.fill(x, y, x + 4, y + h, color);
        String label = font.plainSubstrByWidth(route.targetLabel(), w - 18);
        if (!Float.isNaN(signedValue)) {
            // Shows the signed value as a whole percentage, so 0.5 becomes "+50%" and -0.25
            // becomes "-25%"; Locale.ROOT keeps the output the same in every locale.
            String live = String.format(Locale.ROOT, "%+.0f%%", signedValue * 100.0F);
            graphics.drawString(font, live, x + w - font.width(live) - 5, y + 5,
                    signedValue >= 0.0F ? -9508952 : -19372, false);
            // The label is cut again so that it does not run into the percentage text.
            label = font.plainSubstrByWidth(route.targetLabel(), w - 24 - font.width(live));
        }
        graphics.drawString(font, label, x + 10, y + 5, selected ? -1773832 : -7560780, false);
        int count = routeTargetDeviceCount(snapshot, route);
        // A negative device count is shown as unknown.
        String devices = count < 0 ? "? dev" : count + " dev";
        String detail = routeEffectLabel(snapshot, route) + " / " + devices;
        graphics.drawString(font, font.plainSubstrByWidth(detail, w - 18), x + 10, y + 17,
                selected ? -8875 : -11311238, false);
    }

    private void drawSchematicWire(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                   int color, boolean selected) {
        int elbowX = x1 + Math.max(18, (x2 - x1) / 2);
        // The 3-pixel selection halo is drawn first so that the 1-pixel coloured wire lies on top
        // of it.
        if (selected) {
            drawWireSegment(graphics, x1, y1, elbowX, y1, -1426063361, 3);
            drawWireSegment(graphics, elbowX, y1, elbowX, y2, -1426063361, 3);
            drawWireSegment(graphics, elbowX, y2, x2, y2, -1426063361, 3);
        }
        drawWireSegment(graphics, x1, y1, elbowX, y1, color, 1);
        drawWireSegment(graphics, elbowX, y1, elbowX, y2, color, 1);
        drawWireSegment(graphics, elbowX, y2, x2, y2, color, 1);
        // 5-by-5 squares mark both ends of the wire.
        graphics.fill(x1 - 2, y1 - 2, x1 + 3, y1 + 3, color);
        graphics.fill(x2 - 2, y2 - 2, x2 + 3, y2 + 3, color);
    }

    private void drawWireSegment(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, int width) {
        // Width 3 gives half 1, a band from -1 to +1 around the line; width 1 gives half 0, a
        // single pixel. The +1 on the far edge makes the end coordinate inclusive.
        int half = Math.max(0, width / 2);
        // Only axis-aligned segments are handled: any segment whose y values differ is drawn as
        // vertical at x1.
        if (y1 == y2) {
            graphics.fill(Math.min(x1, x2), y1 - half, Math.max(x1, x2) + 1, y1 + half + 1, color);
        } else {
            graphics.fill(x1 - half, Math.min(y1, y2), x1 + half + 1, Math.max(y1, y2) + 1, color);
        }
    }

    /**
     * Shows seven control rows next to a preview of the selected control: its value track and
     * either the wheel outputs or up to three route sentences.
     */
    private void renderTestView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        boolean vehicleMode = canUseVehicleControls(snapshot);
        VehiclePreview vehicle = vehiclePreview(snapshot);
        int panelX = leftPos + 198 + 18;
        int topY = topPos + 56 + 42;
        int inputs = 160;
        renderControlRows(graphics, snapshot.controlEntries(), panelX, topY, inputs, 7, mouseX, mouseY);
        FccGuiControlEntry control = selectedControl(snapshot);

        int previewX = panelX + inputs + 22;
        // With 160 for inputs the preview is 336 pixels wide.
        int previewW = 558 - inputs - 62;
        int previewH = 252;
        graphics.fill(previewX, topY, previewX + previewW, topY + previewH, -266721742);
        border(graphics, previewX, topY, previewW, previewH, 1716150904);
        if (control == null) {
            graphics.drawCenteredString(font, "No control selected", previewX + previewW / 2, topY + 112, -7560780);
            return;
        }
        graphics.drawString(font, trimLabel(control.label(), 32), previewX + 18, topY + 18, -1773832, false);
        graphics.drawString(font, displayControlType(control), previewX + 18, topY + 34, -7560780, false);

        // Locale.ROOT keeps a dot as the decimal separator regardless of locale.
        String value = String.format(Locale.ROOT, "%.2f", control.value());
        graphics.drawString(font, value, previewX + previewW - font.width(value) - 18, topY + 18, -8875, false);
        int trackW = previewW - 52;
        renderValueTrack(graphics, previewX + 26, topY + 58, trackW, 22,
                control.value(), control.inputMin(), control.inputMax(), control.neutralValue());

        int infoX = previewX + 18;
        int infoY = topY + 104;
        int infoW = previewW - 36;
        graphics.fill(infoX, infoY, infoX + infoW, infoY + 74, -15920100);
        border(graphics, infoX, infoY, infoW, 74, 1716150904);
        graphics.drawString(font, vehicleMode ? "Wheel Output Preview" : "Command Rail", infoX + 10, infoY + 10, -10299905, false);
        if (vehicleMode) {
            int y = infoY + 24;
            for (VehicleWheelPreview wheel : vehicle.wheels()) {
                // For example, a wheel at 120 RPM that is not inverted and has 2 devices reads
                // "<zone>  +120 RPM  NORM  x2"; the count is left off when it is zero.
                String line = wheel.zone().shortLabel + "  " + String.format(Locale.ROOT, "%+d RPM", wheel.rpm())
                        + (!wheel.invert() ? "  NORM" : "")
                        + (wheel.deviceCount() > 0 ? "  x" + wheel.deviceCount() : "");
                graphics.drawString(font, font.plainSubstrByWidth(line, infoW - 20), infoX + 10, y,
                        wheel.rpm() == 0 ? -7560780 : wheel.rpm() > 0 ? -9508952 : -19372, false);
                y += 11;
            }
        } else {
            graphics.drawString(font, "Output", infoX + 10, infoY + 26, -7560780, false);
            List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);
            // Route sentences start below the 74-pixel info box, which ends at topY + 178, rather
            // than inside it.
            int y = topY + 194;
            // Only the first three routes are listed, with no scrolling, so the highlight matches
            // only when selectedRouteIndex is 0, 1 or 2.
            for (int i = 0; i < Math.min(3, routes.size()); i++) {
                String line = routeSentence(control, routes.get(i));
                graphics.drawString(font, font.plainSubstrByWidth(line, previewW - 36), previewX + 18, y + i * 20,
                        i == selectedRouteIndex ? -8875 : -7560780, false);
            }
        }
    }

    /**
     * Any of the three axes may be absent; renderLinkedAxis draws a dimmed placeholder for a null
     * entry.
     */
    private record ShipControls(@Nullable FccGuiControlEntry thrust,
                                @Nullable FccGuiControlEntry yaw,
                                @Nullable FccGuiControlEntry trim) {
    }

    private record VehicleWheelPreview(OtomobilZone zone, int rpm, boolean invert, int deviceCount, int steerSignal) {
    }

    /**
     * Wheel rows for the vehicle preview, consumed in list order by the test view.
     */
    private record VehiclePreview(List<VehicleWheelPreview> wheels,
                                  String resolvedModeLabel,
                                  boolean runtimeResolved) {
    }
}
