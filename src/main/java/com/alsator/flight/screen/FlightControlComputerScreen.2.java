/*
 * Client-side container screen for a flight control computer that groups eleven work views into
 * five stations and shows a column of buttons and edit boxes for the active view. Changing the
 * active view goes through rebuildViewWidgets, which syncs the station and a menu flag, removes
 * the previous view's widgets, clamps selections against the current snapshot, and then calls
 * exactly one init method. Each init method builds its widgets from that snapshot, enables them
 * based on the current selections, and sends a request when clicked. The widgets are rebuilt only
 * on demand, so their labels and enabled states reflect the snapshot as it was at the last
 * rebuild.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * One page of the screen, with its display label; every constant must be listed in exactly one
     * WorkStation and handled by the switch in rebuildViewWidgets.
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
     * Groups related views under a station label; every station lists at least one view, so
     * views[0] always exists, and each WorkView appears in exactly one station.
     */
    private enum WorkStation {
        SETUP("Setup", WorkView.TEMPLATE, WorkView.DEVICES, WorkView.GROUPS),
        LAYOUT("Layout", WorkView.DIAGRAM, WorkView.OTOMOBIL),
        CONTROL("Control", WorkView.CONTROLS),
        OPERATE("Operate", WorkView.SHIP, WorkView.AUTO_MODE),
        POWER_USER("Power User", WorkView.LINKED_CONTROLLER, WorkView.E_MANUEL, WorkView.TEST);

        private final String label;
        private final WorkView[] views;

        WorkStation(String label, WorkView... views) {
            this.label = label;
            this.views = views;
        }

        /**
         * Returns the first view in the station's own list rather than in WorkView order, e.g.
         * POWER_USER yields LINKED_CONTROLLER even though E_MANUEL is declared earlier in
         * WorkView.
         */
        private WorkView defaultView() {
            return views[0];
        }

        /**
         * Linear identity scan over at most three views; enum constants are singletons, so == is
         * sufficient.
         */
        private boolean contains(WorkView view) {
            for (WorkView candidate : views) {
                if (candidate == view) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts consistent with activeView because SETUP contains TEMPLATE; syncMenuViewState
     * recomputes it from activeView on every rebuild.
     */
    private WorkStation activeStation = WorkStation.SETUP;
    private WorkView activeView = WorkView.TEMPLATE;
    /**
     * Holds only widgets added through addViewWidget, so a rebuild can remove exactly those and
     * leave any other widgets on the screen in place.
     */
    private final List<AbstractWidget> viewWidgets = new ArrayList<>();
    private EditBox deviceNameBox;
    private EditBox groupNameBox;
    private EditBox groupRenameBox;
    private EditBox controlNameBox;
    /**
     * Parallel per-entry arrays, empty until filled; the Emergency Kill loop indexes
     * emanuelRpmCommands by emanuelOverrideActive.length, so the RPM array must be at least as
     * long as the override array.
     */
    private boolean[] emanuelOverrideActive = new boolean[0];
    private int[] emanuelRpmCommands = new int[0];
    /**
     * Status text; the Emergency Kill button sets it after sending the cleared overrides.
     */
    private String notice = "";
    /**
     * Marks that a rebuild has been requested and is cleared as the first step of
     * rebuildViewWidgets.
     */
    private boolean pendingViewRebuild;

    /**
     * Steps run in a fixed order: sync station and menu flag, drop focus, remove old widgets,
     * forget edit boxes, clamp selections, then build the new view.
     */
    private void rebuildViewWidgets() {
        // Cleared before the rebuild starts, so any request raised while building the new widgets
        // is not lost.
        pendingViewRebuild = false;
        syncMenuViewState();
        // Focus is released before removal so that no removed widget stays focused and keeps
        // receiving key input.
        setFocused(null);
        for (AbstractWidget widget : viewWidgets) {
            removeWidget(widget);
        }
        viewWidgets.clear();
        // Nulled so that a view without a given box never reaches a box left over from the
        // previous view; only the init method for the current view sets these fields again.
        deviceNameBox = null;
        groupNameBox = null;
        groupRenameBox = null;
        controlNameBox = null;
        // One snapshot is taken and shared by every init call, so all widgets in a view agree on
        // the same state.
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        // Clamping must come before the init methods, because they read the selected device,
        // group, control and route to choose labels and enabled states.
        clampSelections(snapshot);

        // Exhaustive over all eleven WorkView constants; a new constant built with no case here
        // would show no view widgets.
        switch (activeView) {
            case TEMPLATE -> initTemplateWidgets(snapshot);
            case DEVICES -> initDeviceWidgets(snapshot);
            case DIAGRAM -> initDiagramWidgets(snapshot);
            case OTOMOBIL -> initOtomobilWidgets(snapshot);
            case SHIP -> initShipWidgets(snapshot);
            case AUTO_MODE -> initAutoModeWidgets(snapshot);
            case GROUPS -> initGroupWidgets(snapshot);
            case CONTROLS -> initControlWidgets(snapshot);
            case E_MANUEL -> initEmanuelWidgets(snapshot);
            case LINKED_CONTROLLER -> initLinkedControllerWidgets(snapshot);
            case TEST -> initTestWidgets(snapshot);
        }
    }

    private void syncMenuViewState() {
        activeStation = stationForView(activeView);
        // The menu flag is true only while the Controller page is shown and is refreshed on every
        // rebuild.
        menu.setClientLinkedControllerPageActive(activeView == WorkView.LINKED_CONTROLLER);
    }

    /**
     * Returns the station that lists the view; with the current enums every view belongs to
     * exactly one station, so the loop always returns a match.
     */
    private WorkStation stationForView(WorkView view) {
        for (WorkStation station : WorkStation.values()) {
            if (station.contains(view)) {
                return station;
            }
        }
        // Fallback for a view that no station lists; unreachable with the current enum contents.
        return WorkStation.SETUP;
    }

    private void initTemplateWidgets(FccGuiSnapshot snapshot) {
        // The right-hand column starts at leftPos + 776; the other right-column views reuse this x
        // and differ only in their y offset.
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 58;
        addViewWidget(Button.builder(Component.literal("Apply Zeppelin"), button -> sendApplyZeppelinTemplate())
                .bounds(x, y, 120, 20)
                .build());
        // The label is chosen from the mode at rebuild time: OFF shows the arm action, any other
        // mode shows disarm.
        addViewWidget(Button.builder(Component.literal(snapshot.mode() == FlightMode.OFF ? "Arm Test Output" : "Disarm Output"), button -> sendWorkbenchArmToggle())
                .bounds(x, y + 28, 120, 20)
                .build());
    }

    private void initDeviceWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 70;
        FccGuiDeviceEntry device = selectedDevice(snapshot);

        deviceNameBox = new EditBox(font, x, y, 120, 18, Component.literal("Device name"));
        deviceNameBox.setMaxLength(32);
        // With no selected device the box starts empty, while rename and category are disabled
        // below.
        deviceNameBox.setValue(device == null ? "" : device.label());
        addViewWidget(deviceNameBox);

        Button rename = Button.builder(Component.literal("Rename Device"), button -> sendDeviceRename())
                .bounds(x, y + 24, 120, 18)
                .build();
        rename.active = device != null;
        addViewWidget(rename);

        Button category = Button.builder(Component.literal(device == null ? "Category" : "Category: " + device.categoryLabel()), button -> sendCycleDeviceCategory())
                .bounds(x, y + 48, 120, 18)
                .build();
        category.active = device != null;
        addViewWidget(category);
    }

    private void initGroupWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 52;
        // The new-group box starts empty and enabled whatever the current selection, because
        // creating a group needs no selected group.
        groupNameBox = new EditBox(font, x, y, 120, 18, Component.literal("New group"));
        groupNameBox.setMaxLength(32);
        addViewWidget(groupNameBox);

        addViewWidget(Button.builder(Component.literal("Create Group"), button -> sendCreateGroup())
                .bounds(x, y + 24, 120, 18)
                .build());

        FccGuiGroupEntry group = selectedGroup(snapshot);
        // Placed 70 pixels below the new-group box, which separates the create controls from the
        // edit controls of the selected group.
        groupRenameBox = new EditBox(font, x, y + 70, 120, 18, Component.literal("Group name"));
        groupRenameBox.setMaxLength(32);
        groupRenameBox.setValue(group == null ? "" : group.label());
        groupRenameBox.active = group != null;
        addViewWidget(groupRenameBox);

        Button rename = Button.builder(Component.literal("Rename Group"), button -> sendGroupRename())
                .bounds(x, y + 94, 120, 18)
                .build();
        rename.active = group != null;
        addViewWidget(rename);

        // Two half-width buttons share the row: 59 wide at x and at x + 63, so the row spans 122
        // pixels, 2 more than the full-width buttons.
        Button add = Button.builder(Component.literal("Add Device"), button -> sendAssignDeviceToGroup())
                .bounds(x, y + 124, 59, 18)
                .build();
        // Both a group and a device must be selected; Remove copies this same flag.
        add.active = group != null && selectedDevice(snapshot) != null;
        addViewWidget(add);

        Button remove = Button.builder(Component.literal("Remove"), button -> sendUnassignDeviceFromGroup())
                .bounds(x + 59 + 4, y + 124, 59, 18)
                .build();
        remove.active = add.active;
        addViewWidget(remove);

        Button delete = Button.builder(Component.literal("Delete Empty Group"), button -> sendDeleteGroup())
                .bounds(x, y + 154, 120, 18)
                .build();
        // Deletion is offered only for a selected group whose deviceCount is exactly zero.
        delete.active = group != null && group.deviceCount() == 0;
        addViewWidget(delete);
    }

    private void initDiagramWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 50;
        DiagramZone zone = selectedDiagramZone();
        // Every edit button in this view requires editable; Reset Diagram at the bottom is the
        // only one that ignores it.
        boolean editable = canEditShipDiagram(snapshot);
        boolean redstoneLink = isRedstoneLinkDevice(selectedDevice(snapshot));

        Button assign = Button.builder(Component.literal("Assign Device"), button -> sendAssignDeviceToDiagramZone())
                .bounds(x, y, 120, 18)
                .build();
        assign.active = editable && selectedDevice(snapshot) != null && zone != null;
        addViewWidget(assign);

        // The second argument true asks about the bay group and false about the drop group,
        // matching the BAY and DROP kinds sent on click.
        Button bayLink = Button.builder(Component.literal(payloadGroupDefined(snapshot, true) ? "Replace Bay Link" : "Define Bay Link"),
                        button -> sendAssignPayloadLink("BAY"))
                .bounds(x, y + 26, 120, 18)
                .build();
        // Both payload link buttons need a redstone link device to be selected, while Assign
        // Device accepts any device but also needs a zone.
        bayLink.active = editable && redstoneLink;
        addViewWidget(bayLink);

        Button dropLink = Button.builder(Component.literal(payloadGroupDefined(snapshot, false) ? "Replace Drop Link" : "Define Drop Link"),
                        button -> sendAssignPayloadLink("DROP"))
                .bounds(x, y + 50, 120, 18)
                .build();
        dropLink.active = editable && redstoneLink;
        addViewWidget(dropLink);

        Button autoSync = Button.builder(Component.literal("Refresh Cockpit"), button -> sendDiagramAutoSync())
                .bounds(x, y + 84, 120, 18)
                .build();
        // Refreshing needs at least one group in the snapshot in addition to edit rights.
        autoSync.active = editable && !snapshot.groupEntries().isEmpty();
        addViewWidget(autoSync);

        // These two disabled buttons with no-op actions serve only as status captions.
        Button ceilingHeader = Button.builder(Component.literal("Ceiling Switches: Auto"), button -> {})
                .bounds(x, y + 114, 120, 18)
                .build();
        ceilingHeader.active = false;
        addViewWidget(ceilingHeader);

        Button shipHeader = Button.builder(Component.literal("Ship Controls: Auto"), button -> {})
                .bounds(x, y + 138, 120, 18)
                .build();
        shipHeader.active = false;
        addViewWidget(shipHeader);

        addViewWidget(Button.builder(Component.literal("Reset Diagram"), button -> sendResetDiagram())
                .bounds(x, y + 168, 120, 18)
                .build());
    }

    private void initControlWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 48;
        FccGuiControlEntry control = selectedControl(snapshot);
        // Null when no route is selected; every route button below (output, invert, scale, delete)
        // is disabled in that case.
        FccGuiRouteEntry route = selectedRouteOrNull(snapshot);

        controlNameBox = new EditBox(font, x, y, 120, 18, Component.literal("Control name"));
        controlNameBox.setMaxLength(32);
        controlNameBox.setValue(control == null ? "" : control.label());
        addViewWidget(controlNameBox);

        addViewWidget(Button.builder(Component.literal("New Control"), button -> sendCreateControl())
                .bounds(x, y + 24, 120, 18)
                .build());

        Button rename = Button.builder(Component.literal("Rename Control"), button -> sendControlRename())
                .bounds(x, y + 48, 120, 18)
                .build();
        rename.active = control != null;
        addViewWidget(rename);

        Button type = Button.builder(
                        Component.literal(control == null ? "Control Type" : "Type: " + displayControlType(control)),
                        button -> sendCycleControlWidget())
                .bounds(x, y + 78, 120, 18)
                .build();
        type.active = control != null;
        addViewWidget(type);

        Button addRoute = Button.builder(Component.literal("Route To Group"), button -> sendAddRouteToControl())
                .bounds(x, y + 108, 120, 18)
                .build();
        // Routing needs both a selected control and a selected group.
        addRoute.active = control != null && selectedGroup(snapshot) != null;
        addViewWidget(addRoute);

        Button routeOutput = Button.builder(
                        Component.literal(route == null ? "Output" : "Output: " + shortOutput(route.outputType())),
                        button -> sendCycleRouteOutput())
                .bounds(x, y + 138, 120, 18)
                .build();
        routeOutput.active = route != null;
        addViewWidget(routeOutput);

        Button invertRoute = Button.builder(Component.literal(routeInvertButtonLabel(snapshot, route)), button -> sendToggleRouteInvert())
                .bounds(x, y + 162, 120, 18)
                .build();
        invertRoute.active = route != null;
        addViewWidget(invertRoute);

        // Here y is topPos + 104, so the scale row sits at topPos + 296 and the two delete buttons
        // follow at 30 and 54 pixels below it.
        int scaleY = y + 192;
        // Each click sends a fixed step of 0.05 down or up; no limit is applied on this side.
        Button scaleDown = Button.builder(Component.literal("Scale -"), button -> sendAdjustRouteScale(-0.05D))
                .bounds(x, scaleY, 59, 18)
                .build();
        scaleDown.active = route != null;
        addViewWidget(scaleDown);

        Button scaleUp = Button.builder(Component.literal("Scale +"), button -> sendAdjustRouteScale(0.05D))
                .bounds(x + 59 + 4, scaleY, 59, 18)
                .build();
        scaleUp.active = route != null;
        addViewWidget(scaleUp);

        Button deleteRoute = Button.builder(Component.literal("Delete Route"), button -> sendDeleteRoute())
                .bounds(x, scaleY + 30, 120, 18)
                .build();
        deleteRoute.active = route != null;
        addViewWidget(deleteRoute);

        Button deleteControl = Button.builder(Component.literal("Delete Control"), button -> sendDeleteControl())
                .bounds(x, scaleY + 54, 120, 18)
                .build();
        deleteControl.active = control != null;
        addViewWidget(deleteControl);
    }

    private void initEmanuelWidgets(FccGuiSnapshot snapshot) {
        // Resolves to leftPos + 636, a 110-wide button unlike the 120-wide right column used by
        // the other views.
        int x = leftPos + 198 + 558 - 120;
        int y = topPos + 56 + 38;

        addViewWidget(Button.builder(Component.literal("Emergency Kill"), button -> {
                    // Clears every override flag and its RPM command together before a single
                    // send, so the sent state has all overrides off at 0 RPM.
                    for (int i = 0; i < emanuelOverrideActive.length; i++) {
                        emanuelOverrideActive[i] = false;
                        emanuelRpmCommands[i] = 0;
                    }
                    sendOverrideCommand();
                    notice = "Manual overrides disabled";
                })
                .bounds(x, y, 110, 20)
                .build());
    }

    private void initTestWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 54;
        addViewWidget(Button.builder(Component.literal(snapshot.mode() == FlightMode.OFF ? "Arm Output" : "Disarm Output"), button -> sendWorkbenchArmToggle())
                .bounds(x, y, 120, 20)
                .build());

        FccGuiControlEntry control = selectedControl(snapshot);
        int controlWidth = 160;
        // Worked layout: columnX = leftPos + 398, maxWidth = 336, startX = leftPos + 422,
        // sliderWidth = 232, so Center starts 10 pixels after the slider at startX + 242 and ends
        // at leftPos + 722.
        int columnX = leftPos + 198 + 18 + controlWidth + 22;
        int maxWidth = 558 - controlWidth - 62;
        int startX = columnX + 24;
        int startY = topPos + 56 + 42 + 130;
        int sliderWidth = maxWidth - 104;
        // The slider gets this screen and the selected control, which may be null; in that case it
        // is shown but inactive.
        ControlValueSlider slider = new ControlValueSlider(startX, startY, sliderWidth, 20, this, control);
        slider.active = control != null;
        addViewWidget(slider);

        Button center = Button.builder(Component.literal("Center"), button -> sendCenterControlValue())
                .bounds(startX + sliderWidth + 10, startY, 58, 20)
                .build();
        center.active = control != null;
        addViewWidget(center);
    }

    private void initShipWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        int y = topPos + 56 + 196;
        // Decides whether the auto-drive, evade and pathfinder buttons are added at all, not just
        // whether they are enabled.
        boolean diagramReady = canUseVehicleControls(snapshot);

        addViewWidget(Button.builder(Component.literal(snapshot.mode() == FlightMode.OFF ? "Arm Output" : "Disarm Output"), button -> sendWorkbenchArmToggle())
                .bounds(x, y, 120, 20)
                .build());

        int smallWidth = 58;
        addViewWidget(Button.builder(Component.literal("Center Steering"), button -> sendCenterShipControls())
                .bounds(x, y + 26, smallWidth, 20)
                .build());
        Button invert = Button.builder(Component.literal("Invert"), button -> {
                    // The lookup runs at click time but uses the snapshot captured when the view
                    // was built, not the latest one.
                    sendToggleControl(findControl(snapshot, "Steering Invert Switch"));
                })
                .bounds(x + smallWidth + 4, y + 26, smallWidth, 20)
                .build();
        invert.active = true;
        addViewWidget(invert);

        addViewWidget(Button.builder(Component.literal("Zero Thrust"), button -> sendZeroShipLift())
                .bounds(x, y + 52, 120, 20)
                .build());

        if (diagramReady) {
            Button autoModes = Button.builder(Component.literal(autoDriveModeButtonLabel(snapshot)), button -> sendCycleAutoDriveMode())
                    .bounds(x, y + 82, 120, 20)
                    .build();
            // The auto-drive button is disabled when the snapshot has no auto-drive mode control,
            // the evade button when no evade radius control is found, and the pathfinder button
            // when no pathfinder computer position is set.
            autoModes.active = hasAnyAutoDriveModeControl(snapshot);
            addViewWidget(autoModes);
            Button evadeRadius = Button.builder(Component.literal(evadeRadiusButtonLabel(snapshot)), button -> sendCycleEvadeRadius())
                    .bounds(x, y + 108, 120, 20)
                    .build();
            evadeRadius.active = findEvadeRadiusControl(snapshot) != null;
            addViewWidget(evadeRadius);
            Button pathfinderSystem = Button.builder(Component.literal(pathfinderSystemsButtonLabel(snapshot)), button -> sendTogglePathfinderSystems())
                    .bounds(x, y + 134, 120, 20)
                    .build();
            pathfinderSystem.active = snapshot.pathfinderComputerPos() != null;
            addViewWidget(pathfinderSystem);
        }
    }

    private void initOtomobilWidgets(FccGuiSnapshot snapshot) {
        int x = leftPos + 766 + 10;
        // Sits lower than the other right-column views (topPos + 210).
        int y = topPos + 56 + 154;
        OtomobilZone zone = selectedOtomobilZone();
        boolean editable = canEditOtomobilDiagram(snapshot);

        addViewWidget(Button.builder(Component.literal(snapshot.mode() == FlightMode.OFF ? "Arm Output" : "Disarm Output"), button -> sendWorkbenchArmToggle())
                .bounds(x, y, 120, 18)
                .build());

        Button assign = Button.builder(Component.literal("Assign Wheel"), button -> sendAssignDeviceToOtomobilZone())
                .bounds(x, y + 24, 120, 18)
                .build();
        // Like the airship layout, assigning needs edit rights, a selected device and a selected
        // zone.
        assign.active = editable && selectedDevice(snapshot) != null && zone != null;
        addViewWidget(assign);

        Button autoSync = Button.builder(Component.literal("Refresh Vehicles"), button -> sendDiagramAutoSync())
                .bounds(x, y + 48, 120, 18)
                .build();
        autoSync.active = editable && !snapshot.groupEntries().isEmpty();
        addViewWidget(autoSync);

        Button reset = Button.builder(Component.literal("Reset Diagrams"), button -> sendResetDiagram())
                .bounds(x, y + 72, 120, 18)
                .build();
        // Reset only needs at least one group; unlike Assign Wheel and Refresh it does not check
        // canEditOtomobilDiagram.
        reset.active = !snapshot.groupEntries().isEmpty();
        addViewWidget(reset);
    }
}
