/*
 * Draws the flight control computer's container screen as a set of views, each drawn from a
 * client-side FccGuiSnapshot and, for the override and auto views, the per-container
 * FccTelemetryPacket. The render dispatcher picks one view from activeView, and each view lays out
 * fixed-size panels at offsets from leftPos and topPos. The override view keeps its own selection,
 * override flags and commanded RPMs in fields that last between frames, so the selection survives
 * telemetry updates. Shared helpers draw the panels, cards, stage rows and readiness rows.
 */
package com.alsator.flight.screen;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Pairs each operating profile with a display label. The auto-mode view compares the resolved
     * profile against AIRSHIP to choose between the thrust-assist map and the route map.
     */
    private enum OperateProfile {
        AIRSHIP("Zeplin/Balloon"),
        GROUND("Ground Vehicle");

        private final String label;

        OperateProfile(String label) {
            this.label = label;
        }
    }

    /**
     * Selects which view renderActiveView draws each frame. The screen opens on the template
     * summary.
     */
    private WorkView activeView = WorkView.TEMPLATE;
    /**
     * Index into the telemetry binding arrays, not a board row number. It is clamped against the
     * current binding count on every frame of the override view.
     */
    private int selectedEmanuelIndex;
    /**
     * One-based board row of the last selected binding. Zero or the initial -1 mean no row is
     * remembered. It lets the selection follow the same board row when the order of bindings in a
     * new telemetry packet changes.
     */
    private int selectedEmanuelRowHint = -1;
    /**
     * Indexed by binding index like the telemetry arrays. Every read checks the length first, so a
     * shorter or empty array simply shows those bindings as not overridden.
     */
    private boolean[] emanuelOverrideActive = new boolean[0];
    private int[] emanuelRpmCommands = new int[0];
    /**
     * Denominator for the override slider thumb position. With the value 256, an override of 128
     * puts the thumb halfway along the track.
     */
    private int emanuelSliderRpmMax = 256;

    /**
     * Fills the body, outlines it, then paints an 18-pixel header strip with a 1-pixel divider
     * under it. The title is drawn last so it sits on top of the strip.
     */
    private void renderPanel(GuiGraphics graphics, int x, int y, int width, int height, String title) {
        graphics.fill(x, y, x + width, y + height, 0xF0151D28);
        border(graphics, x, y, width, height, 0xFF53718A);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 18, 0xF0202A36);
        graphics.fill(x + 1, y + 18, x + width - 1, y + 19, 0x664A6278);
        graphics.drawString(font, title, x + 8, y + 6, 0xFF8CA1B4, false);
    }

    private void renderActiveView(GuiGraphics graphics, int mouseX, int mouseY) {
        // Exactly one view is drawn per frame. Any enum value without a branch draws nothing here.
        switch (activeView) {
            case TEMPLATE -> renderTemplateView(graphics);
            case DEVICES -> renderDevicesView(graphics, mouseX, mouseY);
            case DIAGRAM -> renderDiagramView(graphics, mouseX, mouseY);
            case OTOMOBIL -> renderOtomobilView(graphics, mouseX, mouseY);
            case SHIP -> renderShipView(graphics, mouseX, mouseY);
            case AUTO_MODE -> renderAutoModeView(graphics, mouseX, mouseY);
            case GROUPS -> renderGroupsView(graphics, mouseX, mouseY);
            case CONTROLS -> renderControlsView(graphics, mouseX, mouseY);
            case E_MANUEL -> renderEmanuelView(graphics, mouseX, mouseY);
            case LINKED_CONTROLLER -> renderLinkedControllerView(graphics, mouseX, mouseY);
            case TEST -> renderTestView(graphics, mouseX, mouseY);
            default -> {
                // no-op
            }
        }
    }

    /**
     * Four 126-pixel cards with 6-pixel gaps span 4*126 + 3*6 = 522 pixels, the same width as the
     * stage rows and mini list below them.
     */
    private void renderTemplateView(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 198 + 18;
        int y = topPos + 56 + 38;
        int cardW = 126;
        renderMetricCard(graphics, x, y, cardW, 54, "Devices", String.valueOf(snapshot.deviceCount()), 0xFF62D5FF);
        renderMetricCard(graphics, x + cardW + 6, y, cardW, 54, "Groups", String.valueOf(snapshot.groupCount()), 0xFF6EE7A8);
        renderMetricCard(graphics, x + (cardW + 6) * 2, y, cardW, 54, "Controls", String.valueOf(snapshot.controlCount()), 0xFFFFB454);
        renderMetricCard(graphics, x + (cardW + 6) * 3, y, cardW, 54, "Ungrouped", String.valueOf(snapshot.ungroupedDeviceCount()), 0xFFFFDD55);

        int stageY = y + 78;
        // Stage one counts as active when either groups or controls exist. Stage three needs
        // groups plus zero ungrouped devices, so a single unassigned device leaves it inactive.
        renderStageRow(graphics, x, stageY, 522, "1", "Starter", snapshot.groupCount() > 0 || snapshot.controlCount() > 0, "Zeppelin starter available");
        renderStageRow(graphics, x, stageY + 38, 522, "2", "Hardware", snapshot.deviceCount() > 0, snapshot.deviceCount() + " linked cards found");
        renderStageRow(graphics, x, stageY + 76, 522, "3", "Layout", snapshot.groupCount() > 0 && snapshot.ungroupedDeviceCount() == 0, snapshot.groupCount() + " zones, " + snapshot.ungroupedDeviceCount() + " unassigned");
        renderStageRow(graphics, x, stageY + 114, 522, "4", "Controls", snapshot.controlCount() > 0, snapshot.controlCount() + " cockpit controls");

        // Anchored from the panel bottom (56 + 336, minus 72) rather than from stageY, so the list
        // position does not shift with the stage rows.
        renderMiniList(graphics, x, topPos + 56 + 336 - 72, 522, snapshot.overviewLines(), 0xFFE4EEF8);
    }

    /**
     * Draws a scrolling list of bound rows on the left and a detail panel for the selected binding
     * on the right. Both read the same telemetry arrays by binding index. The list is 170 pixels,
     * the gap 14, and the detail panel 346, which fills 530 pixels.
     */
    private void renderEmanuelView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
        final int MAX_ROWS = 8;
        final int ROW_W = 170;
        final int PANEL_X_OFF = 14;
        final int PANEL_Y_OFF = 38;
        final int EM_ROW_H = 30;
        final int EM_SLIDER_H = 8;
        int total = telemetryBindingCount(telemetry);
        int px = leftPos + 198 + PANEL_X_OFF;
        int py = topPos + 56 + PANEL_Y_OFF;
        int rowsY = py + 22;

        // With no bindings, only a header and an empty-state message are drawn. Returning here
        // also keeps the selection fields untouched until telemetry arrives.
        if (total <= 0) {
            graphics.drawString(font, "Override telemetry", px, py - 2, 0xFF6EE7A8, false);
            renderEmptyState(graphics, px, rowsY, 526, "No row telemetry yet");
            return;
        }
        // Searches for the binding whose board row equals the remembered one-based row, minus one.
        // If it is found, the selection moves to that binding's new index; if it is not found, the
        // old index is kept and clamped below.
        if (selectedEmanuelRowHint > 0) {
            int targetRow = selectedEmanuelRowHint - 1;
            int[] rows = telemetry.bindingRows();
            if (rows != null) {
                for (int i = 0; i < total && i < rows.length; i++) {
                    if (rows[i] == targetRow) {
                        selectedEmanuelIndex = i;
                        break;
                    }
                }
            }
        }
        selectedEmanuelIndex = clampIndex(selectedEmanuelIndex, total);
        // Writes the remembered row back from the clamped selection, so the next frame looks up
        // the same board row.
        selectedEmanuelRowHint = intAt(telemetry.bindingRows(), selectedEmanuelIndex, selectedEmanuelIndex) + 1;

        graphics.drawString(font, "Override telemetry", px, py - 2, 0xFF6EE7A8, false);
        graphics.drawString(font, total + " bound rows", px + 108, py - 2, 0xFF8CA1B4, false);

        // The visible window holds at most 8 rows. visible shrinks near the end, so 10 bindings
        // starting at 8 show only 2 rows.
        int start = visibleStartIndex(selectedEmanuelIndex, total, MAX_ROWS);
        int visible = Math.min(MAX_ROWS, total - start);

        for (int visibleIdx = 0; visibleIdx < visible; visibleIdx++) {
            int bindingIdx = start + visibleIdx;
            int rowY = rowsY + visibleIdx * EM_ROW_H;
            boolean selected = bindingIdx == selectedEmanuelIndex;
            // The hover area stops 4 pixels short of the 30-pixel row pitch, which matches the
            // 26-pixel row body drawn below.
            boolean hovered = mouseX >= px && mouseX < px + ROW_W
                    && mouseY >= rowY && mouseY < rowY + EM_ROW_H - 4;
            boolean gyroRow = isGyroBinding(telemetry, bindingIdx);
            // The override marker and the detail panel both read the same flag array, guarded by a
            // length check.
            boolean overrideActive = bindingIdx < emanuelOverrideActive.length && emanuelOverrideActive[bindingIdx];

            int dotX = px + 8;
            int dotY = rowY + 5;
            graphics.fill(dotX, dotY, dotX + 16, dotY + 16, overrideActive ? 0xFFEE0000 : 0xFF555555);
            border(graphics, dotX, dotY, 16, 16, overrideActive ? 0xFFFF5555 : 0xFF999999);
            if (overrideActive) {
                graphics.drawCenteredString(font, "!", dotX + 8, dotY + 4, 0xFFFFFFFF);
            }

            int rowX = px + 22;
            int rowW = ROW_W - 22;
            renderListRowBase(graphics, rowX, rowY, rowW, 26, selected, hovered,
                    gyroRow ? 0xFFFFDD55 : 0xFF62D5FF);

            int boardRow = intAt(telemetry.bindingRows(), bindingIdx, bindingIdx) + 1;
            int rpm = intAt(telemetry.actualRpm(), bindingIdx, 0);
            String type = emanuelRowTypeLabel(snapshot, boardRow, gyroRow);
            // Math.max keeps the label at R1 or higher, even when the stored row value plus one
            // comes out as zero or negative.
            graphics.drawString(font, "R" + Math.max(1, boardRow), rowX + 10, rowY + 6, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            graphics.drawString(font, type, rowX + 40, rowY + 6, gyroRow ? 0xFFFFDD55 : 0xFF62D5FF, false);
            graphics.drawString(font, rpm + " rpm", rowX + rowW - 50, rowY + 6, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            int barX = rowX + rowW - 50;
            int barY = rowY + 17;
            int barW = 40;
            graphics.fill(barX, barY, barX + barW, barY + 3, 0xFF0A141B);
            graphics.fill(barX + barW / 2, barY - 1, barX + barW / 2 + 1, barY + 4, 0xFF53677A);
            // Scales RPM to the range -1 to 1 against 256 and clamps it. For example, 128 rpm
            // gives 0.5, half = 19, and len = round(9.5) = 10 pixels growing right from the center
            // tick. Negative RPM grows left in the second color.
            float sig = Math.max(-1.0F, Math.min(1.0F, rpm / 256.0F));
            // Values within 0.01 of zero draw no bar. Otherwise Math.max forces at least one
            // visible pixel.
            if (Math.abs(sig) > 0.01F) {
                int half = barW / 2 - 1;
                int len = Math.max(1, Math.round(Math.abs(sig) * half));
                int left = barX + barW / 2;
                int color = sig >= 0.0F ? 0xFF6EE7A8 : 0xFFFFB454;
                graphics.fill(left, barY, left + (sig >= 0.0F ? len : -len), barY + 3, color);
            }
        }

        // Placed directly under the last visible row, so the hint moves up when fewer than 8 rows
        // are shown.
        renderOverflowHint(graphics, total, start, visible, px, rowsY + visible * EM_ROW_H, ROW_W);

        int dx = px + ROW_W + 14;
        int dw = 516 - ROW_W;
        int dy = py + 22;
        // Every detail value below uses the same binding index, with 0 as the fallback when a
        // telemetry array is shorter.
        int visualIdx = selectedEmanuelIndex;

        float signed = floatAt(telemetry.thrustSigned(), visualIdx, 0.0F);
        float vertical = floatAt(telemetry.thrustVertical(), visualIdx, 0.0F);
        float horizontal = floatAt(telemetry.thrustHorizontal(), visualIdx, 0.0F);
        float tilt = floatAt(telemetry.tiltAngleDeg(), visualIdx, 0.0F);
        float sail = floatAt(telemetry.sailPower(), visualIdx, 0.0F);
        int commanded = intAt(telemetry.commandedRpm(), visualIdx, 0);
        int actual = intAt(telemetry.actualRpm(), visualIdx, 0);
        boolean gyro = isGyroBinding(telemetry, visualIdx);
        // The wheel check takes the one-based board row, so a binding's layout type comes from the
        // snapshot rather than from telemetry.
        boolean wheelRow = isWheelMountRow(snapshot, intAt(telemetry.bindingRows(), visualIdx, visualIdx) + 1);

        // Two cards per line with an 8-pixel gap. With dw = 346, each card is (346 - 8) / 2 = 169
        // pixels.
        int metricW = (dw - 8) / 2;
        boolean overrideShown = visualIdx < emanuelOverrideActive.length && emanuelOverrideActive[visualIdx];
        // A binding beyond the command array's length reads as 0 RPM.
        int overrideRpm = visualIdx < emanuelRpmCommands.length ? emanuelRpmCommands[visualIdx] : 0;

        renderMetricCard(graphics, dx, dy, metricW, 54, "RPM", "" + actual, 0xFF62D5FF);
        renderMetricCard(graphics, dx + metricW + 8, dy, metricW, 54, "Commanded", "" + commanded, 0xFFFFDD55);
        int secondRowY = dy + (overrideShown ? 62 : 62);
        renderMetricCard(graphics, dx, secondRowY, metricW, 54, "Vertical thrust", signed1(vertical), 0xFF6EE7A8);
        renderMetricCard(graphics, dx + metricW + 8, secondRowY, metricW, 54, "Horizontal thrust", signed1(horizontal), 0xFFFFB454);
        String thirdLabel = "Signed thrust";
        String thirdValue = signed1(signed);
        int thirdY = dy + (overrideShown ? 124 : 124);
        renderMetricCard(graphics, dx, thirdY, metricW, 54, thirdLabel, thirdValue, 0xFF62D5FF);
        renderMetricCard(graphics, dx + metricW + 8, thirdY, metricW, 54, "Sail power", oneDecimal(sail), 0xFF8CA1B4);

        // The tilt box sits at 188 pixels below the detail top. The three card lines end at 124 +
        // 54 = 178, which leaves a 10-pixel gap.
        int tiltY = dy + 216 - 28;
        graphics.fill(dx, tiltY, dx + dw, tiltY + 50, 0xF0182430);
        border(graphics, dx, tiltY, dw, 50, 0x664A6278);
        // Gyro status comes first, so a gyro binding on a wheel-mount row is still labeled as a
        // gyroscopic propeller.
        String rowLabel = gyro ? "Gyroscopic propeller" : wheelRow ? "Wheel mount" : "Smart/fixed propeller";
        graphics.drawString(font, rowLabel, dx + 10, tiltY + 8, gyro ? 0xFFFFDD55 : 0xFF62D5FF, false);
        // The wheel hint and the override text share the same line, so the hint is only drawn when
        // no override takes that spot.
        if (wheelRow && !overrideShown) {
            graphics.drawString(font, "Wheel rows expose RPM + steering angle.", dx + 10, tiltY + 22, 0xFF8CA1B4, false);
        }
        if (overrideShown) {
            graphics.drawString(font, "Override RPM: " + overrideRpm, dx + 10, tiltY + 22, 0xFFFFDD55, false);
            int sliderX = dx + 126;
            int sliderY = tiltY + 22;
            int sliderW = dw - 138;
            graphics.fill(sliderX, sliderY, sliderX + sliderW, sliderY + EM_SLIDER_H, 0xFF222222);
            // The thumb offset is the override as a fraction of emanuelSliderRpmMax, times the
            // track width minus the 10-pixel thumb. With sliderW = 346 - 138 = 208, an override of
            // 128 out of 256 gives 0.5 * 198 = 99 pixels.
            int thumbX = sliderX + (int) (((float) overrideRpm / emanuelSliderRpmMax) * (sliderW - 10));
            graphics.fill(thumbX, sliderY - 2, thumbX + 10, sliderY + EM_SLIDER_H + 2, 0xFFFFDD55);
            graphics.drawString(font, "0", sliderX, sliderY + 12, 0xFF8CA1B4, false);
            graphics.drawString(font, "256", sliderX + sliderW - 16, sliderY + 12, 0xFF8CA1B4, false);
        } else {
            graphics.drawString(font, "Tilt angle: " + oneDecimal(tilt) + " deg", dx + 10, tiltY + 22, 0xFFE4EEF8, false);
            graphics.drawString(font, "Selected row " + (intAt(telemetry.bindingRows(), visualIdx, visualIdx) + 1), dx + 10, tiltY + 36, 0xFF8CA1B4, false);
        }
    }

    /**
     * Draws a 30-pixel-tall numbered step row, with a colored badge and border when active. The
     * status text starts 124 pixels in and is cut to w - 150 pixels, which is 372 pixels for the
     * 522-wide template rows.
     */
    private void renderStageRow(GuiGraphics graphics, int x, int y, int w, String number, String title, boolean active, String status) {
        graphics.fill(x, y, x + w, y + 30, active ? 0xF02B4054 : 0xF0182430);
        border(graphics, x, y, w, 30, active ? 0xFF6EE7A8 : 0x664A6278);
        graphics.fill(x + 8, y + 7, x + 24, y + 23, active ? 0xFF6EE7A8 : 0xFF53677A);
        graphics.drawCenteredString(font, number, x + 16, y + 11, 0xFF071016);
        graphics.drawString(font, title, x + 34, y + 6, 0xFFE4EEF8, false);
        graphics.drawString(font, font.plainSubstrByWidth(status, w - 150), x + 124, y + 6, active ? 0xFF6EE7A8 : 0xFF8CA1B4, false);
    }

    /**
     * Reads readinessFlags as a bit mask. Zero means a single ready row. Bits 1 and 2 draw as
     * warnings, and bits 4 and 8 draw in the milder color, in that fixed order. The sensor warm-up
     * row and the calibration gain count are always appended after a 3-pixel gap.
     */
    private void renderReadinessPanel(GuiGraphics graphics, int x, int y, FccGuiSnapshot snapshot) {
        int mask = snapshot.readinessFlags();
        graphics.drawString(font, Component.translatable("gui.create_stats.fcc.readiness"), x, y, 0xFFFFDD55, false);
        int rowY = y + 13;
        if (mask == 0) {
            rowY = this.drawReadinessRow(graphics, x, rowY, Component.translatable("gui.create_stats.fcc.ready.to_fly"), true, false);
        } else {
            if ((mask & 1) != 0) {
                rowY = this.drawReadinessRow(graphics, x, rowY, Component.translatable("gui.create_stats.fcc.ready.no_bindings"), false, true);
            }
            if ((mask & 2) != 0) {
                rowY = this.drawReadinessRow(graphics, x, rowY, Component.translatable("gui.create_stats.fcc.ready.bmatrix"), false, true);
            }
            if ((mask & 4) != 0) {
                rowY = this.drawReadinessRow(graphics, x, rowY, Component.translatable("gui.create_stats.fcc.ready.yaw"), false, false);
            }
            if ((mask & 8) != 0) {
                rowY = this.drawReadinessRow(graphics, x, rowY, Component.translatable("gui.create_stats.fcc.ready.spin_unknown"), false, false);
            }
        }
        rowY += 3;
        boolean warmed = snapshot.sensorsWarmedUp();
        rowY = this.drawReadinessRow(graphics, x, rowY, Component.translatable(warmed ? "gui.create_stats.fcc.ready.sensors_warmed" : "gui.create_stats.fcc.ready.sensors_warming"), warmed, false);
        graphics.drawString(font, Component.translatable("gui.create_stats.fcc.ready.gains", snapshot.calibrationGainCount()), x, rowY, 0xFF8CA1B4, false);
    }

    /**
     * A passing row gets a filled square, and a failing row gets only an outline, red when warn is
     * set and amber otherwise. The returned y, 12 pixels lower, is what the caller chains into the
     * next row.
     */
    private int drawReadinessRow(GuiGraphics graphics, int x, int y, Component label, boolean ok, boolean warn) {
        int color = ok ? 0xFF6EE7A8 : warn ? 0xFFFF6B6B : 0xFFFFB454;
        if (ok) {
            graphics.fill(x, y + 1, x + 6, y + 7, color);
        } else {
            border(graphics, x, y + 1, 6, 6, color);
        }
        graphics.drawString(font, label, x + 11, y, color, false);
        return y + 12;
    }

    private void renderDevicesView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 198 + 18;
        int y = topPos + 56 + 42;
        graphics.drawString(font, snapshot.deviceCount() + " detected devices", x, y - 16, 0xFF62D5FF, false);
        renderDeviceRows(graphics, snapshot.deviceEntries(), x, y, 522, 9, mouseX, mouseY);
    }

    private void renderGroupsView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 198 + 18;
        int y = topPos + 56 + 42;
        int groupW = 220;
        int deviceX = x + groupW + 18;
        // The group list (220) plus the gap (18) plus the device list (504 - 220 = 284) add up to
        // 522, the same width as the other wide views.
        int deviceW = 504 - groupW;
        graphics.drawString(font, "Groups", x, y - 16, 0xFF6EE7A8, false);
        graphics.drawString(font, "Devices", deviceX, y - 16, 0xFF62D5FF, false);
        renderGroupRows(graphics, snapshot.groupEntries(), x, y, groupW, 8, mouseX, mouseY);
        renderDeviceRows(graphics, snapshot.deviceEntries(), deviceX, y, deviceW, 8, mouseX, mouseY);
    }

    /**
     * Draws the zone board and the detected-device list side by side, 322 + 14 + 194 = 530 pixels
     * wide.
     */
    private void renderDiagramView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 198 + 14;
        int y = topPos + 56 + 58;
        int diagramW = 322;
        int diagramH = 278;
        int deviceX = x + diagramW + 14;
        int deviceW = 516 - diagramW;
        graphics.drawString(font, "Zone Diagram", x, y - 16, 0xFF62D5FF, false);
        graphics.drawString(font, "Detected", deviceX, y - 16, 0xFF6EE7A8, false);
        renderDiagramBoard(graphics, snapshot, x, y, diagramW, diagramH, mouseX, mouseY);
        renderDiagramDeviceRows(graphics, snapshot.deviceEntries(), deviceX, y, deviceW, 9, mouseX, mouseY);
        // The lock overlay is drawn after the board, so it covers the board whenever the snapshot
        // disallows airship layout edits.
        if (!this.canEditShipDiagram(snapshot)) {
            this.renderDiagramLockOverlay(graphics, x, y, diagramW, diagramH, "Airship Layout disabled while Ground Layout is populated");
        }
    }

    /**
     * Uses the same geometry as the zone diagram, but draws the wheel board and the opposite lock.
     * The two layouts' overlays refer to each other, so only one layout is open for editing at a
     * time.
     */
    private void renderOtomobilView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 198 + 14;
        int y = topPos + 56 + 58;
        int diagramW = 322;
        int diagramH = 278;
        int deviceX = x + diagramW + 14;
        int deviceW = 516 - diagramW;
        graphics.drawString(font, "Truck Wheel Diagram", x, y - 16, 0xFF6EE7A8, false);
        graphics.drawString(font, "Detected Wheels", deviceX, y - 16, 0xFF62D5FF, false);
        renderOtomobilBoard(graphics, snapshot, x, y, diagramW, diagramH, mouseX, mouseY);
        renderDiagramDeviceRows(graphics, snapshot.deviceEntries(), deviceX, y, deviceW, 9, mouseX, mouseY);
        if (!this.canEditOtomobilDiagram(snapshot)) {
            this.renderDiagramLockOverlay(graphics, x, y, diagramW, diagramH, "Ground Layout disabled while Airship Layout is populated");
        }
    }

    /**
     * The left column stacks the self-drive panel (78 pixels) and a summary filling the rest of
     * the 250-pixel height. The right column, 530 - 184 - 12 = 334 pixels wide, shows one of two
     * maps.
     */
    private void renderAutoModeView(GuiGraphics graphics, int mouseX, int mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
        int x = leftPos + 198 + 14;
        int y = topPos + 56 + 58;
        int width = 530;
        int height = 250;
        int leftW = 184;
        int rightX = x + leftW + 12;
        int rightW = width - leftW - 12;

        // Airship profile without vehicle controls shows the thrust-assist map instead of the route map
        boolean airshipAssist = resolveOperateProfile(snapshot).profile() == OperateProfile.AIRSHIP
                && !this.canUseVehicleControls(snapshot);
        graphics.drawString(font, airshipAssist ? "Flight Assistant" : "Self Drive", x, y - 16, 0xFF62D5FF, false);
        graphics.drawString(font, airshipAssist ? "Zeplin Thrust Assist" : "Silhouette Route", rightX, y - 16, 0xFFFFDD55, false);

        // The self-drive panel and the summary are drawn in both modes. Only the right-hand map
        // and the two headers change with airshipAssist.
        this.renderSelfDrivePanel(graphics, snapshot, telemetry, x, y, leftW, 78, true);
        this.renderAutoModeSummary(graphics, snapshot, telemetry, x, y + 88, leftW, height - 88);
        if (airshipAssist) {
            this.renderAirshipAutoMap(graphics, snapshot, telemetry, rightX, y, rightW, height, mouseX, mouseY);
        } else {
            this.renderAutoRouteMap(graphics, snapshot, rightX, y, rightW, height, mouseX, mouseY);
        }
    }

}
