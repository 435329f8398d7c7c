/*
 * Turns mouse input on the flight control computer screen into selection changes, notice text and
 * packets sent to the server. A click goes through handleViewClick to the hit-test method for the
 * active view, and each of those measures fixed pixel rectangles from leftPos and topPos against
 * the current snapshot or telemetry. The selection indices, the override arrays and the notice
 * string are shared by all views. The helm dials start a drag when clicked, are updated by
 * mouseDragged and are sent a final value and cleared in mouseReleased. A held momentary control
 * is also released there by sending zero.
 */
package com.alsator.flight.screen;

import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccOverrideCommandPacket;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen state is held only on the client. Indices select rows in lists that come from the
 * snapshot, and scroll starts are kept per list so that each list scrolls on its own.
 */
public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * Chooses which click handler and which widgets apply. TEMPLATE, AUTO_MODE and
     * LINKED_CONTROLLER have no click handling here.
     */
    private WorkView activeView = WorkView.TEMPLATE;
    private int selectedGroupIndex;
    private int selectedDiagramZoneIndex;
    private int selectedOtomobilZoneIndex;
    private int selectedRouteIndex;
    private int selectedEmanuelIndex;
    /**
     * Holds one above the value intAt returns for the selected binding's row. It stays -1 until a
     * row or checkbox in the Overrides view is clicked.
     */
    private int selectedEmanuelRowHint = -1;
    /**
     * Both arrays are indexed by binding index. While they are empty, the length guards make
     * checkbox and slider clicks do nothing, and an override packet carries empty arrays.
     */
    private boolean[] emanuelOverrideActive = new boolean[0];
    private int[] emanuelRpmCommands = new int[0];
    /**
     * Sets the top of the RPM slider's range, so a click at the far end of the rail commands this
     * value.
     */
    private int emanuelSliderRpmMax = 256;
    private int controlScrollStart;
    private int controlGroupScrollStart;
    private int controlRouteScrollStart;
    /**
     * Holds the status line text that the click handlers write to report a result or explain why a
     * click was refused.
     */
    private String notice = "";
    /**
     * A null value means automatic profile selection. AIRSHIP or GROUND forces that profile,
     * chosen through setManualOperateProfile.
     */
    private @Nullable OperateProfile manualOperateProfile;
    /**
     * ShipDrag and shipDragControl are set together when a helm dial is pressed, and both are
     * cleared on release. Drag handling runs only while both are set.
     */
    private ShipDrag shipDrag = ShipDrag.NONE;
    private @Nullable FccGuiControlEntry shipDragControl;
    /**
     * Holds the id of a momentary control that is currently held down. On mouse release the field
     * is cleared and a zero value is sent for that id.
     */
    private @Nullable UUID heldMomentaryControlId;

    /**
     * The switch covers every WorkView constant, so a new view must get a case here. A false
     * result lets the caller go on with its own click handling.
     */
    private boolean handleViewClick(double mouseX, double mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        return switch (activeView) {
            case TEMPLATE -> false;
            case DEVICES -> clickDeviceList(snapshot, mouseX, mouseY, leftPos + 198 + 18, topPos + 56 + 42, 522, 9);
            case DIAGRAM -> clickDiagramView(snapshot, mouseX, mouseY);
            case OTOMOBIL -> clickOtomobilView(snapshot, mouseX, mouseY);
            case SHIP -> clickShipView(snapshot, mouseX, mouseY);
            case AUTO_MODE -> false;
            case GROUPS -> clickGroupsView(snapshot, mouseX, mouseY);
            case CONTROLS -> clickControlsView(snapshot, mouseX, mouseY);
            case E_MANUEL -> clickEmanuelView(mouseX, mouseY);
            case LINKED_CONTROLLER -> false;
            case TEST -> clickTestView(snapshot, mouseX, mouseY);
        };
    }

    /**
     * Works from live telemetry instead of the snapshot, so it does nothing when
     * telemetryBindingCount reports no bindings. Hits are tested in this order: checkboxes, then
     * row labels, then the slider.
     */
    private boolean clickEmanuelView(double mouseX, double mouseY) {
        FccTelemetryPacket packet = FccClientState.telemetryFor(menu.containerId);
        int bindingCount = telemetryBindingCount(packet);
        if (bindingCount <= 0) {
            return false;
        }
        int panelLeft = leftPos + 198 + 14;
        int panelTop = topPos + 56 + 38;
        int leftColWidth = 170;
        int rowsStartX = panelLeft + 8;
        int rowsStartY = panelTop + 10 + 12;
        int rowHeight = 30;
        int visibleRows = 8;
        // At most 8 rows are shown, starting from a window that keeps the selected binding
        // visible. rowsEnd shortens the last page, so with 10 bindings and a start of 8 only 2
        // rows are tested.
        int startIndex = visibleStartIndex(selectedEmanuelIndex, bindingCount, visibleRows);
        int rowsEnd = Math.min(visibleRows, bindingCount - startIndex);
        // Override checkboxes
        for (int i = 0; i < rowsEnd; i++) {
            int idx = startIndex + i;
            // Each row is 30 px tall, and its 16 px checkbox sits 5 px below the top of the row.
            int checkY = rowsStartY + i * rowHeight + 5;
            if (inside(mouseX, mouseY, rowsStartX, checkY, 16, 16)) {
                if (idx < emanuelOverrideActive.length) {
                    emanuelOverrideActive[idx] = !emanuelOverrideActive[idx];
                    if (!emanuelOverrideActive[idx]) {
                        // Clearing an override also zeroes its RPM, so turning it back on later
                        // starts from 0.
                        emanuelRpmCommands[idx] = 0;
                    }
                    // The whole override state is sent on every change, not just the row that
                    // changed.
                    sendOverrideCommand();
                    selectedEmanuelIndex = idx;
                    selectedEmanuelRowHint = intAt(packet.bindingRows(), idx, idx) + 1;
                    return true;
                }
            }
        }
        // Row selection
        for (int i = 0; i < rowsEnd; i++) {
            int idx = startIndex + i;
            int rowY = rowsStartY + i * rowHeight;
            // The row hit box starts 22 px in, to the right of the checkbox column, so checkbox
            // clicks are handled by the loop above first.
            if (inside(mouseX, mouseY, panelLeft + 22, rowY, leftColWidth - 22, 26)) {
                selectedEmanuelIndex = idx;
                selectedEmanuelRowHint = intAt(packet.bindingRows(), idx, idx) + 1;
                return true;
            }
        }
        // RPM slider of the selected, overridden binding
        if (selectedEmanuelIndex < bindingCount && selectedEmanuelIndex < emanuelOverrideActive.length && emanuelOverrideActive[selectedEmanuelIndex]) {
            int rightColLeft = panelLeft + leftColWidth + 14;
            int rightColWidth = 516 - leftColWidth;
            int railY = topPos + 56 + 38 + 22;
            int railX = rightColLeft + 126;
            int railY2 = railY + 210;
            int railW = rightColWidth - 138;
            // The hit box reaches 2 px above and 2 px below the 10 px rail, which makes it easier
            // to grab.
            if (inside(mouseX, mouseY, railX, railY2 - 2, railW, 10 + 4)) {
                // The rail is 346 - 138 = 208 px wide, and it maps over 208 - 10 = 200 px. For
                // example, a click 100 px in gives 100 / 200 * 256 = 128 RPM, and a click 208 px
                // in gives 266, which the next line clamps to 256.
                int newRpm = (int) ((int) (mouseX - railX) / (float) (railW - 10) * emanuelSliderRpmMax);
                newRpm = Math.max(0, Math.min(emanuelSliderRpmMax, newRpm));
                emanuelRpmCommands[selectedEmanuelIndex] = newRpm;
                sendOverrideCommand();
                return true;
            }
        }
        return false;
    }

    /**
     * The indices, the RPM array and the active flags are sent as parallel arrays for this menu's
     * container id.
     */
    private void sendOverrideCommand() {
        PacketDistributor.sendToServer(new FccOverrideCommandPacket(
            menu.containerId,
            getActiveBindingIndices(),
            emanuelRpmCommands,
            emanuelOverrideActive
        ));
    }

    /**
     * Returns 0 up to the shorter array's length minus 1, whether or not each override is active.
     * The packet's active flags carry which ones are overridden.
     */
    private int[] getActiveBindingIndices() {
        int count = Math.min(emanuelOverrideActive.length, emanuelRpmCommands.length);
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * The group list is tested first, and the device list to its right only if the click missed
     * the groups. Both show 8 rows.
     */
    private boolean clickGroupsView(FccGuiSnapshot snapshot, double mouseX, double mouseY) {
        int left = leftPos + 198 + 18;
        int top = topPos + 56 + 42;
        int groupWidth = 220;
        return clickGroupList(snapshot, mouseX, mouseY, left, top, groupWidth, 8)
            || clickDeviceList(snapshot, mouseX, mouseY, left + groupWidth + 18, top, 504 - groupWidth, 8);
    }

    /**
     * Both the locked case and any click inside the diagram area return true, so they are consumed
     * even when they miss every zone.
     */
    private boolean clickDiagramView(FccGuiSnapshot snapshot, double mouseX, double mouseY) {
        if (!canEditShipDiagram(snapshot)) {
            notice = "Airship Layout locked by active Ground Layout";
            return true;
        }
        int left = leftPos + 198 + 14;
        int top = topPos + 56 + 34 + 24;
        int diagramWidth = 322;
        int diagramHeight = 278;
        int devicesLeft = left + diagramWidth + 14;
        int devicesWidth = 516 - diagramWidth;
        if (!inside(mouseX, mouseY, left, top, diagramWidth, diagramHeight)) {
            return clickDeviceList(snapshot, mouseX, mouseY, devicesLeft, top, devicesWidth, 9);
        }
        // Zones are tested in enum order and the first hit wins, so where zones overlap, the one
        // declared earlier gets the click. Clicking a zone that has no linked group leaves
        // selectedGroupIndex unchanged.
        DiagramZone[] zones = DiagramZone.values();
        for (int i = 0; i < zones.length; i++) {
            DiagramZone zone = zones[i];
            if (!inside(mouseX, mouseY, left + zone.x, top + zone.y, zone.width, zone.height)) continue;
            selectedDiagramZoneIndex = i;
            int groupIndex = diagramZoneGroupIndex(snapshot, zone);
            if (groupIndex >= 0) {
                selectedGroupIndex = groupIndex;
            }
            notice = "Zone: " + trimLabel(zone.label, 24);
            rebuildViewWidgets();
            return true;
        }
        return true;
    }

    /**
     * Works the same way as the airship diagram, with its lock reversed. It adds an invert toggle
     * in each zone, which is tested before zone selection.
     */
    private boolean clickOtomobilView(FccGuiSnapshot snapshot, double mouseX, double mouseY) {
        if (!canEditOtomobilDiagram(snapshot)) {
            notice = "Ground Layout locked by active Airship Layout";
            return true;
        }
        int left = leftPos + 198 + 14;
        int top = topPos + 56 + 34 + 24;
        int diagramWidth = 322;
        int diagramHeight = 278;
        int devicesLeft = left + diagramWidth + 14;
        int devicesWidth = 516 - diagramWidth;
        if (!inside(mouseX, mouseY, left, top, diagramWidth, diagramHeight)) {
            return clickDeviceList(snapshot, mouseX, mouseY, devicesLeft, top, devicesWidth, 9);
        }
        OtomobilZone[] zones = OtomobilZone.values();
        for (int i = 0; i < zones.length; i++) {
            OtomobilZone zone = zones[i];
            if (!inside(mouseX, mouseY, left + zone.x, top + zone.y, zone.width, zone.height)) continue;
            // Invert toggle in the zone's lower left corner
            int invertX = left + zone.x + 5;
            int invertY = top + zone.y + zone.height - 11;
            // Every throttle route of the zone gets its own toggle request. newState is true if
            // any route was inverted before the toggles, and the notice reports "invert off" in
            // that case.
            if (inside(mouseX, mouseY, invertX, invertY, 22, 8)) {
                List<FccGuiRouteEntry> routes = otomobilZoneThrottleRoutes(snapshot, zone);
                if (!routes.isEmpty()) {
                    boolean newState = false;
                    for (FccGuiRouteEntry r : routes) {
                        newState |= r.invert();
                        sendToggleRouteInvert(r.id());
                    }
                    notice = zone.shortLabel + (newState ? " invert off" : " invert on");
                }
                return true;
            }
            selectedOtomobilZoneIndex = i;
            int groupIndex = otomobilZoneGroupIndex(snapshot, zone);
            if (groupIndex >= 0) {
                selectedGroupIndex = groupIndex;
            }
            notice = "Zone: " + trimLabel(zone.label, 24);
            rebuildViewWidgets();
            return true;
        }
        return true;
    }

    /**
     * The list of 4 controls is tested first, then the list of 4 groups below it, then the route
     * schematic to the right. The first hit ends the search.
     */
    private boolean clickControlsView(FccGuiSnapshot snapshot, double mouseX, double mouseY) {
        int left = leftPos + 198 + 14;
        int top = topPos + 56 + 38;
        int listWidth = 140;
        int schematicLeft = left + listWidth + 14;
        int schematicWidth = 516 - listWidth;
        int listTop = top + 18;
        if (clickControlListFrom(snapshot, mouseX, mouseY, left, listTop, listWidth, 4, controlScrollStart)) {
            return true;
        }
        if (clickGroupListFrom(snapshot, mouseX, mouseY, left, top + 154 + 18, listWidth, 4, controlGroupScrollStart)) {
            return true;
        }
        return clickRouteSchematic(snapshot, mouseX, mouseY, schematicLeft, listTop, schematicWidth);
    }

    private boolean clickRouteSchematic(FccGuiSnapshot snapshot, double mouseX, double mouseY, int left, int top, int width) {
        List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);
        if (routes.isEmpty()) {
            return false;
        }
        // Up to 5 route nodes are shown, each 130x32 and 40 px apart, lined up 14 px from the
        // right edge of the schematic. idx counts from the scroll start, so it indexes the full
        // route list.
        int start = clampScrollStart(controlRouteScrollStart, routes.size(), 5);
        int count = Math.min(5, routes.size() - start);
        int nodeW = 130;
        int nodeH = 32;
        int nodeX = left + width - nodeW - 14;
        int nodeY = top + 38;
        for (int i = 0; i < count; i++) {
            int idx = start + i;
            int ny = nodeY + i * 40;
            if (inside(mouseX, mouseY, nodeX, ny, nodeW, nodeH)) {
                selectedRouteIndex = idx;
                notice = "Route: " + trimLabel(routes.get(idx).targetLabel(), 24);
                rebuildViewWidgets();
                return true;
            }
        }
        return false;
    }

    /**
     * The Testing view has only a control list of 7 rows, 160 px wide.
     */
    private boolean clickTestView(FccGuiSnapshot snapshot, double mouseX, double mouseY) {
        return clickControlList(snapshot, mouseX, mouseY, leftPos + 198 + 18, topPos + 56 + 42, 160, 7);
    }

    /**
     * Hits are tested in this order: the bomb panel (airship only), the profile buttons, the yaw
     * dial, the throttle, then the airship switches and trim dial or the ground mode buttons.
     */
    private boolean clickShipView(FccGuiSnapshot snapshot, double mouseX, double mouseY) {
        OperateProfileState operateState = resolveOperateProfile(snapshot);
        // The bomb panel sits outside the main helm panel, 120 px wide, and is checked before
        // anything else.
        if (operateState.profile() == OperateProfile.AIRSHIP && clickBombActionPanel(snapshot, mouseX, mouseY, leftPos + 766 + 10, topPos + 56 + 30 + 92, 120)) {
            return true;
        }
        int left = leftPos + 198 + 18;
        int top = topPos + 56 + 38;
        int panelWidth = 522;
        int panelHeight = 264;
        OperateProfileState state = resolveOperateProfile(snapshot);
        if (handleOperateProfileClick(mouseX, mouseY, state, left, top, panelWidth, panelHeight)) {
            return true;
        }
        boolean otomobilLinked = canUseVehicleControls(snapshot);
        ShipControls controls = resolveShipControls(snapshot);
        FccGuiControlEntry thrust = controls.thrust();
        FccGuiControlEntry yaw = controls.yaw();
        FccGuiControlEntry trim = controls.trim();
        // Dials are hit-tested by squared distance, so no square root is needed. For example, a
        // click 30 px right and 40 px below the yaw centre gives 900 + 1600 = 2500, which is more
        // than 46² = 2116, so it misses.
        if (yaw != null && distanceSq(mouseX, mouseY, left + 65, top + 108) <= 46 * 46) {
            shipDrag = ShipDrag.YAW;
            shipDragControl = yaw;
            // A press sends an update straight away, so a click without any drag still sets the
            // value.
            updateShipDrag(mouseX, mouseY, true);
            return true;
        }
        int throttleLeft = left + 122;
        int throttleTop = top + 30;
        int throttleWidth = 42;
        int throttleHeight = 108;
        if (thrust != null && mouseX >= throttleLeft && mouseX < throttleLeft + throttleWidth && mouseY >= throttleTop && mouseY < throttleTop + throttleHeight) {
            shipDrag = ShipDrag.LIFT;
            shipDragControl = thrust;
            updateShipDrag(mouseX, mouseY, true);
            return true;
        }
        if (state.profile() == OperateProfile.AIRSHIP) {
            if (clickShipOverheadSwitch(snapshot, mouseX, mouseY, left, top + 156)) {
                return true;
            }
            if (trim != null && distanceSq(mouseX, mouseY, left + 234, top + 104) <= 36 * 36) {
                shipDrag = ShipDrag.TRIM;
                shipDragControl = trim;
                updateShipDrag(mouseX, mouseY, true);
                return true;
            }
            // In hybrid automatic mode, leftover clicks on the airship helm are consumed and not
            // passed on.
            return state.hybrid() && !state.manual();
        }
        // Ground vehicle mode buttons: drive mode, steer mode and diff lock rows
        int cWidth = 175;
        int cX = left + cWidth + 8;
        int cY = top + 22;
        int cWidth2 = panelWidth - cWidth - 10;
        int btnH = 18;
        int gap = 4;
        // The width is 522 - 175 - 10 = 337, which gives buttons (337 - 12) / 4 = 81 px wide. Rows
        // 1 and 2 are 22 px apart.
        int btnW = (cWidth2 - gap * 3) / 4;
        int col1 = cX;
        int row1 = cY + 4;
        int row2 = row1 + btnH + gap;
        int row3 = row2 + btnH + gap;
        if (otomobilLinked) {
            // Controls are looked up by exact label text, and each lookup may return null when no
            // control has that label.
            FccGuiControlEntry dm4x4 = findControl(snapshot, "Drive Mode 4x4 Switch");
            FccGuiControlEntry dm2x4f = findControl(snapshot, "Drive Mode 2x4 Front Switch");
            FccGuiControlEntry dm2x4r = findControl(snapshot, "Drive Mode 2x4 Rear Switch");
            FccGuiControlEntry midAxle = findControl(snapshot, "Mid Axle Drive Switch");
            FccGuiControlEntry steerFront = findControl(snapshot, "Steer Mode Front Switch");
            FccGuiControlEntry steerAll = findControl(snapshot, "Steer Mode All-Wheel Switch");
            FccGuiControlEntry steerCrab = findControl(snapshot, "Steer Mode Crab Switch");
            FccGuiControlEntry diffRear = findControl(snapshot, "Diff Lock Rear Switch");
            FccGuiControlEntry diffFull = findControl(snapshot, "Diff Lock Full Switch");
            // The two diff lock buttons on the third row are each (337 - 4) / 2 = 166 px wide.
            int half = (cWidth2 - gap) / 2;
            if (inside(mouseX, mouseY, col1, row1, btnW, btnH)) {
                // Each mode button passes its own switch first, followed by the other switches in
                // the same row.
                sendSetExclusiveVehicleMode(dm4x4, dm2x4f, dm2x4r);
                return true;
            }
            if (inside(mouseX, mouseY, col1 + (btnW + gap), row1, btnW, btnH)) {
                sendSetExclusiveVehicleMode(dm2x4f, dm4x4, dm2x4r);
                return true;
            }
            if (inside(mouseX, mouseY, col1 + (btnW + gap) * 2, row1, btnW, btnH)) {
                sendSetExclusiveVehicleMode(dm2x4r, dm4x4, dm2x4f);
                return true;
            }
            if (inside(mouseX, mouseY, col1 + (btnW + gap) * 3, row1, btnW, btnH)) {
                sendToggleControl(midAxle);
                return true;
            }
            if (inside(mouseX, mouseY, col1, row2, btnW, btnH)) {
                sendSetExclusiveVehicleMode(steerFront, steerAll, steerCrab);
                return true;
            }
            if (inside(mouseX, mouseY, col1 + (btnW + gap), row2, btnW, btnH)) {
                sendSetExclusiveVehicleMode(steerAll, steerFront, steerCrab);
                return true;
            }
            if (inside(mouseX, mouseY, col1 + (btnW + gap) * 2, row2, btnW, btnH)) {
                sendSetExclusiveVehicleMode(steerCrab, steerFront, steerAll);
                return true;
            }
            if (inside(mouseX, mouseY, col1, row3, half, btnH)) {
                sendSetExclusiveVehicleMode(diffRear, diffFull);
                return true;
            }
            if (inside(mouseX, mouseY, col1 + half + gap, row3, half, btnH)) {
                sendSetExclusiveVehicleMode(diffFull, diffRear);
                return true;
            }
        }
        // Without Otomobil zones, clicks over the mode area only show a hint and send nothing.
        if (!otomobilLinked && inside(mouseX, mouseY, left + cWidth, top + 22, panelWidth - cWidth, panelHeight - 24)) {
            notice = "Vehicle modes are available after Otomobil zones are assigned";
            return true;
        }
        return false;
    }

    /**
     * Bomb Drop is guarded on the client in this order: it must have routes, the safety must be at
     * a fraction of 0.5 or more, and the bay must be open. The first failing check sets the notice
     * instead of sending.
     */
    private boolean clickBombActionPanel(FccGuiSnapshot snapshot, double mouseX, double mouseY, int panelLeft, int panelTop, int panelWidth) {
        FccGuiControlEntry bayOpen = findBayOpenControl(snapshot);
        FccGuiControlEntry bombSafety = findBombSafetyControl(snapshot);
        FccGuiControlEntry bombDrop = findBombDropControl(snapshot);
        boolean bayOpenHasRoutes = hasRoutesForControl(snapshot, bayOpen);
        // Without a bay door link the bay counts as open
        boolean bayOpenState = bayOpenHasRoutes ? controlFraction(bayOpen) >= 0.5 : true;
        boolean bombSafetyState = controlFraction(bombSafety) >= 0.5;
        boolean bombDropHasRoutes = hasRoutesForControl(snapshot, bombDrop);
        int y = panelTop + 8;
        if (bayOpenHasRoutes) {
            if (inside(mouseX, mouseY, panelLeft + 6, y, panelWidth - 12, 18)) {
                sendToggleControl(bayOpen);
                return true;
            }
            y += 24;
        }
        // With the 120 px width used here, Safety gets min(44, max(36, 40)) = 40 px and Drop gets
        // 120 - 40 - 16 = 64 px.
        int safetyW = Math.min(44, Math.max(36, panelWidth / 3));
        int dropW = panelWidth - safetyW - 16;
        if (inside(mouseX, mouseY, panelLeft + 6, y, safetyW, 24)) {
            if (bombSafety == null) {
                notice = "Refresh Cockpit to build Bomb Safety";
            } else {
                sendToggleShipSwitch(bombSafety);
            }
            return true;
        }
        if (inside(mouseX, mouseY, panelLeft + safetyW + 10, y, dropW, 24)) {
            if (!bombDropHasRoutes) {
                notice = "No Bomb Drop link defined";
            } else if (!bombSafetyState) {
                notice = "Bomb safety is locked";
            } else if (!bayOpenState) {
                notice = "Open bomb bay first";
            } else {
                sendMomentaryControl(bombDrop);
            }
            return true;
        }
        return false;
    }

    /**
     * The three profile buttons (Auto, Airship, Ground) are always live. The two large choice
     * cards below them respond only in hybrid automatic mode. With a 522 px panel, each card is
     * (522 - 54) / 2 = 234 px wide.
     */
    private boolean handleOperateProfileClick(double mouseX, double mouseY,
                                              OperateProfileState state,
                                              int left, int top,
                                              int panelWidth, int panelHeight) {
        int pLeft = left + 150;
        int pTop = top + 4;
        if (inside(mouseX, mouseY, pLeft, pTop, 34, 12)) {
            setManualOperateProfile(null);
            return true;
        }
        if (inside(mouseX, mouseY, pLeft + 38, pTop, 52, 12)) {
            setManualOperateProfile(OperateProfile.AIRSHIP);
            return true;
        }
        if (inside(mouseX, mouseY, pLeft + 94, pTop, 54, 12)) {
            setManualOperateProfile(OperateProfile.GROUND);
            return true;
        }
        if (!state.hybrid() || state.manual()) {
            return false;
        }
        int bx = left + 18;
        int by = top + 118;
        int bw = (panelWidth - 54) / 2;
        int bh = 92;
        if (inside(mouseX, mouseY, bx, by, bw, bh)) {
            setManualOperateProfile(OperateProfile.AIRSHIP);
            return true;
        }
        if (inside(mouseX, mouseY, bx + bw + 18, by, bw, bh)) {
            setManualOperateProfile(OperateProfile.GROUND);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the view widgets because the choice of profile changes which helm controls are laid
     * out.
     */
    private void setManualOperateProfile(@Nullable OperateProfile profile) {
        manualOperateProfile = profile;
        notice = profile == null ? "Operate profile set to Auto" : "Operate profile: " + profile.label;
        rebuildViewWidgets();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An active helm drag takes priority over the focused widget.
        if (shipDrag != ShipDrag.NONE && shipDragControl != null) {
            updateShipDrag(mouseX, mouseY, false);
            return true;
        }
        if (getFocused() instanceof AbstractWidget widget
            && widget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (shipDrag != ShipDrag.NONE && shipDragControl != null) {
            // Sends the value at the release position before clearing the drag state, so the last
            // movement is not lost.
            updateShipDrag(mouseX, mouseY, true);
            shipDrag = ShipDrag.NONE;
            shipDragControl = null;
            return true;
        }
        if (heldMomentaryControlId != null) {
            // The id is cleared before the zero is sent, so a later release cannot release the
            // same control again.
            UUID id = heldMomentaryControlId;
            heldMomentaryControlId = null;
            sendSetControlValue(id, 0.0, false);
            notice = "Momentary released";
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        FlightControlComputerMenu menu = this.menu;
        // This covers the card column, 174x276 px at the left of the screen, and only while there
        // is more than one scroll position. Scrolling up (positive scrollY) moves the start back
        // by one card.
        if (mouseX >= leftPos + 14 && mouseX < leftPos + 14 + 174 && mouseY >= topPos + 56 && mouseY < topPos + 56 + 276
            && menu.getMaxCardScrollStart() > 0) {
            setCardScrollStart(menu.getCardScrollStart() - (int) Math.signum(scrollY));
            return true;
        }
        // Only the Routing view has lists that scroll on their own.
        if (activeView == WorkView.CONTROLS && handleControlsScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Each label is the name shown for that view.
     */
    private enum WorkView {
        TEMPLATE("Starter"),
        DEVICES("Hardware"),
        DIAGRAM("Airship Layout"),
        OTOMOBIL("Ground Layout"),
        SHIP("Helm"),
        AUTO_MODE("Auto Drive"),
        GROUPS("Groups"),
        CONTROLS("Routing"),
        E_MANUEL("Overrides"),
        LINKED_CONTROLLER("Controller"),
        TEST("Testing");

        private final String label;

        WorkView(String label) {
            this.label = label;
        }
    }

    /**
     * NONE means no helm drag is in progress. The other constants say which dial or slider the
     * pointer is moving.
     */
    private enum ShipDrag {
        NONE,
        YAW,
        LIFT,
        TRIM,
    }

    /**
     * The label is shown in the notice when a profile is chosen by hand.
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
     * Each entry is null when the matching helm control does not exist, and the click handler then
     * skips that dial or slider.
     */
    private record ShipControls(
        @Nullable FccGuiControlEntry thrust,
        @Nullable FccGuiControlEntry yaw,
        @Nullable FccGuiControlEntry trim
    ) {
    }

    /**
     * manual says whether the profile was forced by hand, and hybrid enables the profile choice
     * cards. The device counts and reason go with the chosen profile.
     */
    private record OperateProfileState(
        @Nullable OperateProfile profile,
        boolean manual,
        boolean hybrid,
        int airshipDevices,
        int groundDevices,
        String reason
    ) {
    }
}
