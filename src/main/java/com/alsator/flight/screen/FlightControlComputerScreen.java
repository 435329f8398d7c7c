/*
 * A client-side container screen for a flight control computer, drawn on a fixed 920 by 520 canvas
 * split into dock, main, inspector, deck and status panels. Work is grouped into stations, each
 * owning one or more views. Server snapshots arrive through onSnapshot, which refreshes cached
 * mode, sensor availability, calibration state and a workbench signature; any change rebuilds the
 * view widgets, or postpones the rebuild while a name box or slider is in use. Telemetry through
 * onTelemetry resizes the per-prop override arrays. Static fields carry the last station and view
 * across screen instances.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Canvas size, assigned to imageWidth and imageHeight in the constructor; every panel position
     * below is measured from the canvas origin.
     */
    private static final int W = 920;
    private static final int H = 520;
    private static final int MARGIN = 14;
    private static final int TITLE_Y = 9;
    private static final int NAV_Y = 28;
    private static final int NAV_H = 20;
    /**
     * The help button ends at 888 + 18 = 906, which is W - MARGIN, so it sits flush with the right
     * margin.
     */
    private static final int HELP_X = 888;
    private static final int HELP_Y = 6;
    private static final int HELP_SIZE = 18;

    private static final int DOCK_X = MARGIN;
    /**
     * Panels start at y 56, which is 8 px below the navigation strip (NAV_Y 28 + NAV_H 20 = 48).
     */
    private static final int DOCK_Y = 56;
    private static final int DOCK_W = 174;
    private static final int DOCK_H = 276;

    /**
     * Derived as 14 + 174 + 10 = 198, leaving a 10 px gap after the dock.
     */
    private static final int MAIN_X = DOCK_X + DOCK_W + 10;
    private static final int MAIN_Y = 56;
    private static final int MAIN_W = 558;
    /**
     * The main panel ends at 56 + 336 = 392, which leaves a 6 px gap before the deck row at 398.
     */
    private static final int MAIN_H = 336;

    /**
     * INSPECT_X works out to 198 + 558 + 10 = 766, so INSPECT_W = 920 - 14 - 766 = 140 and the
     * inspector fills the space up to the right margin.
     */
    private static final int INSPECT_X = MAIN_X + MAIN_W + 10;
    private static final int INSPECT_Y = 56;
    private static final int INSPECT_W = W - MARGIN - INSPECT_X;
    private static final int INSPECT_H = 336;

    private static final int DECK_X = MARGIN;
    /**
     * The deck row ends at 398 + 108 = 506, which is H - MARGIN.
     */
    private static final int DECK_Y = 398;
    private static final int DECK_W = 188;
    private static final int DECK_H = 108;

    /**
     * STATUS_X = 14 + 188 + 10 = 212, so STATUS_W = 920 - 14 - 212 = 694 and the status panel
     * fills the rest of the bottom row.
     */
    private static final int STATUS_X = DECK_X + DECK_W + 10;
    private static final int STATUS_Y = 398;
    private static final int STATUS_W = W - MARGIN - STATUS_X;
    private static final int STATUS_H = 108;

    private static final int ROW_H = 26;
    private static final int ROW_GAP = 4;
    private static final int SMALL_ROW_H = 22;
    private static final int DEVICE_ROWS = 9;
    private static final int GROUP_ROWS = 8;
    private static final int CONTROL_ROWS = 8;
    private static final int ROUTE_ROWS = 7;
    // Visible rows in the control-workbench panels.
    private static final int CONTROL_LIST_ROWS = 4;
    private static final int CONTROL_GROUP_ROWS = 4;
    private static final int CONTROL_ROUTE_ROWS = 5;

    /**
     * Eight 52 px switches with 2 px gaps span 8 * 52 + 7 * 2 = 430 px in one row.
     */
    private static final int SHIP_SWITCH_COLUMNS = 8;
    private static final int SHIP_SWITCH_W = 52;
    private static final int SHIP_SWITCH_H = 20;
    private static final int SHIP_SWITCH_GAP = 2;
    private static final int SHIP_SAFETY_SWITCH_H = 18;
    private static final int BOMB_PANEL_H = 62;

    private static final int SHIP_THROTTLE_Y = 104;
    private static final int SHIP_THROTTLE_H = 108;

    /**
     * Colours are ARGB ints. The backgrounds carry a partial alpha byte, while borders, text and
     * status colours are fully opaque (0xFF).
     */
    private static final int SCREEN_BG = 0xE60B0F14;
    private static final int FRAME_BG = 0xF0111720;
    private static final int PANEL_BG = 0xF0151D28;
    private static final int PANEL_ALT = 0xF01A2632;
    private static final int PANEL_HDR = 0xF0202A36;
    private static final int CARD_BG = 0xF0182430;
    private static final int CARD_HOVER = 0xF0233342;
    private static final int CARD_ACTIVE = 0xF02B4054;
    private static final int SLOT_BG = 0xAA1D2B38;
    private static final int BORDER = 0xFF53718A;
    private static final int SOFT_BORDER = 0x664A6278;
    private static final int TEXT = 0xFFE4EEF8;
    private static final int DIM = 0xFF8CA1B4;
    private static final int MUTED = 0xFF53677A;
    private static final int ACCENT = 0xFFFFDD55;
    private static final int CYAN = 0xFF62D5FF;
    private static final int OK_GREEN = 0xFF6EE7A8;
    private static final int WARN = 0xFFFFB454;
    private static final int BAD = 0xFFFF6B6B;

    /**
     * Upper bound for wheel RPM. It is the starting value of emanuelSliderRpmMax, and onTelemetry
     * writes it back on every packet.
     */
    private static final int VEHICLE_MAX_WHEEL_RPM = 256;
    private static final String AUTO_EVADE_RADIUS_LABEL = "Evade Radius Dial";
    private static final String AUTO_APPROACH_DISTANCE_LABEL = "Approach Distance Dial";
    private static final String AUTO_ANNOUNCE_INTERVAL_LABEL = "Announcement Interval Dial";
    private static final String AUTO_REVERSE_TIME_LABEL = "Reverse Time Dial";
    /**
     * Each dial offers only these discrete values, listed in ascending order.
     */
    private static final double[] AUTO_EVADE_RADIUS_STEPS = { 12.0, 18.0, 24.0, 30.0, 36.0 };
    private static final double[] AUTO_APPROACH_DISTANCE_STEPS = { 100.0, 150.0, 200.0, 300.0, 500.0, 800.0 };
    private static final double[] AUTO_ANNOUNCE_INTERVAL_STEPS = { 50.0, 100.0, 200.0, 250.0, 500.0, 1000.0 };
    private static final double[] AUTO_REVERSE_TIME_STEPS = { 2.0, 3.0, 4.0, 5.0, 7.0, 10.0 };
    /**
     * Parallel to LINKED_CONTROLLER_ACTIONS: entry i names the key for action i (for example
     * "SPACE" at index 4 pairs with "Levitation Up"). Both arrays must keep the same length and
     * order.
     */
    private static final String[] LINKED_CONTROLLER_KEYS = {
            "W", "S", "A", "D", "SPACE", "SHIFT", "BAY", "DROP"
    };
    private static final String[] LINKED_CONTROLLER_ACTIONS = {
            "Thrust Up", "Thrust Down / Reverse", "Wheel Left", "Wheel Right",
            "Levitation Up", "Levitation Down", "Bay Open Toggle", "Bomb Drop Hold"
    };

    /**
     * Views shown inside a station. The label is the display text and does not always match the
     * constant name.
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
        WorkView(String label) { this.label = label; }
    }

    /**
     * Groups views into navigation stations. Each of the eleven views appears in exactly one
     * station, and the first listed view is the station's default.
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
         * Relies on every station listing at least one view; an empty list would throw here.
         */
        private WorkView defaultView() { return views[0]; }

        /**
         * Linear identity scan. applyInitialStation uses it to reject a remembered view that does
         * not belong to the remembered station.
         */
        private boolean contains(WorkView view) {
            for (WorkView candidate : views) {
                if (candidate == view) return true;
            }
            return false;
        }
    }

    /**
     * The active pair is expected to satisfy activeStation.contains(activeView). Both start on the
     * setup starter view.
     */
    private WorkStation activeStation = WorkStation.SETUP;
    private WorkView activeView = WorkView.TEMPLATE;
    /**
     * Makes applyInitialStation run once per instance, so a later init() call keeps the station
     * the user is on.
     */
    private boolean stationInitialized;
    // Static so a reopened screen (a new instance) can return to the last used station and view.
    @Nullable private static WorkStation lastStation;
    @Nullable private static WorkView lastView;

    private final List<AbstractWidget> viewWidgets = new ArrayList<>();

    private EditBox deviceNameBox;
    private EditBox groupNameBox;
    private EditBox groupRenameBox;
    private EditBox controlNameBox;

    /**
     * Selection indices into the snapshot's lists, one per view that has a selectable list.
     */
    private int selectedDeviceIndex;
    private int selectedGroupIndex;
    private int selectedDiagramZoneIndex;
    private int selectedOtomobilZoneIndex;
    private int selectedControlIndex;
    private int selectedRouteIndex;
    private int selectedEmanuelIndex;
    /**
     * A value of -1 means no row hint is set.
     */
    private int selectedEmanuelRowHint = -1;
    /**
     * Parallel per-prop arrays with one entry per prop bound in telemetry. They start empty, and
     * onTelemetry resizes them whenever the count changes.
     */
    private boolean[] emanuelOverrideActive = new boolean[0];
    private int[] emanuelRpmCommands = new int[0];
    private int emanuelSliderRpmMax = VEHICLE_MAX_WHEEL_RPM;

    private int controlScrollStart;
    private int controlGroupScrollStart;
    private int controlRouteScrollStart;

    /**
     * Compared against workbenchSignature(s) on each snapshot to detect a workbench change; init()
     * seeds it before the first snapshot arrives.
     */
    private String lastWorkbenchSignature = "";
    private String notice = "";
    private String latchedWarning = "";
    private long warningLatchUntilMs = 0L;
    private String lastNoticeSeen = "";
    private long noticeSetAtMs = 0L;
    /**
     * Set when onSnapshot saw a change but postponed the rebuild because an edit box was focused
     * or a slider was being dragged.
     */
    private boolean pendingViewRebuild;
    private long helmFrameNanos;
    private float helmWheelDisplay;
    /**
     * A one-element array works as a mutable cell, so a method receiving it can update the
     * velocity in place. The same pattern holds for the throttle and trim velocities.
     */
    private final float[] helmWheelVel = new float[1];
    private float helmThrottleDisplay;
    private final float[] helmThrottleVel = new float[1];
    private float helmTrimDisplay;
    private final float[] helmTrimVel = new float[1];
    private boolean helmArmedSeen;
    private boolean helmArmedInit;
    /**
     * Long.MIN_VALUE stands for no recorded arming change yet.
     */
    private long helmArmedChangeMs = Long.MIN_VALUE;
    /**
     * Notice lifetime: 4000 ms, i.e. 4 seconds.
     */
    private static final long NOTICE_TTL_MS = 4000L;
    /**
     * Screen rectangle paired with the tooltip lines to show over it.
     */
    private record TooltipHotspot(int x, int y, int w, int h, List<Component> lines) { }
    private final List<TooltipHotspot> tooltipHotspots = new ArrayList<>();
    @Nullable private OperateProfile manualOperateProfile;
    private boolean helpOpen;
    /**
     * Cached values from the previous snapshot. onSnapshot compares against them to decide whether
     * a rebuild is needed.
     */
    private FlightMode lastServerMode;
    private EnumSet<SensorRequirement> lastAvail = EnumSet.noneOf(SensorRequirement.class);
    private int lastCalState;

    private ShipDrag shipDrag = ShipDrag.NONE;
    @Nullable private FccGuiControlEntry shipDragControl;
    /** Momentary control currently held down from this screen, if any. */
    @Nullable private UUID heldMomentaryControlId;

    /**
     * Setting imageWidth and imageHeight to the canvas lets AbstractContainerScreen centre leftPos
     * and topPos on the whole 920x520 layout. The label Y positions are set to 0.
     */
    public FlightControlComputerScreen(FlightControlComputerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = W;
        imageHeight = H;
        titleLabelY = 0;
        inventoryLabelY = 0;
    }

    /**
     * The order matters. super.init() sets the screen origin; the station is chosen before
     * syncMenuViewState so the menu sees the chosen view; and the cached baselines are filled
     * before the first onSnapshot, so that call does not register a spurious change.
     */
    @Override
    protected void init() {
        super.init();
        FccGuiSnapshot s = snapshotOrEmpty();
        applyInitialStation(s);
        menu.setClientRedstoneRowMask(s.redstoneRowMask());
        syncMenuViewState();
        lastServerMode = s.mode();
        lastAvail = sensorCopy(s);
        lastCalState = s.calStateOrdinal();
        lastWorkbenchSignature = workbenchSignature(s);
        rebuildViewWidgets();
    }

    /**
     * Picks the opening view. With no devices, controls or groups it goes to the setup starter.
     * Otherwise it restores the remembered pair if that pair is consistent, and falls back to the
     * Operate helm. For example, deviceCount 2 with no remembered view gives OPERATE/SHIP.
     */
    private void applyInitialStation(FccGuiSnapshot s) {
        if (stationInitialized) return;
        stationInitialized = true;
        boolean hasCies = s.deviceCount() > 0 || s.controlCount() > 0 || s.groupCount() > 0;
        if (!hasCies) {
            activeStation = WorkStation.SETUP;
            activeView = WorkView.TEMPLATE;
            return;
        }
        if (lastStation != null && lastView != null && lastStation.contains(lastView)) {
            activeStation = lastStation;
            activeView = lastView;
            return;
        }
        activeStation = WorkStation.OPERATE;
        activeView = WorkView.SHIP;
    }

    /**
     * Saves the current pair in the static fields so the next screen instance can reopen it.
     */
    private void rememberStation() {
        lastStation = activeStation;
        lastView = activeView;
    }

    /**
     * Takes a new snapshot. All four change flags are computed before the cached values are
     * overwritten; swapping that order would hide every change. The caches are updated even when
     * the rebuild is postponed.
     */
    public void onSnapshot(FccGuiSnapshot s) {
        menu.setClientRedstoneRowMask(s.redstoneRowMask());
        syncMenuViewState();
        boolean modeChanged = s.mode() != lastServerMode;
        boolean calChanged = s.calStateOrdinal() != lastCalState;
        EnumSet<SensorRequirement> avail = sensorCopy(s);
        boolean availChanged = !lastAvail.equals(avail);
        String signature = workbenchSignature(s);
        boolean sigChanged = !signature.equals(lastWorkbenchSignature);

        lastServerMode = s.mode();
        lastAvail = avail;
        lastCalState = s.calStateOrdinal();
        lastWorkbenchSignature = signature;

        if (sigChanged || modeChanged || calChanged || availChanged) {
            // Defer the rebuild while a name box is being edited or a slider is being dragged.
            if (!isWorkbenchEditFocused() && !isSliderDragActive()) {
                rebuildViewWidgets();
            } else {
                pendingViewRebuild = true;
            }
        }
    }

    /**
     * Resizes the override arrays to propBoundCount and keeps the overlapping prefix. For example,
     * going from 3 to 5 keeps entries 0-2 and adds entries 3-4 as false and 0 RPM; going from 5 to
     * 2 keeps only entries 0-1.
     */
    public void onTelemetry(FccTelemetryPacket t) {
        int prepared = t.propBoundCount();
        if (emanuelOverrideActive.length != prepared) {
            boolean[] nextActive = new boolean[prepared];
            int[] nextRpm = new int[prepared];
            if (emanuelOverrideActive.length > 0) {
                System.arraycopy(emanuelOverrideActive, 0, nextActive, 0, Math.min(emanuelOverrideActive.length, prepared));
                System.arraycopy(emanuelRpmCommands, 0, nextRpm, 0, Math.min(emanuelRpmCommands.length, prepared));
            }
            emanuelOverrideActive = nextActive;
            emanuelRpmCommands = nextRpm;
        }
        // The override slider range is always the fixed wheel RPM cap.
        emanuelSliderRpmMax = VEHICLE_MAX_WHEEL_RPM;
    }

    /**
     * Each box is null-checked because it exists only after a view has created it.
     */
    private boolean isWorkbenchEditFocused() {
        return (deviceNameBox != null && deviceNameBox.isFocused())
                || (groupNameBox != null && groupNameBox.isFocused())
                || (groupRenameBox != null && groupRenameBox.isFocused())
                || (controlNameBox != null && controlNameBox.isFocused());
    }

    /**
     * True only while a mouse drag is in progress and the focused widget is a slider.
     */
    private boolean isSliderDragActive() {
        return isDragging() && getFocused() instanceof AbstractSliderButton;
    }

    /**
     * Returns a notice when a focused name box holds typed text that has not been applied,
     * or null when there is nothing to discard.
     */
    @Nullable
    private String pendingUnsavedEditNotice(FccGuiSnapshot s) {
        if (deviceNameBox != null && deviceNameBox.isFocused()) {
            FccGuiDeviceEntry sel = selectedDevice(s);
            String typed = deviceNameBox.getValue().trim();
            if (!typed.isEmpty() && (sel == null || !typed.equals(sel.label()))) {
                return "Typed device name discarded (use Rename Device to apply)";
            }
        }
        if (groupRenameBox != null && groupRenameBox.isFocused()) {
            FccGuiGroupEntry sel = selectedGroup(s);
            String typed = groupRenameBox.getValue().trim();
            if (!typed.isEmpty() && (sel == null || !typed.equals(sel.label()))) {
                return "Typed group name discarded (use Rename to apply)";
            }
        }
        if (controlNameBox != null && controlNameBox.isFocused()) {
            FccGuiControlEntry sel = selectedControl(s);
            String typed = controlNameBox.getValue().trim();
            if (!typed.isEmpty() && (sel == null || !typed.equals(sel.label()))) {
                return "Typed control name discarded (use Rename to apply)";
            }
        }
        if (groupNameBox != null && groupNameBox.isFocused()
                && !groupNameBox.getValue().trim().isEmpty()) {
            return "Typed group name discarded (use Create Group to apply)";
        }
        return null;
    }

    /**
     * Which helm control a drag is adjusting; NONE means no drag is in progress.
     */
    private enum ShipDrag { NONE, YAW, LIFT, TRIM }

    private enum AutoDriveMode {
        OFF("Off"),
        FALLBACK("All"),
        NAV_TABLE("Nav"),
        PATHFINDER("PF");
        private final String label;
        AutoDriveMode(String label) { this.label = label; }
    }

    private enum OperateProfile {
        AIRSHIP("Zeplin/Balloon"),
        GROUND("Ground Vehicle");
        private final String label;
        OperateProfile(String label) { this.label = label; }
    }

    /**
     * Each of the three helm controls is nullable, so any of them may be missing independently.
     */
    private record ShipControls(
            @Nullable FccGuiControlEntry thrust,
            @Nullable FccGuiControlEntry yaw,
            @Nullable FccGuiControlEntry trim) { }

    private record OperateProfileState(
            @Nullable OperateProfile profile,
            boolean manual,
            boolean hybrid,
            int airshipDevices,
            int groundDevices,
            String reason) { }

    private record VehicleWheelPreview(OtomobilZone zone, int rpm, boolean invert, int deviceCount, int steerSignal) { }

    private record VehiclePreview(List<VehicleWheelPreview> wheels, String resolvedModeLabel, boolean runtimeResolved) { }

    private record RouteMapBounds(int minX, int maxX, int minZ, int maxZ) { }

    private enum VehicleSteerModePreview { FRONT, ALL_WHEEL, CRAB }

    /**
     * Airship diagram zones. Each constant holds a key equal to its constant name, short and full
     * labels, a colour, a layout rectangle (x, y, width, height) and alias phrases used for
     * matching. For example, FRONT_MAIN_THRUST covers 86x24 at (118, 18).
     */
    private enum DiagramZone {
        FRONT_MAIN_THRUST("FRONT_MAIN_THRUST", "Front Main", "Front Main Thrust", CYAN, 118, 18, 86, 24,
                "front thrust", "fore thrust", "nose thrust"),
        BACK_MAIN_THRUST("BACK_MAIN_THRUST", "Back Main", "Back Main Thrust", WARN, 108, 224, 106, 24,
                "rear thrust", "back thrust", "aft thrust"),
        MAIN_THRUST("MAIN_THRUST", "Main Thrust", "Main Thrust", ACCENT, 121, 54, 80, 28,
                "thrust", "thrust props", "main engine"),
        LEFT_THRUST("LEFT_THRUST", "Left Thrust", "Left Thrust", 0xFF39C8FF, 16, 126, 88, 28,
                "left props", "left propellers", "port thrust"),
        RIGHT_THRUST("RIGHT_THRUST", "Right Thrust", "Right Thrust", WARN, 218, 126, 88, 28,
                "right props", "right propellers", "starboard thrust"),
        LEFT_PROPELLERS("LEFT_PROPELLERS", "Left Props", "Left Propellers", 0xFF58A6FF, 28, 82, 78, 26,
                "left propeller bank", "port propellers"),
        RIGHT_PROPELLERS("RIGHT_PROPELLERS", "Right Props", "Right Propellers", 0xFFFF9F6E, 216, 82, 78, 26,
                "right propeller bank", "starboard propellers"),
        UPWARD_LEVITATION("UPWARD_LEVITATION", "Lift", "Upward / Levitation", OK_GREEN, 116, 102, 90, 28,
                "lift props", "levitation", "upward propellers", "up thrust"),
        DOWNWARD_DESCENSION("DOWNWARD_DESCENSION", "Descend", "Downward / Descension", 0xFFB48CFF, 116, 160, 90, 28,
                "downward propellers", "descension", "down thrust"),
        STEAM_BURNER("STEAM_BURNER", "Vent/Burner", "Steam Vent / Burner", BAD, 110, 134, 102, 20,
                "steam vent", "hot air burner", "burner"),
        LEFT_MAIN_FLAP("LEFT_MAIN_FLAP", "L Flap", "Left Main Flap", 0xFF82D9A0, 22, 160, 82, 18,
                "left flap", "port flap", "left wing flap", "main flap left"),
        RIGHT_MAIN_FLAP("RIGHT_MAIN_FLAP", "R Flap", "Right Main Flap", 0xFFFFB88A, 218, 160, 82, 18,
                "right flap", "starboard flap", "right wing flap", "main flap right"),
        FINS("FINS", "Fins", "Fins", 0xFF55E0A0, 106, 198, 110, 20,
                "control surfaces", "vector bearings", "bearing fins"),
        LEFT_ELEVATOR("LEFT_ELEVATOR", "L Elev", "Left Elevator", 0xFFAED6F1, 30, 224, 72, 18,
                "left elevator", "port elevator", "left tail flap", "elevator left"),
        RIGHT_ELEVATOR("RIGHT_ELEVATOR", "R Elev", "Right Elevator", 0xFFFFD59E, 220, 224, 72, 18,
                "right elevator", "starboard elevator", "right tail flap", "elevator right"),
        AUX_BOOST("AUX_BOOST", "Aux Boost", "Aux / Boost", 0xFFD4AF37, 110, 253, 102, 20,
                "aux thrust", "boost", "auxiliary thrust");

        private final String key;
        private final String shortLabel;
        private final String label;
        private final int color;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final String[] aliases;

        DiagramZone(String key, String shortLabel, String label, int color,
                    int x, int y, int width, int height, String... aliases) {
            this.key = key;
            this.shortLabel = shortLabel;
            this.label = label;
            this.color = color;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.aliases = aliases;
        }

        /**
         * Passes the token and each candidate through normalizeDiagramToken and compares the
         * results. It tests the key, then the label, then each alias, and returns on the first
         * equal pair.
         */
        private boolean matches(String token) {
            String normalized = normalizeDiagramToken(token);
            if (normalized.equals(normalizeDiagramToken(key)) || normalized.equals(normalizeDiagramToken(label))) {
                return true;
            }
            for (String alias : aliases) {
                if (normalized.equals(normalizeDiagramToken(alias))) return true;
            }
            return false;
        }

        /**
         * Appends " Switch" to the full label, so FINS yields "Fins Switch".
         */
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * Ground-vehicle wheel zones, laid out as a left column at x 42 and a right column at x 204,
     * with front, mid and rear rows at y 48, 118 and 190. Each zone is 78x28.
     */
    private enum OtomobilZone {
        FRONT_LEFT_WHEEL("FRONT_LEFT_WHEEL", "FL Wheel", "Front Left Wheel", CYAN, 42, 48, 78, 28,
                "front left", "frontleft", "fl wheel"),
        FRONT_RIGHT_WHEEL("FRONT_RIGHT_WHEEL", "FR Wheel", "Front Right Wheel", WARN, 204, 48, 78, 28,
                "front right", "frontright", "fr wheel"),
        MID_LEFT_WHEEL("MID_LEFT_WHEEL", "ML Wheel", "Mid Left Wheel", 0xFF58A6FF, 42, 118, 78, 28,
                "mid left", "middle left", "ml wheel"),
        MID_RIGHT_WHEEL("MID_RIGHT_WHEEL", "MR Wheel", "Mid Right Wheel", 0xFFFF9F6E, 204, 118, 78, 28,
                "mid right", "middle right", "mr wheel"),
        REAR_LEFT_WHEEL("REAR_LEFT_WHEEL", "RL Wheel", "Rear Left Wheel", OK_GREEN, 42, 190, 78, 28,
                "rear left", "back left", "rl wheel"),
        REAR_RIGHT_WHEEL("REAR_RIGHT_WHEEL", "RR Wheel", "Rear Right Wheel", 0xFFFFD59E, 204, 190, 78, 28,
                "rear right", "back right", "rr wheel");

        private final String key;
        private final String shortLabel;
        private final String label;
        private final int color;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final String[] aliases;

        OtomobilZone(String key, String shortLabel, String label, int color,
                     int x, int y, int width, int height, String... aliases) {
            this.key = key;
            this.shortLabel = shortLabel;
            this.label = label;
            this.color = color;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.aliases = aliases;
        }

        /**
         * Matches tokens by the same rule as DiagramZone.matches: the normalized token is compared
         * with the key, the label, then each alias.
         */
        private boolean matches(String token) {
            String normalized = normalizeDiagramToken(token);
            if (normalized.equals(normalizeDiagramToken(key)) || normalized.equals(normalizeDiagramToken(label))) {
                return true;
            }
            for (String alias : aliases) {
                if (normalized.equals(normalizeDiagramToken(alias))) return true;
            }
            return false;
        }
    }

}
