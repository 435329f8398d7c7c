/*
 * Client-side workbench screen for the flight control computer: it holds which device, group,
 * control and route the player has picked, how far each list is scrolled, and a one-line status
 * notice. Mouse wheel and click handlers map the pointer to a list row and update those indices,
 * then call rebuildViewWidgets so the widgets follow the new selection. The send methods read the
 * current snapshot through snapshotOrEmpty, resolve the selected entries, write an optimistic
 * notice and send one FccWorkbenchActionPacket tagged with menu.containerId. Selection lives only
 * in this screen; every edit is applied by whatever handles the packet.
 */
package com.alsator.flight.screen;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccWorkbenchActionPacket;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.neoforge.network.PacketDistributor;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Tabs of the workbench; each constant carries its display text in label, which often differs
     * from the constant name (E_MANUEL shows "Overrides").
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
     * Controls used by the helm and linked-controller actions; each component may be null when
     * resolveShipControls finds no match, and the centering senders pass that null on with a
     * neutral value of 0.0.
     */
    private record ShipControls(@Nullable FccGuiControlEntry thrust, @Nullable FccGuiControlEntry yaw,
            @Nullable FccGuiControlEntry trim) {}

    /**
     * The screen opens on the TEMPLATE tab; sendDiagramAutoSync applies its layout lock only while
     * this is DIAGRAM.
     */
    private WorkView activeView = WorkView.TEMPLATE;

    /**
     * Edit boxes hold the text sent with rename and create actions; every sender that reads one
     * returns without sending while it is null.
     */
    private EditBox deviceNameBox;
    private EditBox groupNameBox;
    private EditBox groupRenameBox;
    private EditBox controlNameBox;

    /**
     * Positions in the snapshot's device, group, control and route lists; they index the snapshot
     * lists, not the visible rows, so row 0 on screen can be a later entry.
     */
    private int selectedDeviceIndex;
    private int selectedGroupIndex;
    private int selectedControlIndex;
    private int selectedRouteIndex;
    /**
     * First visible row of each list on the Routing tab; changed by handleControlsScroll and read
     * by the clickXxxFrom handlers so clicks hit the row that is drawn.
     */
    private int controlScrollStart;
    private int controlGroupScrollStart;
    private int controlRouteScrollStart;

    /**
     * Status text shown to the player; senders set it before the packet leaves, so it reports that
     * a request was sent, not that it succeeded.
     */
    private String notice = "";

    /**
     * Routes one wheel event on the Routing tab to the list under the pointer and returns true to
     * consume it, or false so the caller can try other handlers. With leftPos and topPos at 0, the
     * control list spans x 212..351, y 112..227, the group list x 212..351, y 266..381, and the
     * route list x 366..741, y 112..381; the tests run in that order and the first hit wins. Page
     * sizes of 4, 4 and 5 rows go to scrollStart with the list length.
     */
    private boolean handleControlsScroll(double mouseX, double mouseY, double scrollY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int sidebarX = leftPos + 198 + 14;
        int toolsY = topPos + 56 + 38;
        int leftColumnWidth = 140;
        int routeX = sidebarX + leftColumnWidth + 14;
        int routeWidth = 516 - leftColumnWidth;

        int controlsListY = toolsY + 18;
        int groupsListY = toolsY + 172;

        int controlsListHeight = 116;
        int groupsListHeight = 116;

        // Each branch bounds its scroll value by the size of the list it scrolls, so a shorter
        // list after a snapshot change still gets a fresh bound on the next wheel event.
        if (inside(mouseX, mouseY, sidebarX, controlsListY, leftColumnWidth, controlsListHeight)) {
            controlScrollStart = scrollStart(controlScrollStart, snapshot.controlEntries().size(), 4, scrollY);
            return true;
        }
        if (inside(mouseX, mouseY, sidebarX, groupsListY, leftColumnWidth, groupsListHeight)) {
            controlGroupScrollStart = scrollStart(controlGroupScrollStart, snapshot.groupEntries().size(), 4, scrollY);
            return true;
        }
        if (inside(mouseX, mouseY, routeX, controlsListY, routeWidth, 270)) {
            // The route list length comes from selectedRoutes, so it depends on which control is
            // currently selected.
            controlRouteScrollStart = scrollStart(controlRouteScrollStart, selectedRoutes(snapshot).size(), 5, scrollY);
            return true;
        }

        return false;
    }

    /**
     * Maps a click to a device row and selects it; the row window comes from the current selection
     * rather than a scroll offset, and rows are 26 px tall.
     */
    private boolean clickDeviceList(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y, int width, int maxVisible) {
        List<FccGuiDeviceEntry> devices = snapshot.deviceEntries();
        int rowHeight = 26;
        int index = clickedListIndex(mouseX, mouseY, x, y, width, maxVisible, devices.size(), selectedDeviceIndex, rowHeight);
        if (index < 0) {
            return false;
        }
        // Evaluated before selectedDeviceIndex changes, so the unsaved-edit check sees the
        // selection being left; when it returns text, that warning replaces the "Device:" notice.
        String unsavedNotice = pendingUnsavedEditNotice(snapshot);
        selectedDeviceIndex = index;
        notice = unsavedNotice != null ? unsavedNotice : "Device: " + trimLabel(devices.get(index).label(), 24);
        rebuildViewWidgets();
        return true;
    }

    /**
     * Same flow as clickDeviceList for the group list; the warning is again taken before
     * selectedGroupIndex moves.
     */
    private boolean clickGroupList(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y, int width, int maxVisible) {
        List<FccGuiGroupEntry> groups = snapshot.groupEntries();
        int rowHeight = 26;
        int index = clickedListIndex(mouseX, mouseY, x, y, width, maxVisible, groups.size(), selectedGroupIndex, rowHeight);
        if (index < 0) {
            return false;
        }
        String unsavedNotice = pendingUnsavedEditNotice(snapshot);
        selectedGroupIndex = index;
        notice = unsavedNotice != null ? unsavedNotice : "Group: " + trimLabel(groups.get(index).label(), 24);
        rebuildViewWidgets();
        return true;
    }

    /**
     * Selecting a control also resets selectedRouteIndex to 0, so an index taken from the previous
     * control's route list does not carry over to the new one.
     */
    private boolean clickControlList(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y, int width, int maxVisible) {
        List<FccGuiControlEntry> controls = snapshot.controlEntries();
        int rowHeight = 26;
        int index = clickedListIndex(mouseX, mouseY, x, y, width, maxVisible, controls.size(), selectedControlIndex, rowHeight);
        if (index < 0) {
            return false;
        }
        String unsavedNotice = pendingUnsavedEditNotice(snapshot);
        selectedControlIndex = index;
        selectedRouteIndex = 0;
        notice = unsavedNotice != null ? unsavedNotice : "Control: " + trimLabel(controls.get(index).label(), 24);
        rebuildViewWidgets();
        return true;
    }

    /**
     * Variant for the scrolled control list on the Routing tab: the row offset is the caller's
     * scrollStart, not the selection. It also resets controlRouteScrollStart because the route
     * list shown next belongs to the new control.
     */
    private boolean clickControlListFrom(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y, int width, int maxVisible, int scrollStart) {
        List<FccGuiControlEntry> controls = snapshot.controlEntries();
        int index = clickedListIndexFrom(mouseX, mouseY, x, y, width, maxVisible, controls.size(), scrollStart, 26);
        if (index < 0) {
            return false;
        }
        String unsavedNotice = pendingUnsavedEditNotice(snapshot);
        selectedControlIndex = index;
        selectedRouteIndex = 0;
        controlRouteScrollStart = 0;
        notice = unsavedNotice != null ? unsavedNotice : "Control: " + trimLabel(controls.get(index).label(), 24);
        rebuildViewWidgets();
        return true;
    }

    /**
     * Scrolled counterpart of clickGroupList; unlike the control variant it leaves route state
     * untouched, since only the group selection changes.
     */
    private boolean clickGroupListFrom(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y, int width, int maxVisible, int scrollStart) {
        List<FccGuiGroupEntry> groups = snapshot.groupEntries();
        int index = clickedListIndexFrom(mouseX, mouseY, x, y, width, maxVisible, groups.size(), scrollStart, 26);
        if (index < 0) {
            return false;
        }
        String unsavedNotice = pendingUnsavedEditNotice(snapshot);
        selectedGroupIndex = index;
        notice = unsavedNotice != null ? unsavedNotice : "Group: " + trimLabel(groups.get(index).label(), 24);
        rebuildViewWidgets();
        return true;
    }

    /**
     * Picks a route row, using 22 px rows and passing 0 as the current index to clickedListIndex.
     * No unsaved-edit check runs here, so the notice is always the route label.
     */
    private boolean clickRouteList(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y, int width, int maxVisible) {
        List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);
        int rowHeight = 22;
        int index = clickedListIndex(mouseX, mouseY, x, y, width, maxVisible, routes.size(), 0, rowHeight);
        if (index < 0) {
            return false;
        }
        selectedRouteIndex = index;
        notice = "Route: " + trimLabel(routes.get(index).targetLabel(), 24);
        rebuildViewWidgets();
        return true;
    }

    /**
     * Converts a pointer position into a list index, or -1. Rows repeat every rowHeight + 4 px,
     * and the 4 px gap below each row is a miss. With rowHeight 26, mouseY - y = 65 gives row 2
     * (65 / 30); 65 < 2 * 30 + 26 = 86, so it hits. At 57 it gives row 1, but 57 >= 30 + 26 = 56,
     * so the click fell in the gap and returns -1. Empty lists and clicks left of, right of or
     * above the list always miss.
     */
    private int clickedListIndex(double mouseX, double mouseY, int x, int y, int width, int maxVisible, int itemCount, int currentIndex, int rowHeight) {
        if (itemCount <= 0 || mouseX < x || mouseX >= x + width || mouseY < y) {
            return -1;
        }
        int row = (int) ((mouseY - y) / (rowHeight + 4));
        if (row < 0 || row >= maxVisible || mouseY >= y + row * (rowHeight + 4) + rowHeight) {
            return -1;
        }
        // The visible window is derived from the currently selected entry
        int index = visibleStartIndex(currentIndex, itemCount, maxVisible) + row;
        // The row offset can pass the end of a short list, so the final bounds check turns such
        // clicks into -1 instead of an out-of-range index.
        return index >= 0 && index < itemCount ? index : -1;
    }

    /**
     * Same hit test as clickedListIndex, but the window starts at the caller's scroll value after
     * clampScrollStart, matching what the scrolled lists draw.
     */
    private int clickedListIndexFrom(double mouseX, double mouseY, int x, int y, int width, int maxVisible, int itemCount, int start, int rowHeight) {
        if (itemCount <= 0 || mouseX < x || mouseX >= x + width || mouseY < y) {
            return -1;
        }
        int row = (int) ((mouseY - y) / (rowHeight + 4));
        if (row < 0 || row >= maxVisible || mouseY >= y + row * (rowHeight + 4) + rowHeight) {
            return -1;
        }
        int index = clampScrollStart(start, itemCount, maxVisible) + row;
        return index >= 0 && index < itemCount ? index : -1;
    }

    /**
     * The rename text is sent as typed; this screen trims nothing and applies no length limit
     * before the packet.
     */
    private void sendDeviceRename() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiDeviceEntry device = selectedDevice(snapshot);
        if (device == null || deviceNameBox == null) {
            return;
        }
        notice = "Device rename sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.RENAME_DEVICE, device.id(), null, deviceNameBox.getValue()));
    }

    private void sendCycleDeviceCategory() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiDeviceEntry device = selectedDevice(snapshot);
        if (device == null) {
            return;
        }
        notice = "Device category sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.CYCLE_DEVICE_CATEGORY, device.id(), null, ""));
    }

    /**
     * The create action carries no ids, only the group name text.
     */
    private void sendCreateGroup() {
        if (groupNameBox == null) {
            return;
        }
        notice = "Group create sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.CREATE_GROUP, null, null, groupNameBox.getValue()));
    }

    private void sendGroupRename() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiGroupEntry group = selectedGroup(snapshot);
        if (group == null || groupRenameBox == null) {
            return;
        }
        notice = "Group rename sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.RENAME_GROUP, group.id(), null, groupRenameBox.getValue()));
    }

    /**
     * Returns without a notice while the selected group still has devices, so deletion is only
     * requested for empty groups.
     */
    private void sendDeleteGroup() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiGroupEntry group = selectedGroup(snapshot);
        if (group == null || group.deviceCount() > 0) {
            return;
        }
        notice = "Group delete sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.DELETE_GROUP, group.id(), null, ""));
    }

    /**
     * The packet carries the device id first and the group id second; the unassign sender uses the
     * same order.
     */
    private void sendAssignDeviceToGroup() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiDeviceEntry device = selectedDevice(snapshot);
        FccGuiGroupEntry group = selectedGroup(snapshot);
        if (device == null || group == null) {
            return;
        }
        notice = "Device added to group";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.ASSIGN_DEVICE_TO_GROUP, device.id(), group.id(), ""));
    }

    private void sendUnassignDeviceFromGroup() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiDeviceEntry device = selectedDevice(snapshot);
        FccGuiGroupEntry group = selectedGroup(snapshot);
        if (device == null || group == null) {
            return;
        }
        notice = "Device removed from group";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.UNASSIGN_DEVICE_FROM_GROUP, device.id(), group.id(), ""));
    }

    /**
     * The layout lock is checked before anything else and always sets its notice. A missing device
     * or zone then returns silently and keeps the previous notice.
     */
    private void sendAssignDeviceToDiagramZone() {
        if (!canEditShipDiagram(snapshotOrEmpty())) {
            notice = "Airship Layout locked by active Ground Layout";
            return;
        }
        FccGuiDeviceEntry device = selectedDevice(snapshotOrEmpty());
        DiagramZone zone = selectedDiagramZone();
        if (device == null || zone == null) {
            return;
        }
        notice = trimLabel(device.label(), 14) + " -> " + trimLabel(zone.label, 14) + " + cockpit";
        // The zone key goes in the text argument; the ground layout sender below uses the same
        // action and tells the layouts apart only by the key.
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.ASSIGN_DEVICE_TO_DIAGRAM_ZONE, device.id(), null, zone.key));
    }

    /**
     * Any payloadRole other than "DROP" shows the bomb bay notice, but the role string itself is
     * forwarded unchanged.
     */
    private void sendAssignPayloadLink(String payloadRole) {
        FccGuiDeviceEntry device = selectedDevice(snapshotOrEmpty());
        if (!isRedstoneLinkDevice(device)) {
            notice = "Select a LINK row first";
            return;
        }
        notice = "DROP".equals(payloadRole) ? "Bomb Drop link defined" : "Bomb Bay link defined";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.ASSIGN_PAYLOAD_LINK, device.id(), null, payloadRole));
    }

    private void sendAssignDeviceToOtomobilZone() {
        FccGuiDeviceEntry device = selectedDevice(snapshotOrEmpty());
        OtomobilZone zone = selectedOtomobilZone();
        if (device == null || zone == null) {
            return;
        }
        notice = trimLabel(device.label(), 14) + " -> " + trimLabel(zone.label, 14) + " + vehicle";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.ASSIGN_DEVICE_TO_DIAGRAM_ZONE, device.id(), null, zone.key));
    }

    private void sendDiagramAutoSync() {
        // The lock only blocks this request while the Airship Layout tab is open; from other tabs
        // the refresh is sent even when canEditShipDiagram is false.
        if (!canEditShipDiagram(snapshotOrEmpty()) && activeView == WorkView.DIAGRAM) {
            notice = "Airship Layout locked by active Ground Layout";
            return;
        }
        notice = "Cockpit refresh sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.SYNC_DIAGRAM_COCKPIT, null, null, ""));
    }

    /**
     * Sent without confirmation or a selection check.
     */
    private void sendResetDiagram() {
        notice = "Diagram reset sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.RESET_DIAGRAM, null, null, ""));
    }

    private void sendCreateControl() {
        if (controlNameBox == null) {
            return;
        }
        notice = "Control create sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.CREATE_CONTROL, null, null, controlNameBox.getValue()));
    }

    /**
     * Uses the same controlNameBox as sendCreateControl, so one text field serves both create and
     * rename.
     */
    private void sendControlRename() {
        FccGuiControlEntry control = selectedControl(snapshotOrEmpty());
        if (control == null || controlNameBox == null) {
            return;
        }
        notice = "Control rename sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.RENAME_CONTROL, control.id(), null, controlNameBox.getValue()));
    }

    private void sendCycleControlWidget() {
        FccGuiControlEntry control = selectedControl(snapshotOrEmpty());
        if (control == null) {
            return;
        }
        notice = "Control type sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.CYCLE_CONTROL_WIDGET, control.id(), null, ""));
    }

    private void sendDeleteControl() {
        FccGuiControlEntry control = selectedControl(snapshotOrEmpty());
        if (control == null) {
            return;
        }
        notice = "Control delete sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.DELETE_CONTROL, control.id(), null, ""));
    }

    /**
     * Every route added here is created with the output argument "RPM_DELTA"; sendCycleRouteOutput
     * is the way to change it afterwards.
     */
    private void sendAddRouteToControl() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        FccGuiControlEntry control = selectedControl(snapshot);
        FccGuiGroupEntry group = selectedGroup(snapshot);
        if (control == null || group == null) {
            return;
        }
        notice = "Route add sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.ADD_ROUTE_TO_CONTROL, control.id(), group.id(), "RPM_DELTA"));
    }

    private void sendDeleteRoute() {
        FccGuiRouteEntry route = selectedRouteOrNull(snapshotOrEmpty());
        if (route == null) {
            return;
        }
        notice = "Route delete sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.DELETE_ROUTE, route.id(), null, ""));
    }

    private void sendCycleRouteOutput() {
        FccGuiRouteEntry route = selectedRouteOrNull(snapshotOrEmpty());
        if (route == null) {
            return;
        }
        notice = "Route output sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.CYCLE_ROUTE_OUTPUT, route.id(), null, ""));
    }

    /**
     * Sets the notice and delegates, so the UUID overload below can send a toggle without touching
     * the notice or the selection.
     */
    private void sendToggleRouteInvert() {
        FccGuiRouteEntry route = selectedRouteOrNull(snapshotOrEmpty());
        if (route == null) {
            return;
        }
        notice = "Route direction sent";
        sendToggleRouteInvert(route.id());
    }

    private void sendToggleRouteInvert(UUID routeId) {
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.TOGGLE_ROUTE_INVERT, routeId, null, ""));
    }

    /**
     * Formats delta with Locale.ROOT so the decimal separator is always a dot whatever the client
     * language: 0.05 becomes "0.05", -0.1 becomes "-0.10", and 0.125 rounds half-up to "0.13". A
     * delta of exactly 0 shows "Route scale down".
     */
    private void sendAdjustRouteScale(double delta) {
        FccGuiRouteEntry route = selectedRouteOrNull(snapshotOrEmpty());
        if (route == null) {
            return;
        }
        notice = delta > 0.0D ? "Route scale up" : "Route scale down";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.ADJUST_ROUTE_SCALE, route.id(), null, String.format(Locale.ROOT, "%.2f", delta)));
    }

    private void sendApplyZeppelinTemplate() {
        notice = "Zeppelin template sent";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.APPLY_ZEPPELIN_TEMPLATE, null, null, ""));
    }

    /**
     * The row number travels as decimal text; no notice is set and nothing checks the range before
     * sending.
     */
    private void sendToggleRackRowMode(int row) {
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.TOGGLE_RACK_ROW_MODE, null, null, String.valueOf(row)));
    }

    private void sendCenterControlValue() {
        FccGuiControlEntry control = selectedControl(snapshotOrEmpty());
        if (control == null) {
            return;
        }
        notice = "Control centered";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(menu.containerId, FccWorkbenchActionPacket.Action.CENTER_CONTROL_VALUE, control.id(), null, ""));
    }

    /**
     * Centers yaw and trim but not thrust; the notice is written after both sends.
     */
    private void sendCenterShipControls() {
        ShipControls shipControls = resolveShipControls(snapshotOrEmpty());
        FccGuiControlEntry yaw = shipControls.yaw();
        FccGuiControlEntry trim = shipControls.trim();
        sendControlValue(yaw, yaw == null ? 0.0D : yaw.neutralValue(), false);
        sendControlValue(trim, trim == null ? 0.0D : trim.neutralValue(), false);
        notice = "Ship wheels centered";
    }

    /**
     * Centers yaw and thrust, leaving trim as it is; each missing control is passed on as null
     * with 0.0.
     */
    private void sendCenterLinkedControllerSpringControls() {
        ShipControls shipControls = resolveShipControls(snapshotOrEmpty());
        FccGuiControlEntry yaw = shipControls.yaw();
        FccGuiControlEntry thrust = shipControls.thrust();
        sendControlValue(yaw, yaw == null ? 0.0D : yaw.neutralValue(), false);
        sendControlValue(thrust, thrust == null ? 0.0D : thrust.neutralValue(), false);
        notice = "Linked springs centered";
    }

}
