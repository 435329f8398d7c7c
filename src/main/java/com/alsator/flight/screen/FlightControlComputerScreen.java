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
import com.alsator.flight.network.FccGuiRouteEntry;
import net.minecraft.client.gui.components.Button;
import com.alsator.client.hud.HudAnim;
import com.alsator.client.hud.HudEffects;
import com.alsator.flight.client.FccClientState;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import java.util.Locale;
import net.minecraft.network.chat.MutableComponent;
import com.alsator.flight.client.FccHud;
import com.alsator.flight.network.FccOverrideCommandPacket;
import net.neoforged.neoforge.network.PacketDistributor;
import com.alsator.flight.network.FccWorkbenchActionPacket;
import com.alsator.flight.network.FccHudSubscriptionPacket;
import com.alsator.flight.network.FccModeChangePacket;
import com.alsator.flight.workbench.FccDiagramProfile;
import com.alsator.power.client.FeStatusWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarrationElementOutput;

/**
 * Holds screen state that only render-time code changes: the active view, the per-row override
 * flags used by the banner, and the notice and warning timers. That state is compared against
 * wall-clock milliseconds.
 */
public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu>
{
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

    /*
     * Draws a fixed 920 by 520 console screen for the flight control computer menu and builds the
     * widget columns for the auto-drive and linked controller views. Each frame, renderBg hands off to
     * renderConsole, which syncs the view state, clears the tooltip hotspot list, and draws the frame,
     * header, navigation bars, panels and view content in a fixed order. The header and sensor pips
     * register hover rectangles in tooltipHotspots, which renderHotspotTooltip scans to pick one
     * tooltip. Selection lives in activeStation and activeView, where each station owns an ordered
     * list of views. Displayed values are read from an FccGuiSnapshot, and widget clicks go out
     * through the send helpers.
     */

    /*
     * Draws the flight control computer's container screen as a set of views, each drawn from a
     * client-side FccGuiSnapshot and, for the override and auto views, the per-container
     * FccTelemetryPacket. The render dispatcher picks one view from activeView, and each view lays out
     * fixed-size panels at offsets from leftPos and topPos. The override view keeps its own selection,
     * override flags and commanded RPMs in fields that last between frames, so the selection survives
     * telemetry updates. Shared helpers draw the panels, cards, stage rows and readiness rows.
     */

    /*
     * Draws the auto-drive panels of the flight control computer screen from an FccGuiSnapshot and an
     * optional FccTelemetryPacket. renderAutoModeSummary picks airship or pathfinder rows and chips.
     * renderAirshipAutoMap shows left and right thrust pods derived from the thrust and yaw controls.
     * renderAutoRouteMap projects the pathfinder preview waypoints onto a grid, using one
     * RouteMapBounds box and the mapRouteX/mapRouteY helpers. Animations are driven by the wall clock
     * on every call, so each frame recomputes them and the methods keep no state between frames.
     */

    /*
     * Draws the panels of the flight control computer screen from an FccGuiSnapshot: a wheel-zone
     * board over a vehicle outline, a hull diagram board with device zones, a bomb action panel, and a
     * scrolling device list. Each board paints its background, grid and body shape first, then for
     * every zone a tinted fill, outline, label, count badge and activity overlay, and finally
     * registers a tooltip hotspot over the zone's rectangle. The three selection indices are only read
     * here; they decide which zone or row gets the highlight and where the device list scrolls. A sine
     * pulse taken from the wall clock drives every animated alpha, so frames need no stored animation
     * state.
     */

    /*
     * Draws three panels of the flight control computer's container screen from one snapshot: a
     * control-to-target connection schematic, a linked-controller button and axis panel, and a test
     * preview for the selected control. Each render method starts from snapshotOrEmpty() and pulls the
     * selected control, group and routes from helper methods, so the views share one selection. The
     * scroll-start fields and selectedRouteIndex are instance state carried from frame to frame. Route
     * rows show a live percentage only while the mode is not OFF. Wire pulses are timed by the system
     * clock, so they move without any stored animation state.
     */

    /*
     * Draws the operate tab of the flight control computer screen, choosing one of three layouts from
     * the resolved operate profile: a hybrid chooser, a balloon/airship helm, or a ground-vehicle
     * panel. Each frame reads a GUI snapshot of the menu and the client-side telemetry cached for this
     * container id, then draws controls, mode buttons, flight data and tooltip hotspots from them.
     * Spring-smoothed wheel, throttle and trim positions live in fields so that motion carries over
     * between frames and between the two helm layouts. Fields that track the armed state drive a short
     * border flash whenever the flight mode switches between OFF and any other mode.
     */

    /*
     * Draws parts of a flight control computer's container screen: airship status cards,
     * operate-profile chips, wheel preview cards, vehicle mode buttons and a self-drive panel, along
     * with the text labels they show. Each method rebuilds its output from the FccGuiSnapshot it is
     * given, and sometimes from an FccTelemetryPacket, so nothing is carried between frames here.
     * Auto-drive state comes from three named switch controls: autoDriveMode ranks them in a fixed
     * priority, and nextAutoDriveMode steps through the modes that are currently possible. Dial
     * controls are looked up by display name through fallback chains, where the first name found wins.
     * renderSelfDrivePanel combines the profile, the sensors, the route and the switches into one
     * status, readiness and colour.
     */

    /*
     * Client-side screen for the flight control computer menu. It draws cockpit instruments (steering
     * wheel, thrust lever, levitation dials and overhead zone switches) from an FccGuiSnapshot and an
     * optional FccTelemetryPacket, and formats the status text beside them. Rendering and click
     * handling share the same layout helpers, so switch positions on screen and click hit areas come
     * from one calculation. Clicks select a control and send a toggle, then leave a status message in
     * notice. Each helmFrameDt call remembers its timestamp for the next call.
     */

    /*
     * Draws the right-hand inspector card of the flight control computer screen, with content that
     * depends on which work view is active. Each frame, renderInspector takes one snapshot (or an
     * empty one) and passes it to the per-view helpers, so every line in a card reflects the same
     * state. Text is laid out top to bottom by moving a single y cursor by fixed pixel steps. The
     * vehicle view first resolves an operating profile, which picks a hybrid prompt, an airship helm
     * panel or a ground-vehicle dashboard. Two fields hold the selection state: the active view and
     * the selected override row.
     */

    /*
     * Draws the flight control computer's container screen: a status panel and a help overlay whose
     * content follows the active work view. Both read the GUI snapshot from snapshotOrEmpty(). Some
     * views also read the telemetry packet that FccClientState keeps under this menu's container id.
     * The status panel picks one branch per view and returns early, so each view draws its own rows at
     * offsets 0, 16, 30, 44 and 62 from one origin and ends with a small progress bar. The screen
     * keeps three fields of state: activeView, selectedEmanuelIndex and notice, a message that
     * replaces the default bottom-row text while it is non-empty.
     */

    /*
     * Draws and handles clicks for a client-side container screen that shows a rack of card rows,
     * device, group, control and route lists, and small gauges, all built from the menu's row counts
     * and a data snapshot. Navigation is two-level: five station cells across the top each own one or
     * more view tabs, and the screen keeps the active station and view in step so the view always
     * belongs to the station. Clicks pass through the help overlay, then the navigation, then the rack
     * badges, then the active view, and only then reach the base container handling. The selected
     * indices decide which window of each list is drawn and which row is highlighted.
     */

    /*
     * Turns mouse input on the flight control computer screen into selection changes, notice text and
     * packets sent to the server. A click goes through handleViewClick to the hit-test method for the
     * active view, and each of those measures fixed pixel rectangles from leftPos and topPos against
     * the current snapshot or telemetry. The selection indices, the override arrays and the notice
     * string are shared by all views. The helm dials start a drag when clicked, are updated by
     * mouseDragged and are sent a final value and cleared in mouseReleased. A held momentary control
     * is also released there by sending zero.
     */

    /*
     * Client-side workbench screen for the flight control computer: it holds which device, group,
     * control and route the player has picked, how far each list is scrolled, and a one-line status
     * notice. Mouse wheel and click handlers map the pointer to a list row and update those indices,
     * then call rebuildViewWidgets so the widgets follow the new selection. The send methods read the
     * current snapshot through snapshotOrEmpty, resolve the selected entries, write an optimistic
     * notice and send one FccWorkbenchActionPacket tagged with menu.containerId. Selection lives only
     * in this screen; every edit is applied by whatever handles the packet.
     */

    /*
     * Client screen for a flight control computer. It turns button presses and slider drags into
     * control-value, mode and setting packets sent to the server. Each action reads the latest GUI
     * snapshot, finds the controls it needs by label or through resolveShipControls, clamps the value
     * it sends, and writes a short status text into notice. Most actions then rebuild the widgets so
     * they show the new state. The zone helpers map diagram and vehicle zones onto snapshot groups and
     * routes, and vehiclePreview combines switch positions and telemetry into a per-wheel preview.
     */

    /*
     * Client-side helm screen for a flight control computer, which reads an FccGuiSnapshot and
     * optional live FccTelemetryPacket data to decide what to show. From these it works out whether
     * the layout is an airship, a ground vehicle or a hybrid, which steer mode applies, per-wheel RPM
     * and steer previews, and which controls drive bay doors, bomb drops, bomb safety and flip
     * prevention. Most helpers are pure lookups over the snapshot's group, control, route and device
     * lists, matched by UUID or by normalized label text. The selection and scroll fields are the only
     * mutable state, and the accessors clamp each index to the last entry of the current list.
     */

    /*
     * Client-side container screen for a flight control computer menu. It keeps selection and scroll
     * indices and helpers that read an FccGuiSnapshot of controls, routes, groups and devices, along
     * with per-container telemetry packets. A resolver assigns cockpit controls to thrust, yaw and
     * trim roles: first by label matching, then by reading route output types, scale signs and target
     * labels, with each later role skipping controls already claimed. Other helpers pull the stored
     * indices back into range when snapshot lists change size, format numbers and labels with
     * Locale.ROOT, and build ARGB colours for the bars, borders and chips drawn through GuiGraphics.
     */

    /*
     * Draws and drives the flight control computer's workbench screen on the client. Each frame it
     * reads the latest FccGuiSnapshot for this menu's containerId, falling back to an empty snapshot,
     * and draws the container widgets, an FE status panel, an optional help overlay and tooltips. The
     * screen also runs short timers for a notice line and a latched warning. The nested slider widgets
     * turn a 0..1 slider position into a value range and push it back through the screen's send
     * methods. While dragging they send only after the value has moved far enough, and they always
     * send the final value on release.
     */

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
     * The cycling logic picks the first step above the current value, so each of these arrays must
     * stay in ascending order. The last entry of each array is the point at which cycling wraps
     * back to the first.
     */
    private static final double[] AUTO_EVADE_RADIUS_STEPS = {12D, 18D, 24D, 30D, 36D};

    private static final double[] AUTO_APPROACH_DISTANCE_STEPS = { 100.0, 150.0, 200.0, 300.0, 500.0, 800.0 };

    private static final double[] AUTO_ANNOUNCE_INTERVAL_STEPS = { 50.0, 100.0, 200.0, 250.0, 500.0, 1000.0 };

    private static final double[] AUTO_REVERSE_TIME_STEPS = { 2.0, 3.0, 4.0, 5.0, 7.0, 10.0 };

    /**
     * Labels for the eight linked-controller buttons, in bit order: index i names bit i of the
     * configured and input masks and the i-th 4-bit field of the signal pack, so this order must
     * match those bit layouts.
     */
    private static final String[] LINKED_CONTROLLER_KEYS = {"W", "S", "A", "D", "SPACE", "SHIFT", "BAY", "DROP"};

    /**
     * Eight labels indexed by linked-controller binding slot 0..7. In vehicle mode
     * linkedControllerActionLabel relabels every slot, so this array is used directly only outside
     * vehicle mode.
     */
    private static final String[] LINKED_CONTROLLER_ACTIONS = {
            "Thrust Up",
            "Thrust Down / Reverse",
            "Wheel Left",
            "Wheel Right",
            "Levitation Up",
            "Levitation Down",
            "Bay Open Toggle",
            "Bomb Drop Hold"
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
     * Constant order is the left-to-right order of the navigation cells, because handleNavClick
     * indexes values() to place them. Every view appears in exactly one station's list, so a view
     * maps back to a single station.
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
     * Starts on SETUP with its default view TEMPLATE; these two fields must always agree, which is
     * why both navigation paths update them together.
     */
    private WorkStation activeStation = WorkStation.SETUP;

    /**
     * Chooses which click handler and which widgets apply. TEMPLATE, AUTO_MODE and
     * LINKED_CONTROLLER have no click handling here.
     */
    private WorkView activeView = WorkView.TEMPLATE;

    /**
     * Makes applyInitialStation run once per instance, so a later init() call keeps the station
     * the user is on.
     */
    private boolean stationInitialized;

    // Static so a reopened screen (a new instance) can return to the last used station and view.
    @Nullable private static WorkStation lastStation;

    @Nullable private static WorkView lastView;

    /**
     * Tracks widgets built for the current view. Each one is also registered with the screen
     * through addRenderableWidget, so it is drawn and receives input.
     */
    private final List<AbstractWidget> viewWidgets = new ArrayList<>();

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

    /**
     * Selection indices into the snapshot lists; the accessors below clamp them to the last entry,
     * so they may be stale after the snapshot shrinks.
     */
    private int selectedGroupIndex;

    /**
     * Compared with the ordinal position in DiagramZone.values(), so reordering that enum changes
     * which zone shows as selected.
     */
    private int selectedDiagramZoneIndex;

    /**
     * Compared with the ordinal position in OtomobilZone.values(); the same position also indexes
     * the preview's wheel list.
     */
    private int selectedOtomobilZoneIndex;

    private int selectedControlIndex;

    /**
     * Absolute index into the selected route list, not a row on screen. It is compared against
     * routeStart + row in the schematic and against the plain loop index in the test view.
     */
    private int selectedRouteIndex;

    /**
     * Index into the telemetry binding rows for the Overrides view. It is clamped against the
     * current row count each time it is drawn, so a value beyond a shrunken list is tolerated.
     */
    private int selectedEmanuelIndex = 0;

    /**
     * One-based board row of the last selected binding. Zero or the initial -1 mean no row is
     * remembered. It lets the selection follow the same board row when the order of bindings in a
     * new telemetry packet changes.
     */
    private int selectedEmanuelRowHint = -1;

    /**
     * Parallel per-entry arrays, empty until filled; the Emergency Kill loop indexes
     * emanuelRpmCommands by emanuelOverrideActive.length, so the RPM array must be at least as
     * long as the override array.
     */
    private boolean[] emanuelOverrideActive = new boolean[0];

    private int[] emanuelRpmCommands = new int[0];

    /**
     * Denominator for the override slider thumb position. With the value 256, an override of 128
     * puts the thumb halfway along the track.
     */
    private int emanuelSliderRpmMax = 256;

    /**
     * First visible row of each list on the Routing tab; changed by handleControlsScroll and read
     * by the clickXxxFrom handlers so clicks hit the row that is drawn.
     */
    private int controlScrollStart;

    private int controlGroupScrollStart;

    /**
     * First route row shown in the schematic. It is clamped only when it is read, so it may hold
     * an out-of-range value between frames.
     */
    private int controlRouteScrollStart;

    /**
     * Compared against workbenchSignature(s) on each snapshot to detect a workbench change; init()
     * seeds it before the first snapshot arrives.
     */
    private String lastWorkbenchSignature = "";

    /**
     * Empty means no message. While non-empty, it replaces the default bottom-row text and is
     * drawn in green. The Ground Layout lock message and the safety warning of the default branch
     * still take precedence.
     */
    private String notice = "";

    /** Latest warning kept visible briefly so it is not a one-frame flicker. */
    private String latchedWarning = "";

    private long warningLatchUntilMs = 0L;

    /** Notice last seen by {@link #updateNoticeTimer}; together with {@link #noticeSetAtMs} used to auto-fade notices. */
    private String lastNoticeSeen = "";

    private long noticeSetAtMs = 0L;

    /**
     * Checked on every render. The rebuild waits until no workbench edit field has focus and no
     * slider is being dragged, so widgets are not replaced mid-edit.
     */
    private boolean pendingViewRebuild;

    /**
     * System.nanoTime of the previous helmFrameDt call; zero means no frame has been measured yet.
     */
    private long helmFrameNanos;

        /**
         * Smoothed wheel angle shared by the ground and airship layouts, so switching layout
         * continues from the last drawn angle rather than snapping.
         */
        private float helmWheelDisplay;

        /**
         * One-element holder passed to HudAnim.spring next to the display value; an array is used
         * so the callee can write the spring velocity back and keep it between frames.
         */
        private final float[] helmWheelVel = new float[1];

        /**
         * Smoothed throttle position, also shared by both helm layouts.
         */
        private float helmThrottleDisplay;

        private final float[] helmThrottleVel = new float[1];

        /**
         * Smoothed trim position; only the airship layout advances it.
         */
        private float helmTrimDisplay;

        private final float[] helmTrimVel = new float[1];

        /**
         * Armed state seen on the previous airship frame, compared against the current one to
         * detect a change.
         */
        private boolean helmArmedSeen;

        /**
         * False until the first airship frame has run, so opening the screen while already armed
         * does not count as a change.
         */
        private boolean helmArmedInit;

        /**
         * Time of the last armed-state change; Long.MIN_VALUE is the sentinel for "no change yet",
         * which stops the flash code from running.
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

    /**
     * Rebuilt every frame: renderConsole clears the list before the header and pips add to it, so
     * entries never pile up across frames.
     */
    private final List<TooltipHotspot> tooltipHotspots = new ArrayList<>();

        /**
         * Profile the player picked by hand, or null when none has been picked; the choice cards
         * highlight the entry equal to it.
         */
        @Nullable
        private OperateProfile manualOperateProfile;

    /**
     * Within this code it only switches the help button's fill, border and glyph colors.
     */
    private boolean helpOpen = false;

    /**
     * Cached values from the previous snapshot. onSnapshot compares against them to decide whether
     * a rebuild is needed.
     */
    private FlightMode lastServerMode;

    private EnumSet<SensorRequirement> lastAvail = EnumSet.noneOf(SensorRequirement.class);

    private int lastCalState;

    /**
     * ShipDrag and shipDragControl are set together when a helm dial is pressed, and both are
     * cleared on release. Drag handling runs only while both are set.
     */
    private ShipDrag shipDrag = ShipDrag.NONE;

    /**
     * The control being dragged, paired with shipDrag. updateShipDrag does nothing while this is
     * null.
     */
    private @Nullable FccGuiControlEntry shipDragControl;

    /**
     * Holds the id of a momentary control that is currently held down. On mouse release the field
     * is cleared and a zero value is sent for that id.
     */
    private @Nullable UUID heldMomentaryControlId;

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
        // rebuild; a change is sent to the server's menu as a button click.
        boolean controllerPage = activeView == WorkView.LINKED_CONTROLLER;
        if (controllerPage != menu.isLinkedControllerPageActive() && minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, controllerPage
                    ? FlightControlComputerMenu.BUTTON_LINKED_CONTROLLER_PAGE_SHOWN
                    : FlightControlComputerMenu.BUTTON_LINKED_CONTROLLER_PAGE_HIDDEN);
        }
        menu.setClientLinkedControllerPageActive(controllerPage);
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

    /**
     * Lays out a 120 px column in the inspector panel, 10 px in from its left edge at 766,
     * starting 78 px below the panel top. Rows are 16 px tall on a 22 px pitch. With 4 modes and a
     * 2 px gap, each chip is (120 - 6) / 4 = 28 px after integer division, so the chips start at
     * x, x+30, x+60 and x+90, and the last one ends 2 px short of the column edge.
     */
    private void initAutoModeWidgets(FccGuiSnapshot s) {
        int x = this.leftPos + 766 + 10;
        int y = this.topPos + 56 + 78;
        int w = 120;
        // Airship-only craft without vehicle controls keep the pathfinder options disabled.
        boolean shipOnlyMode = resolveOperateProfile(s).profile() == OperateProfile.AIRSHIP && !canUseVehicleControls(s);
        AutoDriveMode current = autoDriveMode(s);
        AutoDriveMode[] modes = AutoDriveMode.values();
        int gap = 2;
        int chipW = (w - gap * (modes.length - 1)) / modes.length;
        for (int index = 0; index < modes.length; index++) {
            AutoDriveMode mode = modes[index];
            int chipX = x + index * (chipW + gap);
            int color = switch (mode) {
                case OFF -> MUTED;
                case FALLBACK -> OK_GREEN;
                case NAV_TABLE -> ACCENT;
                case PATHFINDER -> CYAN;
            };
            StyleChipButton button = new StyleChipButton(chipX, y, chipW, 16, mode.label, mode == current,
                    color, () -> sendSetAutoDriveMode(snapshotOrEmpty(), mode));
            // A chip is always shown but is only clickable when its mode is available. In
            // ship-only mode the PATHFINDER chip is also disabled.
            button.active = autoDriveModeAvailable(s, mode) && (!shipOnlyMode || mode != AutoDriveMode.PATHFINDER);
            addViewWidget(button);
        }
        // The arm or disarm label comes from s.mode() when the widget is built, so it only changes
        // when the widgets are built again.
        addViewWidget(Button.builder(Component.literal(s.mode() == FlightMode.OFF ? "Arm Output" : "Disarm Output"),
                button -> sendWorkbenchArmToggle()).bounds(x, y + 22, w, 16).build());
        NavTableSpeedSlider navSpeedSlider = new NavTableSpeedSlider(x, y + 44, w, 16, this, s.navTableMaxSpeed());
        navSpeedSlider.active = autoDriveModeAvailable(s, AutoDriveMode.NAV_TABLE);
        addViewWidget(navSpeedSlider);
        PathfinderSmoothnessSlider smoothnessSlider = new PathfinderSmoothnessSlider(
                x, y + 66, w, 16, this, s.pathfinderLookaheadScale());
        // The smoothness slider, evade radius button and systems button are pathfinder controls,
        // so all three are also disabled in ship-only mode. The approach, announce and reverse
        // buttons below depend only on whether their control exists.
        smoothnessSlider.active = !shipOnlyMode && autoDriveModeAvailable(s, AutoDriveMode.PATHFINDER);
        addViewWidget(smoothnessSlider);
        Button evadeRadiusButton = Button.builder(Component.literal(evadeRadiusButtonLabel(s)),
                button -> sendCycleEvadeRadius()).bounds(x, y + 88, w, 16).build();
        evadeRadiusButton.active = !shipOnlyMode && findEvadeRadiusControl(s) != null;
        addViewWidget(evadeRadiusButton);
        Button systemsButton = Button.builder(Component.literal(pathfinderSystemsButtonLabel(s)),
                button -> sendTogglePathfinderSystems()).bounds(x, y + 110, w, 16).build();
        systemsButton.active = !shipOnlyMode && s.pathfinderComputerPos() != null;
        addViewWidget(systemsButton);
        Button autoApproachButton = Button.builder(Component.literal(autoApproachButtonLabel(s)),
                button -> sendCycleAutoApproachDistance()).bounds(x, y + 132, w, 16).build();
        autoApproachButton.active = findAutoApproachControl(s) != null;
        addViewWidget(autoApproachButton);
        Button autoAnnounceButton = Button.builder(Component.literal(autoAnnounceButtonLabel(s)),
                button -> sendCycleAutoAnnounceInterval()).bounds(x, y + 154, w, 16).build();
        autoAnnounceButton.active = findAutoAnnounceControl(s) != null;
        addViewWidget(autoAnnounceButton);
        Button autoReverseButton = Button.builder(Component.literal(autoReverseButtonLabel(s)),
                button -> sendCycleAutoReverseTime()).bounds(x, y + 176, w, 16).build();
        autoReverseButton.active = findAutoReverseControl(s) != null;
        addViewWidget(autoReverseButton);
        Button centerButton = Button.builder(Component.literal("Center Steering"),
                button -> sendCenterShipControls()).bounds(x, y + 198, w, 16).build();
        // Enabled when either vehicle controls can be used or the airship diagram has at least one
        // device.
        centerButton.active = canUseVehicleControls(s) || airshipDiagramDeviceCount(s) > 0;
        addViewWidget(centerButton);
    }

    /**
     * Builds four 20 px rows at offsets 0, 32, 62 and 92 below topPos+110 in the same inspector
     * column as the auto-drive view. The pinned state is read once here; the pin button passes
     * that captured value to sendTogglePinnedHud, and its label matches it.
     */
    private void initLinkedControllerWidgets(FccGuiSnapshot s) {
        int x = this.leftPos + 766 + 10;
        int y = this.topPos + 56 + 54;
        int w = 120;
        boolean hudPinned = FccClientState.isHudPinned(this.menu.getController().getBlockPos());
        addViewWidget(new LinkedControllerIntervalSlider(x, y, w, 20, this,
                s.linkedControllerRampIntervalTicks()));
        addViewWidget(Button.builder(Component.literal(s.mode() == FlightMode.OFF ? "Arm Output" : "Disarm Output"),
                button -> sendWorkbenchArmToggle()).bounds(x, y + 32, w, 20).build());
        addViewWidget(Button.builder(Component.literal("Center Wheel/Thrust"),
                button -> sendCenterLinkedControllerSpringControls()).bounds(x, y + 62, w, 20).build());
        addViewWidget(Button.builder(Component.literal(hudPinned ? "Unpin HUD" : "Pin HUD"),
                button -> sendTogglePinnedHud(hudPinned)).bounds(x, y + 92, w, 20).build());
    }

    /**
     * addRenderableWidget returns the widget it registers, so one call both adds the widget to the
     * screen and records it in viewWidgets.
     */
    private void addViewWidget(AbstractWidget widget) {
        this.viewWidgets.add(addRenderableWidget(widget));
    }

    /**
     * The whole console is drawn in the background pass, so the registered widgets render on top
     * of it.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderConsole(graphics, mouseX, mouseY);
    }

    /**
     * The order matters. syncMenuViewState runs first so the panel title and bars show the current
     * selection. The hotspots are cleared before the header adds new ones. Panels are drawn before
     * the sub-navigation bar, which sits inside the work panel at y+77. The warning rim flash
     * comes last so it overlays everything else.
     */
    private void renderConsole(GuiGraphics g, int mouseX, int mouseY) {
        syncMenuViewState();
        this.tooltipHotspots.clear();
        int x = this.leftPos;
        int y = this.topPos;
        int right = x + 920;
        int bottom = y + 520;

        // An outer translucent fill, a fill inset by 2 px, a border, and then a one-pixel
        // highlight line just inside the top edge.
        g.fill(x, y, right, bottom, SCREEN_BG);
        g.fill(x + 2, y + 2, right - 2, bottom - 2, FRAME_BG);
        border(g, x, y, W, H, BORDER);
        g.fill(x + 4, y + 2, right - 4, y + 3, 0x33FFFFFF);
        renderHeader(g);
        renderNavBar(g, mouseX, mouseY);

        // The work panel spans x+198 to x+756 and the inspector spans x+766 to x+906. The
        // bottom-right output panel starts at x+212 and is 694 px wide, so it ends at x+906 as
        // well.
        renderPanel(g, x + DOCK_X, y + DOCK_Y, DOCK_W, DOCK_H, "Card Rack");
        renderPanel(g, x + MAIN_X, y + MAIN_Y, MAIN_W, MAIN_H, this.activeStation.label + " / " + this.activeView.label);
        renderPanel(g, x + INSPECT_X, y + INSPECT_Y, INSPECT_W, INSPECT_H, "Inspector");
        renderPanel(g, x + DECK_X, y + DECK_Y, DECK_W, DECK_H, "Player Deck");
        renderPanel(g, x + STATUS_X, y + STATUS_Y, STATUS_W, STATUS_H, "Selected Output");
        renderSubNavBar(g, mouseX, mouseY);

        renderCardRack(g);
        renderInventoryBackdrop(g);
        renderActiveView(g, mouseX, mouseY);
        renderInspector(g, mouseX, mouseY);
        renderEmanuelAlertBanner(g);
        renderStatusPanel(g);
        // Uses the same non-empty check on effectiveWarning as the header warning text, so the rim
        // flashes exactly when that text is shown.
        if (!effectiveWarning(snapshotOrEmpty()).isEmpty()) HudEffects.warningRimFlash(g, x, y, 920, 520, true,
                WARN);
    }

    private void renderHeader(GuiGraphics g) {
        FccGuiSnapshot s = snapshotOrEmpty();
        int x = this.leftPos + MARGIN;
        int y = this.topPos + TITLE_Y;
        g.drawString(this.font, "FCC", x, y, ACCENT, false);
        g.drawString(this.font, "Flight Control Computer", x + 28, y, TEXT, false);

        boolean armed = s.mode() != FlightMode.OFF;
        String armLabel = armed ? "ARMED" : "DISARMED";
        // The alpha is 200 plus 55 scaled by the pulse value. A pulse of 1 gives 255, fully
        // opaque, and a pulse of 0 gives 200.
        int armColor = armed
                ? withAlpha(OK_GREEN, 200 + (int) (55.0F * HudAnim.pulse(System.currentTimeMillis(), 1600L)))
                : DIM;
        g.drawString(this.font, armLabel, x + 170, y, armColor, false);
        // The hotspot starts 1 px above the text, is 9 px tall, and is 2 px wider than the label.
        addTooltipHotspot(x + 170, y - 1, this.font.width(armLabel) + 2, 9,
                Component.literal(armed ? "Armed" : "Disarmed").withStyle(armed ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                Component.literal(armed
                                ? "Controls are routed to props, governors, and redstone."
                                : "Open the craft controls and arm to route your inputs.")
                        .withStyle(ChatFormatting.DARK_GRAY));

        String warning = effectiveWarning(s);
        if (!warning.isEmpty()) {
            // The warning starts at leftPos+259 and is cut to 390 px, so it ends by leftPos+649.
            g.drawString(this.font, this.font.plainSubstrByWidth(warning, 390), x + 245, y, WARN, false);
        }
        // Four 7 px pips on a 12 px pitch, starting 72 px from the console's right edge.
        int pipX = this.leftPos + 920 - 72;
        renderSensorPip(g, pipX, y + 1, "Gimbal Sensor", s.availableSensors().contains(SensorRequirement.GIMBAL),
                s.effectiveGimbalPos(), sensorManual(s, SensorRequirement.GIMBAL));
        renderSensorPip(g, pipX + 12, y + 1, "Altitude Sensor", s.availableSensors().contains(SensorRequirement.ALTITUDE),
                s.effectiveAltitudePos(), sensorManual(s, SensorRequirement.ALTITUDE));
        renderSensorPip(g, pipX + 24, y + 1, "Velocity Sensor", s.availableSensors().contains(SensorRequirement.VELOCITY),
                s.effectiveVelocityPos(), sensorManual(s, SensorRequirement.VELOCITY));
        renderSensorPip(g, pipX + 36, y + 1, "Nav Table", s.availableSensors().contains(SensorRequirement.NAV_TABLE),
                s.effectiveNavPos(), sensorManual(s, SensorRequirement.NAV_TABLE));
        renderHelpButton(g);
    }

    /**
     * Only drawn here: an 18 px square whose colors follow helpOpen.
     */
    private void renderHelpButton(GuiGraphics g) {
        int x = this.leftPos + HELP_X;
        int y = this.topPos + HELP_Y;
        g.fill(x, y, x + HELP_SIZE, y + HELP_SIZE, this.helpOpen ? CARD_ACTIVE : CARD_BG);
        border(g, x, y, HELP_SIZE, HELP_SIZE, this.helpOpen ? ACCENT : SOFT_BORDER);
        g.drawCenteredString(this.font, "?", x + 9, y + 5, this.helpOpen ? ACCENT : TEXT);
    }

    /**
     * A detected sensor is a filled square and a missing one is an outline. The tooltip always has
     * the label and status lines. It adds the coordinates with a "Manual link" or "Auto" prefix
     * when a position exists, or a hint line when there is no position and nothing is detected. A
     * detected sensor without a position gets only the two lines.
     */
    private void renderSensorPip(GuiGraphics g, int x, int y, String label, boolean detected,
                                   @Nullable BlockPos position, boolean manual) {
        if (detected) {
            g.fill(x, y, x + 7, y + 7, OK_GREEN);
        } else {
            border(g, x, y, 7, 7, BAD);
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(label).withStyle(ChatFormatting.WHITE));
        lines.add(detected
                ? Component.literal("Detected and live").withStyle(ChatFormatting.GREEN)
                : Component.literal("Not detected").withStyle(ChatFormatting.RED));
        if (position != null) {
            lines.add(Component.literal((manual ? "Manual link: " : "Auto: ") + position.getX() + ", "
                    + position.getY() + ", " + position.getZ()).withStyle(ChatFormatting.GRAY));
        } else if (!detected) {
            lines.add(Component.literal("Link one on the same contraption").withStyle(ChatFormatting.DARK_GRAY));
        }
        // The hotspot is 9 px square, one pixel larger than the 7 px pip on every side.
        this.tooltipHotspots.add(new TooltipHotspot(x - 1, y - 1, 9, 9, List.copyOf(lines)));
    }

    /**
     * The bit index is the requirement's ordinal, so ordinal 2 tests mask value 4. Reordering
     * SensorRequirement changes which bit each sensor reads.
     */
    private static boolean sensorManual(FccGuiSnapshot snapshot, SensorRequirement requirement) {
        return (snapshot.manualSensorMask() & (1 << requirement.ordinal())) != 0;
    }

    private void addTooltipHotspot(int x, int y, int w, int h, Component... lines) {
        // List.of rejects null elements, so every line passed in must be non-null.
        this.tooltipHotspots.add(new TooltipHotspot(x, y, w, h, List.of(lines)));
    }

    /**
     * Scans from the last-added hotspot back to the first, so a later-added spot wins where two
     * overlap. It returns after the first hit, so at most one tooltip is drawn.
     */
    private void renderHotspotTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (int index = this.tooltipHotspots.size() - 1; index >= 0; index--) {
            TooltipHotspot spot = this.tooltipHotspots.get(index);
            if (mouseX >= spot.x() && mouseX < spot.x() + spot.w() && mouseY >= spot.y() && mouseY < spot.y() + spot.h()) {
                g.renderComponentTooltip(this.font, spot.lines(), mouseX, mouseY);
                return;
            }
        }
    }

    private void renderNavBar(GuiGraphics g, int mouseX, int mouseY) {
        FccGuiSnapshot s = snapshotOrEmpty();
        int x = this.leftPos + MARGIN;
        int y = this.topPos + NAV_Y;
        int gap = 4;
        // (892 - 4 * 4) / 5 = 175 px per button after truncation. The buttons start at x, x+179
        // and onward, and the last one ends at x+891 inside the 892 px span.
        int width = (892 - gap * (WorkStation.values().length - 1)) / WorkStation.values().length;
        // Pulse used to brighten the active station's status light.
        int pulse = 38 + (int) ((Math.sin(System.currentTimeMillis() / 260.0D) + 1.0D) * 0.5D * 70.0D);

        WorkStation[] stations = WorkStation.values();
        for (int index = 0; index < stations.length; index++) {
            WorkStation station = stations[index];
            int bx = x + index * (width + gap);
            boolean active = this.activeStation == station;
            boolean hovered = mouseX >= bx && mouseX < bx + width && mouseY >= y && mouseY < y + NAV_H;
            int bg = active ? CARD_ACTIVE : (hovered ? CARD_HOVER : CARD_BG);
            int edge = active ? ACCENT : SOFT_BORDER;
            g.fill(bx, y, bx + width, y + NAV_H, bg);
            border(g, bx, y, width, NAV_H, edge);
            g.fill(bx + 4, y + 8, bx + 10, y + 13, navColor(station));

            String status = stationStatusLabel(s, station);
            int statusColor = stationStatusColor(s, station);
            // A label such as "1  Setup" is cut to width minus 72, which is 103 px, leaving room
            // for the status light at width minus 48 and the 40 px status text at width minus 40.
            String shortLabel = this.font.plainSubstrByWidth((index + 1) + "  " + station.label, width - 72);
            int labelColor = active ? TEXT : DIM;
            g.drawString(this.font, shortLabel, bx + 14, y + 6, labelColor, false);
            // Only the active station's status light pulses: its alpha is 185 + pulse / 4, which
            // is 194 to 212.
            g.fill(bx + width - 48, y + 7, bx + width - 43, y + 12,
                    active ? withAlpha(statusColor, 185 + pulse / 4) : statusColor);
            g.drawString(this.font, this.font.plainSubstrByWidth(status, 40), bx + width - 40, y + 6,
                    active ? statusColor : DIM, false);
        }
    }

    private void renderSubNavBar(GuiGraphics g, int mouseX, int mouseY) {
        WorkView[] entries = this.activeStation.views;
        int x = this.leftPos + 198 + 10;
        int y = this.topPos + 56 + 21;
        int gap = 4;
        int areaW = 538;
        // The length guard avoids dividing by zero. For SETUP's three views, (538 - 8) / 3 = 176
        // px; OPERATE's two give 267 px; CONTROL's single view spans all 538 px.
        int width = entries.length <= 0 ? areaW : (areaW - gap * (entries.length - 1)) / entries.length;
        for (int index = 0; index < entries.length; index++) {
            WorkView entry = entries[index];
            int bx = x + index * (width + gap);
            boolean active = this.activeView == entry;
            boolean hovered = mouseX >= bx && mouseX < bx + width && mouseY >= y && mouseY < y + 14;
            int bg = active ? CARD_ACTIVE : (hovered ? CARD_HOVER : 0xCC101A24);
            // An active sub-tab's border takes the per-view color from navColor(WorkView), while
            // inactive ones share a dim edge.
            int edge = active ? navColor(entry) : SOFT_BORDER;
            g.fill(bx, y, bx + width, y + 14, bg);
            border(g, bx, y, width, 14, edge);
            String label = subViewLabel(entry);
            g.drawCenteredString(this.font, this.font.plainSubstrByWidth(label, width - 8),
                    bx + width / 2, y + 3, active ? TEXT : DIM);
        }
    }

    /**
     * Returns the enum label unchanged; all sub-navigation text goes through this one place.
     */
    private String subViewLabel(WorkView view) {
        return view.label;
    }

    private int navColor(WorkStation station) {
        return switch (station) {
            case SETUP -> ACCENT;
            case LAYOUT -> CYAN;
            case CONTROL -> WARN;
            case OPERATE -> OK_GREEN;
            case POWER_USER -> BAD;
        };
    }

    /**
     * LAYOUT checks hybrid first, then GROUND, and shows "Zeplin" otherwise, including when the
     * profile is null. OPERATE shows "Pick" only for a hybrid craft that is not manual. POWER_USER
     * always reads "Manual".
     */
    private String stationStatusLabel(FccGuiSnapshot snapshot, WorkStation station) {
        return switch (station) {
            case SETUP -> snapshot.deviceCount() + " hw";
            case LAYOUT -> resolveOperateProfile(snapshot).hybrid() ? "Hybrid"
                    : resolveOperateProfile(snapshot).profile() == OperateProfile.GROUND ? "Ground" : "Zeplin";
            case CONTROL -> snapshot.controlCount() + " ctl";
            case OPERATE -> {
                OperateProfileState p = resolveOperateProfile(snapshot);
                yield p.hybrid() && !p.manual() ? "Pick" : p.profile() == OperateProfile.GROUND ? "Ground" : "Air";
            }
            case POWER_USER -> "Manual";
        };
    }

    /**
     * Parallel to stationStatusLabel. 0xFFFFB454, the same color as the header warning text, marks
     * the cases that need attention: ungrouped devices, a hybrid layout, zero controls, or a
     * hybrid craft that is not manual.
     */
    private int stationStatusColor(FccGuiSnapshot snapshot, WorkStation station) {
        return switch (station) {
            case SETUP -> snapshot.ungroupedDeviceCount() > 0 ? WARN : OK_GREEN;
            case LAYOUT -> resolveOperateProfile(snapshot).hybrid() ? WARN : CYAN;
            case CONTROL -> snapshot.controlCount() > 0 ? OK_GREEN : WARN;
            case OPERATE -> {
                OperateProfileState p = resolveOperateProfile(snapshot);
                yield p.hybrid() && !p.manual() ? WARN : p.profile() == OperateProfile.GROUND ? OK_GREEN : CYAN;
            }
            case POWER_USER -> ACCENT;
        };
    }

    /**
     * Several views share a color with each other, so this color alone does not identify a view.
     */
    private int navColor(WorkView view) {
        return switch (view) {
            case TEMPLATE -> ACCENT;
            case DEVICES -> CYAN;
            case DIAGRAM -> CYAN;
            case OTOMOBIL -> OK_GREEN;
            case SHIP -> CYAN;
            case AUTO_MODE -> ACCENT;
            case GROUPS -> OK_GREEN;
            case CONTROLS -> WARN;
            case E_MANUEL -> OK_GREEN;
            case LINKED_CONTROLLER -> ACCENT;
            case TEST -> BAD;
        };
    }

    /**
     * Fills the body, outlines it, then paints an 18-pixel header strip with a 1-pixel divider
     * under it. The title is drawn last so it sits on top of the strip.
     */
    private void renderPanel(GuiGraphics graphics, int x, int y, int width, int height, String title) {
        graphics.fill(x, y, x + width, y + height, PANEL_BG);
        border(graphics, x, y, width, height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 18, PANEL_HDR);
        graphics.fill(x + 1, y + 18, x + width - 1, y + 19, SOFT_BORDER);
        graphics.drawString(font, title, x + 8, y + 6, DIM, false);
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
        renderMetricCard(graphics, x, y, cardW, 54, "Devices", String.valueOf(snapshot.deviceCount()), CYAN);
        renderMetricCard(graphics, x + cardW + 6, y, cardW, 54, "Groups", String.valueOf(snapshot.groupCount()), OK_GREEN);
        renderMetricCard(graphics, x + (cardW + 6) * 2, y, cardW, 54, "Controls", String.valueOf(snapshot.controlCount()), WARN);
        renderMetricCard(graphics, x + (cardW + 6) * 3, y, cardW, 54, "Ungrouped", String.valueOf(snapshot.ungroupedDeviceCount()), ACCENT);

        int stageY = y + 78;
        // Stage one counts as active when either groups or controls exist. Stage three needs
        // groups plus zero ungrouped devices, so a single unassigned device leaves it inactive.
        renderStageRow(graphics, x, stageY, 522, "1", "Starter", snapshot.groupCount() > 0 || snapshot.controlCount() > 0, "Zeppelin starter available");
        renderStageRow(graphics, x, stageY + 38, 522, "2", "Hardware", snapshot.deviceCount() > 0, snapshot.deviceCount() + " linked cards found");
        renderStageRow(graphics, x, stageY + 76, 522, "3", "Layout", snapshot.groupCount() > 0 && snapshot.ungroupedDeviceCount() == 0, snapshot.groupCount() + " zones, " + snapshot.ungroupedDeviceCount() + " unassigned");
        renderStageRow(graphics, x, stageY + 114, 522, "4", "Controls", snapshot.controlCount() > 0, snapshot.controlCount() + " cockpit controls");

        // Anchored from the panel bottom (56 + 336, minus 72) rather than from stageY, so the list
        // position does not shift with the stage rows.
        renderMiniList(graphics, x, topPos + 56 + 336 - 72, 522, snapshot.overviewLines(), TEXT);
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
            graphics.drawString(font, "Override telemetry", px, py - 2, OK_GREEN, false);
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

        graphics.drawString(font, "Override telemetry", px, py - 2, OK_GREEN, false);
        graphics.drawString(font, total + " bound rows", px + 108, py - 2, DIM, false);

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
                    gyroRow ? ACCENT : CYAN);

            int boardRow = intAt(telemetry.bindingRows(), bindingIdx, bindingIdx) + 1;
            int rpm = intAt(telemetry.actualRpm(), bindingIdx, 0);
            String type = emanuelRowTypeLabel(snapshot, boardRow, gyroRow);
            // Math.max keeps the label at R1 or higher, even when the stored row value plus one
            // comes out as zero or negative.
            graphics.drawString(font, "R" + Math.max(1, boardRow), rowX + 10, rowY + 6, selected ? TEXT : DIM, false);
            graphics.drawString(font, type, rowX + 40, rowY + 6, gyroRow ? ACCENT : CYAN, false);
            graphics.drawString(font, rpm + " rpm", rowX + rowW - 50, rowY + 6, selected ? TEXT : DIM, false);
            int barX = rowX + rowW - 50;
            int barY = rowY + 17;
            int barW = 40;
            graphics.fill(barX, barY, barX + barW, barY + 3, 0xFF0A141B);
            graphics.fill(barX + barW / 2, barY - 1, barX + barW / 2 + 1, barY + 4, MUTED);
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
                int color = sig >= 0.0F ? OK_GREEN : WARN;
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

        renderMetricCard(graphics, dx, dy, metricW, 54, "RPM", "" + actual, CYAN);
        renderMetricCard(graphics, dx + metricW + 8, dy, metricW, 54, "Commanded", "" + commanded, ACCENT);
        int secondRowY = dy + (overrideShown ? 62 : 62);
        renderMetricCard(graphics, dx, secondRowY, metricW, 54, "Vertical thrust", signed1(vertical), OK_GREEN);
        renderMetricCard(graphics, dx + metricW + 8, secondRowY, metricW, 54, "Horizontal thrust", signed1(horizontal), WARN);
        String thirdLabel = "Signed thrust";
        String thirdValue = signed1(signed);
        int thirdY = dy + (overrideShown ? 124 : 124);
        renderMetricCard(graphics, dx, thirdY, metricW, 54, thirdLabel, thirdValue, CYAN);
        renderMetricCard(graphics, dx + metricW + 8, thirdY, metricW, 54, "Sail power", oneDecimal(sail), DIM);

        // The tilt box sits at 188 pixels below the detail top. The three card lines end at 124 +
        // 54 = 178, which leaves a 10-pixel gap.
        int tiltY = dy + 216 - 28;
        graphics.fill(dx, tiltY, dx + dw, tiltY + 50, CARD_BG);
        border(graphics, dx, tiltY, dw, 50, SOFT_BORDER);
        // Gyro status comes first, so a gyro binding on a wheel-mount row is still labeled as a
        // gyroscopic propeller.
        String rowLabel = gyro ? "Gyroscopic propeller" : wheelRow ? "Wheel mount" : "Smart/fixed propeller";
        graphics.drawString(font, rowLabel, dx + 10, tiltY + 8, gyro ? ACCENT : CYAN, false);
        // The wheel hint and the override text share the same line, so the hint is only drawn when
        // no override takes that spot.
        if (wheelRow && !overrideShown) {
            graphics.drawString(font, "Wheel rows expose RPM + steering angle.", dx + 10, tiltY + 22, DIM, false);
        }
        if (overrideShown) {
            graphics.drawString(font, "Override RPM: " + overrideRpm, dx + 10, tiltY + 22, ACCENT, false);
            int sliderX = dx + 126;
            int sliderY = tiltY + 22;
            int sliderW = dw - 138;
            graphics.fill(sliderX, sliderY, sliderX + sliderW, sliderY + EM_SLIDER_H, 0xFF222222);
            // The thumb offset is the override as a fraction of emanuelSliderRpmMax, times the
            // track width minus the 10-pixel thumb. With sliderW = 346 - 138 = 208, an override of
            // 128 out of 256 gives 0.5 * 198 = 99 pixels.
            int thumbX = sliderX + (int) (((float) overrideRpm / emanuelSliderRpmMax) * (sliderW - 10));
            graphics.fill(thumbX, sliderY - 2, thumbX + 10, sliderY + EM_SLIDER_H + 2, ACCENT);
            graphics.drawString(font, "0", sliderX, sliderY + 12, DIM, false);
            graphics.drawString(font, "256", sliderX + sliderW - 16, sliderY + 12, DIM, false);
        } else {
            graphics.drawString(font, "Tilt angle: " + oneDecimal(tilt) + " deg", dx + 10, tiltY + 22, TEXT, false);
            graphics.drawString(font, "Selected row " + (intAt(telemetry.bindingRows(), visualIdx, visualIdx) + 1), dx + 10, tiltY + 36, DIM, false);
        }
    }

    /**
     * Draws a 30-pixel-tall numbered step row, with a colored badge and border when active. The
     * status text starts 124 pixels in and is cut to w - 150 pixels, which is 372 pixels for the
     * 522-wide template rows.
     */
    private void renderStageRow(GuiGraphics graphics, int x, int y, int w, String number, String title, boolean active, String status) {
        graphics.fill(x, y, x + w, y + 30, active ? CARD_ACTIVE : CARD_BG);
        border(graphics, x, y, w, 30, active ? OK_GREEN : SOFT_BORDER);
        graphics.fill(x + 8, y + 7, x + 24, y + 23, active ? OK_GREEN : MUTED);
        graphics.drawCenteredString(font, number, x + 16, y + 11, 0xFF071016);
        graphics.drawString(font, title, x + 34, y + 6, TEXT, false);
        graphics.drawString(font, font.plainSubstrByWidth(status, w - 150), x + 124, y + 6, active ? OK_GREEN : DIM, false);
    }

    /**
     * Reads readinessFlags as a bit mask. Zero means a single ready row. Bits 1 and 2 draw as
     * warnings, and bits 4 and 8 draw in the milder color, in that fixed order. The sensor warm-up
     * row and the calibration gain count are always appended after a 3-pixel gap.
     */
    private void renderReadinessPanel(GuiGraphics graphics, int x, int y, FccGuiSnapshot snapshot) {
        int mask = snapshot.readinessFlags();
        graphics.drawString(font, Component.translatable("gui.create_stats.fcc.readiness"), x, y, ACCENT, false);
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
        graphics.drawString(font, Component.translatable("gui.create_stats.fcc.ready.gains", snapshot.calibrationGainCount()), x, rowY, DIM, false);
    }

    /**
     * A passing row gets a filled square, and a failing row gets only an outline, red when warn is
     * set and amber otherwise. The returned y, 12 pixels lower, is what the caller chains into the
     * next row.
     */
    private int drawReadinessRow(GuiGraphics graphics, int x, int y, Component label, boolean ok, boolean warn) {
        int color = ok ? OK_GREEN : warn ? BAD : WARN;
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
        graphics.drawString(font, snapshot.deviceCount() + " detected devices", x, y - 16, CYAN, false);
        renderDeviceRows(graphics, snapshot.deviceEntries(), x, y, 522, DEVICE_ROWS, mouseX, mouseY);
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
        graphics.drawString(font, "Groups", x, y - 16, OK_GREEN, false);
        graphics.drawString(font, "Devices", deviceX, y - 16, CYAN, false);
        renderGroupRows(graphics, snapshot.groupEntries(), x, y, groupW, GROUP_ROWS, mouseX, mouseY);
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
        graphics.drawString(font, "Zone Diagram", x, y - 16, CYAN, false);
        graphics.drawString(font, "Detected", deviceX, y - 16, OK_GREEN, false);
        renderDiagramBoard(graphics, snapshot, x, y, diagramW, diagramH, mouseX, mouseY);
        renderDiagramDeviceRows(graphics, snapshot.deviceEntries(), deviceX, y, deviceW, DEVICE_ROWS, mouseX, mouseY);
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
        graphics.drawString(font, "Truck Wheel Diagram", x, y - 16, OK_GREEN, false);
        graphics.drawString(font, "Detected Wheels", deviceX, y - 16, CYAN, false);
        renderOtomobilBoard(graphics, snapshot, x, y, diagramW, diagramH, mouseX, mouseY);
        renderDiagramDeviceRows(graphics, snapshot.deviceEntries(), deviceX, y, deviceW, DEVICE_ROWS, mouseX, mouseY);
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
        graphics.drawString(font, airshipAssist ? "Flight Assistant" : "Self Drive", x, y - 16, CYAN, false);
        graphics.drawString(font, airshipAssist ? "Zeplin Thrust Assist" : "Silhouette Route", rightX, y - 16, ACCENT, false);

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

    /**
     * Five label/value rows start 28 px below the top, 18 px apart, followed by a 2x2 chip grid
     * anchored 56 px above the bottom edge; each row and chip switches content on airshipMode.
     */
    private void renderAutoModeSummary(GuiGraphics graphics, FccGuiSnapshot snapshot, @Nullable FccTelemetryPacket packet, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF0B141C);
        border(graphics, x, y, width, height, SOFT_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 18, 0xFF101E29);
        // Airship rows are used only when the profile is AIRSHIP and vehicle controls are
        // unavailable; every other case falls back to the pathfinder rows.
        boolean airshipMode = resolveOperateProfile(snapshot).profile() == OperateProfile.AIRSHIP && !canUseVehicleControls(snapshot);
        graphics.drawString(this.font, airshipMode ? "FLIGHT ASSIST" : "PATHFINDER LINK", x + 8, y + 6, ACCENT, false);
        int rowY = y + 28;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, "Source", this.autoModeLabel(snapshot), this.isAutoDriveEnabled(snapshot) ? OK_GREEN : DIM);
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, "Target", airshipMode ? this.airshipAutoTargetLabel(snapshot) : this.selfDriveTargetLabel(snapshot), this.autoTargetReady(snapshot, airshipMode) ? ACCENT : WARN);
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, airshipMode ? "Speed" : "Route", airshipMode ? this.airshipSpeedEnvelopeLine(snapshot) : this.autoRouteStateLabel(snapshot), airshipMode ? this.airshipSpeedEnvelopeColor(snapshot) : this.autoRouteStateColor(snapshot));
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, "Dist", autoTargetDistanceText(packet), TEXT);
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, airshipMode ? "Why" : "Scanner", airshipMode ? this.airshipReachabilityReason(snapshot) : (snapshot.pathfinderSystemsEnabled() ? "5x5 open" : "closed"), airshipMode ? this.airshipSpeedEnvelopeColor(snapshot) : (snapshot.pathfinderSystemsEnabled() ? OK_GREEN : WARN));

        int chipY = y + height - 56;
        // Leaves an 8 px margin on each side and a 6 px gap between columns; for width 200, chipW
        // is 89, so chips sit at x+8 and x+103 and end at x+192.
        int chipW = (width - 22) / 2;
        if (airshipMode) {
            drawAutoStatusChip(graphics, x + 8, chipY, chipW, 22, "Req", formatSpeedCap(snapshot.airshipAutoRequestedSpeedCap(), snapshot.navTableMaxSpeed()), ACCENT);
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY, chipW, 22, "Reach", formatSpeedCap(snapshot.airshipAutoReachableSpeedCap(), Double.NaN), this.airshipSpeedEnvelopeColor(snapshot));
            drawAutoStatusChip(graphics, x + 8, chipY + 28, chipW, 22, "Eff", formatSpeedCap(snapshot.airshipAutoEffectiveSpeedCap(), snapshot.navTableMaxSpeed()), this.airshipSpeedEnvelopeColor(snapshot));
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY + 28, chipW, 22, "Props", airshipPropAuthorityChip(packet), airshipPropAuthorityColor(packet));
        } else {
            // Confidence is a fraction scaled to a whole percent, so 0.87 shows as "87%"; the chip
            // is green only when the route is accepted.
            drawAutoStatusChip(graphics, x + 8, chipY, chipW, 22, "Conf", String.format(Locale.ROOT, "%.0f%%", snapshot.pathfinderRouteConfidence() * 100.0F), snapshot.pathfinderRouteAccepted() ? OK_GREEN : DIM);
            // The waypoint index is zero-based but shown one-based, so index 2 of 7 reads "3/7"; a
            // count of zero or less shows "--".
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY, chipW, 22, "WP", snapshot.pathfinderRouteWaypointCount() <= 0 ? "--" : (snapshot.pathfinderRouteWaypointIndex() + 1) + "/" + snapshot.pathfinderRouteWaypointCount(), TEXT);
            drawAutoStatusChip(graphics, x + 8, chipY + 28, chipW, 22, "Risk", this.autoHazardLabel(snapshot.pathfinderRouteHazardFlags()), this.autoHazardColor(snapshot.pathfinderRouteHazardFlags()));
            // Turns cyan only at two or more points, the same minimum renderAutoRouteMap needs
            // before it draws segments.
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY + 28, chipW, 22, "5x5", snapshot.pathfinderRoutePreview().size() + " pts", snapshot.pathfinderRoutePreview().size() >= 2 ? CYAN : DIM);
        }
    }

    /**
     * Accent colour: green when auto drive is active and a NAV_TABLE sensor is present, cyan when
     * only the sensor is present, amber when it is missing.
     */
    private void renderAirshipAutoMap(GuiGraphics graphics, FccGuiSnapshot snapshot, @Nullable FccTelemetryPacket packet, int x, int y, int width, int height, int reservedRight, int reservedLeft) {
        boolean active = this.isAutoDriveEnabled(snapshot);
        boolean ready = snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        int accent = active && ready ? OK_GREEN : (ready ? CYAN : WARN);
        graphics.fill(x, y, x + width, y + height, 0xFF071018);
        border(graphics, x, y, width, height, accent);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 20, 0xFF0F1D28);
        graphics.drawString(this.font, active ? "THRUST ASSIST ONLINE" : "THRUST ASSIST STANDBY", x + 10, y + 6, accent, false);
        String distance = autoTargetDistanceText(packet);
        graphics.drawString(this.font, distance, x + width - this.font.width(distance) - 10, y + 6, TEXT, false);

        int panelX = x + 10;
        int panelY = y + 28;
        int panelW = width - 20;
        int panelH = height - 38;
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF0A141B);
        border(graphics, panelX, panelY, panelW, panelH, 0x553F5368);
        // Four horizontal lines split the panel into fifths.
        for (int i = 1; i < 5; i++) {
            int gy = panelY + i * panelH / 5;
            graphics.fill(panelX + 1, gy, panelX + panelW - 1, gy + 1, 0x223F5368);
        }

        double throttle = controlSignedFraction(this.findControl(snapshot, "Thrust Lever", "Thrust", "Throttle"));
        double yaw = controlSignedFraction(this.findControl(snapshot, "Yaw Wheel", "Yaw", "Steering"));
        // Differential thrust: yaw shifts power between the left and right pods.
        double left = Math.max(-1.0D, Math.min(1.0D, throttle + yaw * 0.7D));
        // The clamp keeps each pod in [-1, 1]; for throttle 0.5 and yaw 1.0, left is min(1, 1.2) =
        // 1.0 and right is 0.5 - 0.7 = -0.2, so the right pod draws a short reverse bar.
        double right = Math.max(-1.0D, Math.min(1.0D, throttle - yaw * 0.7D));
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2 - 4;
        long now = System.currentTimeMillis();
        int pulse = 40 + (int) ((now / 120L) % 70L);

        graphics.fill(centerX - 64, centerY - 12, centerX + 64, centerY + 13, 0xFF111D27);
        border(graphics, centerX - 64, centerY - 12, 128, 25, accent);
        graphics.fill(centerX - 48, centerY - 25, centerX + 48, centerY - 12, 0xFF152534);
        border(graphics, centerX - 48, centerY - 25, 96, 13, SOFT_BORDER);

        // The pods are mirrored about centerX: left spans -86 to -28, right spans +28 to +86.
        renderAirshipThrustPod(graphics, centerX - 86, centerY + 20, 58, left, CYAN, "LEFT");
        renderAirshipThrustPod(graphics, centerX + 28, centerY + 20, 58, right, WARN, "RIGHT");

        graphics.fill(centerX - 2, centerY - 44, centerX + 3, centerY + 48, 0x334A6278);
        if (active && ready) {
            int bayY = centerY - 58;
            // Six bars, 18 px apart, climb from 58 px above center; the second withAlpha argument
            // rises from 70 to 150 across them.
            for (int i = 0; i < 6; i++) {
                int r = bayY - i * 18 + pulse / 12 % 18;
                graphics.fill(centerX - 3, r, centerX + 4, r + 8, withAlpha(OK_GREEN, 70 + i * 16));
            }
        }

        // Status text follows the same ready/active split as the accent colour.
        String status = !ready ? "NO NAV TABLE TARGET" : (active ? "NAV TABLE CRUISE" : "READY FOR NAV TABLE");
        graphics.drawCenteredString(this.font, status, centerX, panelY + panelH - 18, ready ? accent : WARN);
    }

    /**
     * The bar grows from the track center: to the right in the given colour for positive values,
     * to the left in red for negative ones. Its length is half the track times |value|; for width
     * 58 the track is 46, so -0.2 gives round(4.6) = 5 px.
     */
    private void renderAirshipThrustPod(GuiGraphics graphics, int x, int y, int width, double value, int color, String label) {
        graphics.fill(x, y, x + width, y + 28, 0xFF101A24);
        border(graphics, x, y, width, 28, SOFT_BORDER);
        graphics.drawString(this.font, label, x + 6, y + 4, DIM, false);
        int trackX = x + 6;
        int trackY = y + 18;
        int trackW = width - 12;
        int centerX = trackX + trackW / 2;
        graphics.fill(trackX, trackY, trackX + trackW, trackY + 4, 0xFF071016);
        int fill = (int) Math.round((trackW / 2.0D) * Math.abs(value));
        if (value >= 0.0D) {
            graphics.fill(centerX, trackY, centerX + fill, trackY + 4, color);
        } else {
            graphics.fill(centerX - fill, trackY, centerX, trackY + 4, BAD);
        }
        // The center tick is drawn after the fill so it stays visible over the bar.
        graphics.fill(centerX, trackY - 2, centerX + 1, trackY + 6, TEXT);
    }

    private void drawAutoStatusChip(GuiGraphics graphics, int x, int y, int width, int height, String label, String value, int color) {
        graphics.fill(x, y, x + width, y + height, 0xFF101A24);
        border(graphics, x, y, width, height, SOFT_BORDER);
        graphics.drawString(this.font, label, x + 5, y + 3, DIM, false);
        // The value is clipped to width - 10 so it stays inside the 5 px padding on each side.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(value, width - 10), x + 5, y + 12, color, false);
    }

    private void renderAutoRouteMap(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int width, int height, int reservedRight, int reservedColumns) {
        List<BlockPos> preview = snapshot.pathfinderRoutePreview();
        // Green when the route is accepted, amber when a pathfinder exists but the route is not
        // accepted, dim grey when there is no pathfinder.
        int accent = snapshot.pathfinderRouteAccepted() ? OK_GREEN : (snapshot.pathfinderComputerPos() != null ? WARN : SOFT_BORDER);
        graphics.fill(x, y, x + width, y + height, 0xFF071018);
        border(graphics, x, y, width, height, accent);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 20, 0xFF0F1D28);
        graphics.drawString(this.font, this.autoRouteStateLabel(snapshot), x + 10, y + 6, accent, false);
        String progress = selfDriveProgressLabel(snapshot);
        if (!progress.isEmpty()) {
            graphics.drawString(this.font, progress, x + width - this.font.width(progress) - 10, y + 6, TEXT, false);
        }

        int mapX = x + 10;
        int mapY = y + 28;
        int mapW = width - 20;
        int mapH = height - 38;
        graphics.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF0A141B);
        border(graphics, mapX, mapY, mapW, mapH, 0x553F5368);
        // Five vertical and five horizontal lines divide the map into sixths.
        for (int i = 1; i < 6; i++) {
            int gx = mapX + i * mapW / 6;
            int gy = mapY + i * mapH / 6;
            graphics.fill(gx, mapY + 1, gx + 1, mapY + mapH - 1, 0x223F5368);
            graphics.fill(mapX + 1, gy, mapX + mapW - 1, gy + 1, 0x223F5368);
        }

        // Returns early below two points: there is nothing to connect, and the marker code below
        // reads preview.get(complete + 1).
        if (preview.size() < 2) {
            graphics.drawCenteredString(this.font, snapshot.pathfinderComputerPos() == null ? "NO PATHFINDER" : "NO ACTIVE 5X5 ROUTE", mapX + mapW / 2, mapY + mapH / 2 - 4, snapshot.pathfinderComputerPos() == null ? MUTED : WARN);
            return;
        }

        RouteMapBounds bounds = this.routeMapBounds(preview);
        // Clamped to [0, size - 2] so complete + 1 is always a valid index; with 5 points and
        // waypoint index 9, complete becomes 3 and the last segment is highlighted.
        int complete = Math.max(0, Math.min(snapshot.pathfinderRouteWaypointIndex(), preview.size() - 2));
        for (int i = 0; i < preview.size() - 1; i++) {
            BlockPos a = preview.get(i);
            BlockPos b = preview.get(i + 1);
            int sx = this.mapRouteX(a, bounds, mapX, mapW);
            int sy = this.mapRouteY(a, bounds, mapY, mapH);
            int dx = this.mapRouteX(b, bounds, mapX, mapW);
            int dy = this.mapRouteY(b, bounds, mapY, mapH);
            // Segments before the current one are dark green, the current one is yellow, and later
            // ones are cyan.
            int segmentColor = i < complete ? 0xFF2E6F56 : (i == complete ? ACCENT : CYAN);
            drawNeedleLine(graphics, sx, sy, dx, dy, segmentColor);
        }

        BlockPos first = preview.get(0);
        BlockPos last = preview.get(preview.size() - 1);
        // The start gets a green radius-3 dot and the end a larger yellow radius-4 dot.
        this.fillCircle(graphics, this.mapRouteX(first, bounds, mapX, mapW), this.mapRouteY(first, bounds, mapY, mapH), 3, OK_GREEN);
        this.fillCircle(graphics, this.mapRouteX(last, bounds, mapX, mapW), this.mapRouteY(last, bounds, mapY, mapH), 4, ACCENT);

        // Animated marker sliding along the current segment.
        long now = System.currentTimeMillis();
        // Phase repeats from 0 to 1 every 1400 ms; the marker position depends only on time and
        // the current segment's X/Z endpoints, not on telemetry.
        double phase = (now % 1400L) / 1400.0D;
        BlockPos from = preview.get(complete);
        BlockPos to = preview.get(complete + 1);
        double vx = from.getX() + (to.getX() - from.getX()) * phase;
        double vz = from.getZ() + (to.getZ() - from.getZ()) * phase;
        int vehicleX = this.mapRouteX(vx, bounds, mapX, mapW);
        int vehicleY = this.mapRouteY(vz, bounds, mapY, mapH);
        // A white halo of radius 2 to 4, cycling every 180 ms, sits under a fixed yellow radius-2
        // dot.
        int pulse = 2 + (int) ((now / 180L) % 3L);
        this.fillCircle(graphics, vehicleX, vehicleY, pulse, 0xFFFFFFFF);
        this.fillCircle(graphics, vehicleX, vehicleY, 2, ACCENT);

        // A boxed square marks the start of the current segment.
        int comX = this.mapRouteX(from, bounds, mapX, mapW);
        int comY = this.mapRouteY(from, bounds, mapY, mapH);
        graphics.fill(comX - 3, comY - 3, comX + 4, comY + 4, 0xFF0B141C);
        border(graphics, comX - 4, comY - 4, 8, 8, TEXT);
    }

    /**
     * Takes the min and max X and Z over all points and pads each side by 8 blocks, so endpoints
     * stay off the border. The caller only passes lists with two or more points.
     */
    private RouteMapBounds routeMapBounds(List<BlockPos> preview) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : preview) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        int pad = 8;
        return new RouteMapBounds(minX - pad, maxX + pad, minZ - pad, maxZ + pad);
    }

    private int mapRouteX(BlockPos pos, RouteMapBounds bounds, int x, int width) {
        return this.mapRouteX(pos.getX(), bounds, x, width);
    }

    /**
     * Linear projection with a span floor of 1 against division by zero; for bounds 92..148 (span
     * 56), worldX 120 and width 101, the result is x + round(0.5 * 100) = x + 50.
     */
    private int mapRouteX(double worldX, RouteMapBounds bounds, int x, int width) {
        double span = Math.max(1, bounds.maxX() - bounds.minX());
        return x + (int) Math.round(((worldX - bounds.minX()) / span) * Math.max(1, width - 1));
    }

    private int mapRouteY(BlockPos pos, RouteMapBounds bounds, int y, int height) {
        return this.mapRouteY(pos.getZ(), bounds, y, height);
    }

    /**
     * Z is inverted so minZ lands on the bottom row and maxZ on the top row; for bounds 0..60,
     * worldZ 15 and height 61, the result is y + 60 - 15 = y + 45.
     */
    private int mapRouteY(double worldZ, RouteMapBounds bounds, int y, int height) {
        double span = Math.max(1, bounds.maxZ() - bounds.minZ());
        return y + height - 1 - (int) Math.round(((worldZ - bounds.minZ()) / span) * Math.max(1, height - 1));
    }

    /**
     * Checks run in order of precedence: pathfinder closed, then no pathfinder computer, then the
     * cleaned rejection status, and only then the accepted route name or its default.
     */
    private String autoRouteStateLabel(FccGuiSnapshot snapshot) {
        if (!snapshot.pathfinderSystemsEnabled()) {
            return "PATHFINDER CLOSED";
        }
        if (snapshot.pathfinderComputerPos() == null) {
            return "NO PATHFINDER";
        }
        if (!snapshot.pathfinderRouteAccepted()) {
            return this.basePathfinderStatus(snapshot.pathfinderRouteStatus()).toUpperCase(Locale.ROOT);
        }
        return snapshot.pathfinderRouteName().isBlank() ? "5X5 SILHOUETTE ROUTE" : snapshot.pathfinderRouteName().toUpperCase(Locale.ROOT);
    }

    private int autoRouteStateColor(FccGuiSnapshot snapshot) {
        if (!snapshot.pathfinderSystemsEnabled() || snapshot.pathfinderComputerPos() == null) {
            return MUTED;
        }
        return snapshot.pathfinderRouteAccepted() ? OK_GREEN : WARN;
    }

    /**
     * Strips the hold prefix first and then the rejected prefix, so "Hold: pathfinder rejected
     * status=Rejected: blocked" becomes "blocked". Null, blank, or emptied text falls back to
     * "Pathfinder hold", and any other text is cut to 120 px.
     */
    private String basePathfinderStatus(String status) {
        if (status == null || status.isBlank()) {
            return "Pathfinder hold";
        }
        String value = status;
        String holdPrefix = "Hold: pathfinder rejected status=";
        if (value.startsWith(holdPrefix)) {
            value = value.substring(holdPrefix.length());
        }
        String rejectedPrefix = "Rejected: ";
        if (value.startsWith(rejectedPrefix)) {
            value = value.substring(rejectedPrefix.length());
        }
        return value.isBlank() ? "Pathfinder hold" : this.font.plainSubstrByWidth(value, 120);
    }

    /**
     * Returns the first matching flag in a fixed priority order, not in bit order: flags 0x06 read
     * "Lava" because 0x04 is checked before 0x02. Bits outside the tested set, such as 0x08 alone,
     * give "Caution".
     */
    private String autoHazardLabel(int flags) {
        if (flags == 0) {
            return "Clear";
        }
        if ((flags & 0x01) != 0) {
            return "Unknown";
        }
        if ((flags & 0x04) != 0) {
            return "Lava";
        }
        if ((flags & 0x02) != 0) {
            return "Liquid";
        }
        if ((flags & 0x10) != 0) {
            return "Unstable";
        }
        if ((flags & 0x20) != 0) {
            return "2-Block";
        }
        return "Caution";
    }

    /**
     * Colour priority differs from the label order: 0x04 or 0x10 is red even if 0x01 is also set,
     * so 0x11 is labelled "Unknown" but drawn red. Other untested bits fall through to yellow.
     */
    private int autoHazardColor(int flags) {
        if (flags == 0) {
            return OK_GREEN;
        }
        if ((flags & (0x04 | 0x10)) != 0) {
            return BAD;
        }
        if ((flags & (0x01 | 0x02 | 0x20)) != 0) {
            return WARN;
        }
        return ACCENT;
    }

    /**
     * The vehicle body is placed at fixed offsets from x and y, so it does not scale with
     * panelWidth or panelHeight; only the grid and the armed chip follow the panel size.
     */
    private void renderOtomobilBoard(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
        // Pulse in [0, 1] with a 2.2 second period.
        float pulse = (float) (0.5D + 0.5D * Math.sin((double) (System.currentTimeMillis() % 2200L) / 2200.0D * Math.PI * 2.0D));
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xFF0D141C);
        border(graphics, x, y, panelWidth, panelHeight, SOFT_BORDER);

        // Grid lines sit every 24 px, starting 16 px in and inset 8 px from the panel edges; with
        // panelWidth 320 the vertical lines land at x+16, x+40 … x+304, which makes 13 lines.
        for (int gridX = x + 16; gridX < x + panelWidth; gridX += 24) {
            graphics.fill(gridX, y + 8, gridX + 1, y + panelHeight - 8, 0x221C3342);
        }
        for (int gridY = y + 16; gridY < y + panelHeight; gridY += 24) {
            graphics.fill(x + 8, gridY, x + panelWidth - 8, gridY + 1, 0x221C3342);
        }

        int carX = x + 88;
        int carY = y + 28;
        int carWidth = 146;
        int carHeight = 216;
        graphics.fill(carX, carY, carX + carWidth, carY + carHeight, 0xFF1A2632);
        border(graphics, carX, carY, carWidth, carHeight, 0xFF31495E);
        graphics.fill(carX + 18, carY + 20, carX + carWidth - 18, carY + 62, 0xFF203242);
        graphics.fill(carX + 24, carY + 74, carX + carWidth - 24, carY + 194, 0xFF17222E);
        // The strip's alpha moves between 60 and 140 as pulse goes from 0 to 1.
        graphics.fill(carX + 10, carY + carHeight - 14, carX + carWidth - 10, carY + carHeight - 10, withAlpha(ACCENT, 60 + (int) (pulse * 80.0F)));

        // Any mode other than OFF counts as live, which switches tooltip wording from Preview/No
        // command to Live/Idle and is passed to the chip and activity overlay.
        boolean runtimeLive = snapshot.mode() != FlightMode.OFF;
        renderBoardArmedChip(graphics, x + panelWidth - 46, y + 6, runtimeLive, pulse);

        VehiclePreview wheels = vehiclePreview(snapshot);
        for (int index = 0; index < OtomobilZone.values().length; index++) {
            OtomobilZone zone = OtomobilZone.values()[index];
            boolean selected = index == selectedOtomobilZoneIndex;
            boolean hovered = inside(mouseX, mouseY, x + zone.x, y + zone.y, zone.width, zone.height);
            // A zone whose position has no wheel entry reads as rpm 0, so it shows Idle or No
            // command instead of failing.
            int rpm = index < wheels.wheels().size() ? wheels.wheels().get(index).rpm() : 0;
            // Maps rpm onto [-1, 1] with 256 as full scale: 128 gives 0.5, 300 clamps to 1.0 and
            // -512 clamps to -1.0.
            float signedRpm = Math.max(-1.0F, Math.min(1.0F, rpm / 256.0F));
            // The zone is drawn before the activity overlay so the overlay paints on top of it.
            renderOtomobilZone(graphics, snapshot, zone, x + zone.x, y + zone.y, selected, hovered, pulse);
            renderZoneActivity(graphics, x + zone.x, y + zone.y, zone.width, zone.height, signedRpm, runtimeLive, pulse);

            int assignedCount = otomobilZoneDeviceCount(snapshot, zone);
            // %+d always prints a sign, so rpm 64 while live gives "Live +64 RPM" in green, -64
            // gives yellow, and any preview value stays gray.
            MutableComponent state = rpm == 0
                    ? Component.literal(runtimeLive ? "Idle" : "No command").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal(String.format(Locale.ROOT, "%s %+d RPM", runtimeLive ? "Live" : "Preview", rpm))
                    .withStyle(runtimeLive ? rpm >= 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW : ChatFormatting.GRAY);
            addTooltipHotspot(
                    x + zone.x,
                    y + zone.y,
                    zone.width,
                    zone.height,
                    Component.literal(zone.label).withStyle(ChatFormatting.WHITE),
                    Component.literal(assignedCount == 0 ? "No wheel device assigned" : assignedCount + (assignedCount == 1 ? " device assigned" : " devices assigned")).withStyle(assignedCount == 0 ? ChatFormatting.GRAY : ChatFormatting.GREEN),
                    state,
                    Component.literal("Select a wheel device, then click to assign it here.").withStyle(ChatFormatting.DARK_GRAY)
            );
        }
    }

    private void renderOtomobilZone(GuiGraphics graphics, FccGuiSnapshot snapshot, OtomobilZone zone, int screenX, int screenY, boolean selected, boolean hovered, float pulse) {
        int assignedCount = otomobilZoneDeviceCount(snapshot, zone);
        // forward is true only for an existing route that is not inverted; a missing route and an
        // inverted route both draw the dark badge, and only the border and text colour tell them
        // apart.
        FccGuiRouteEntry routePreview = otomobilZoneThrottleRoute(snapshot, zone);
        boolean forward = routePreview != null && !routePreview.invert();
        // Alpha goes by priority: selected 140, then hovered 112, then zones with devices 82, and
        // empty zones 54.
        int alpha = selected ? 140 : hovered ? 112 : assignedCount > 0 ? 82 : 54;
        graphics.fill(screenX, screenY, screenX + zone.width, screenY + zone.height, withAlpha(zone.color, alpha));
        border(graphics, screenX, screenY, zone.width, zone.height, selected ? ACCENT : hovered ? TEXT : withAlpha(zone.color, 190));
        if (selected) {
            // A second outline 2 px outside the zone pulses between alpha 160 and 230 to mark the
            // selection.
            border(graphics, screenX - 2, screenY - 2, zone.width + 4, zone.height + 4, withAlpha(ACCENT, 160 + (int) (pulse * 70.0F)));
        }
        // Both colour branches are the same, so the label colour does not depend on selection; the
        // text is cut to the zone width minus 8 px.
        graphics.drawCenteredString(font, font.plainSubstrByWidth(zone.shortLabel, zone.width - 8), screenX + zone.width / 2, screenY + 6, selected ? TEXT : TEXT);

        if (assignedCount > 0) {
            String badge = String.valueOf(assignedCount);
            // The badge is at least 12 px wide and otherwise the text width plus 6, and it is
            // right-aligned 3 px from the zone's edge.
            int badgeWidth = Math.max(12, font.width(badge) + 6);
            graphics.fill(screenX + zone.width - badgeWidth - 3, screenY + zone.height - 10, screenX + zone.width - 3, screenY + zone.height - 2, 0xCC0D141C);
            graphics.drawCenteredString(font, badge, screenX + zone.width - badgeWidth / 2 - 3, screenY + zone.height - 10, OK_GREEN);
        }

        // The DIR badge is 22 by 8 px, 5 px in from the left and 11 px up from the bottom, and
        // shows three states: no route (dim), forward (amber) and not forward (gray).
        int wheelBadgeX = screenX + 5;
        int wheelBadgeY = screenY + zone.height - 11;
        graphics.fill(wheelBadgeX, wheelBadgeY, wheelBadgeX + 22, wheelBadgeY + 8, forward ? 0xDD402018 : 0xCC0D141C);
        border(graphics, wheelBadgeX, wheelBadgeY, 22, 8, routePreview == null ? SOFT_BORDER : forward ? WARN : MUTED);
        graphics.drawString(font, "DIR", wheelBadgeX + 4, wheelBadgeY - 1, routePreview == null ? MUTED : forward ? WARN : DIM, false);
    }

    /**
     * Darkens the whole area, then draws an amber-bordered box 44 px tall centred vertically and
     * inset 14 px on each side, with the label cut to width minus 48 px.
     */
    private void renderDiagramLockOverlay(GuiGraphics graphics, int x, int y, int width, int height, String label) {
        graphics.fill(x, y, x + width, y + height, 0xAA070A0F);
        graphics.fill(x + 14, y + height / 2 - 22, x + width - 14, y + height / 2 + 22, 0xDD141D27);
        border(graphics, x + 14, y + height / 2 - 22, width - 28, 44, WARN);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(label, width - 48), x + width / 2, y + height / 2 - 5, WARN);
    }

    /**
     * Same layering as the wheel board, but the zones come from DiagramZone and their activity
     * comes as a signed fraction instead of an RPM.
     */
    private void renderDiagramBoard(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
        // Pulse in [0, 1] with a 2.2 second period.
        float pulse = (float) (0.5D + 0.5D * Math.sin((double) (System.currentTimeMillis() % 2200L) / 2200.0D * Math.PI * 2.0D));
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xFF0D141C);
        border(graphics, x, y, panelWidth, panelHeight, SOFT_BORDER);

        for (int gridX = x + 16; gridX < x + panelWidth; gridX += 24) {
            graphics.fill(gridX, y + 8, gridX + 1, y + panelHeight - 8, 0x221C3342);
        }
        for (int gridY = y + 16; gridY < y + panelHeight; gridY += 24) {
            graphics.fill(x + 8, gridY, x + panelWidth - 8, gridY + 1, 0x221C3342);
        }

        // The hull goes down before the chip and zones so they draw over it.
        renderDiagramHull(graphics, x, y, panelWidth, pulse);
        boolean runtimeLive = snapshot.mode() != FlightMode.OFF;
        renderBoardArmedChip(graphics, x + panelWidth - 46, y + 6, runtimeLive, pulse);
        for (int index = 0; index < DiagramZone.values().length; index++) {
            DiagramZone zone = DiagramZone.values()[index];
            boolean selected = index == selectedDiagramZoneIndex;
            boolean hovered = inside(mouseX, mouseY, x + zone.x, y + zone.y, zone.width, zone.height);
            float activity = diagramZoneSignedActivity(snapshot, zone);
            renderDiagramZone(graphics, snapshot, zone, x + zone.x, y + zone.y, selected, hovered, pulse);
            renderZoneActivity(graphics, x + zone.x, y + zone.y, zone.width, zone.height, activity, runtimeLive, pulse);
            int assignedCount = diagramZoneDeviceCount(snapshot, zone);
            // Activity below 0.02 in magnitude counts as idle; 0.5 while live prints "Live command
            // +50%" in green, and 0.015 prints Idle.
            MutableComponent state = Math.abs(activity) < 0.02F
                    ? Component.literal(runtimeLive ? "Idle" : "No command").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal(String.format(Locale.ROOT, "%s command %+.0f%%", runtimeLive ? "Live" : "Preview", activity * 100.0F))
                    .withStyle(runtimeLive ? activity >= 0.0F ? ChatFormatting.GREEN : ChatFormatting.YELLOW : ChatFormatting.GRAY);
            addTooltipHotspot(
                    x + zone.x,
                    y + zone.y,
                    zone.width,
                    zone.height,
                    Component.literal(zone.label).withStyle(ChatFormatting.WHITE),
                    Component.literal(assignedCount == 0 ? "No devices assigned" : assignedCount + (assignedCount == 1 ? " device assigned" : " devices assigned")).withStyle(assignedCount == 0 ? ChatFormatting.GRAY : ChatFormatting.GREEN),
                    state,
                    Component.literal("Select a device, then click to assign it here.").withStyle(ChatFormatting.DARK_GRAY)
            );
        }
    }

    /**
     * Fills are centred on the panel's midline: a nose taper, a body block, two wing bands and a
     * tail taper, plus a spine, tick marks and pulsing markers.
     */
    private void renderDiagramHull(GuiGraphics graphics, int x, int y, int panelWidth, float pulse) {
        int centerX = x + panelWidth / 2;
        int fill = 0xFF1A2632;
        int outline = 0xFF31495E;
        for (int topRow = 0; topRow < 46; topRow++) {
            // Integer division widens the nose from halfWidth 10 at row 0 to 10 + 45*42/45 = 52 at
            // row 45, ending at y+67 right above the 108 px body that starts at y+68.
            int halfWidth = 10 + topRow * 42 / 45;
            graphics.fill(centerX - halfWidth, y + 22 + topRow, centerX + halfWidth, y + 23 + topRow, fill);
        }
        graphics.fill(centerX - 54, y + 68, centerX + 54, y + 214, fill);
        graphics.fill(centerX - 132, y + 94, centerX + 132, y + 144, 0xFF17222E);
        graphics.fill(centerX - 98, y + 154, centerX + 98, y + 180, 0xFF17222E);
        for (int bottomRow = 0; bottomRow < 34; bottomRow++) {
            // The tail narrows from halfWidth 52 at y+214, matching the body, to 52 - 33*30/33 =
            // 22 at its last row, y+247.
            int halfWidth = 52 - bottomRow * 30 / 33;
            graphics.fill(centerX - halfWidth, y + 214 + bottomRow, centerX + halfWidth, y + 215 + bottomRow, fill);
        }
        border(graphics, centerX - 54, y + 68, 108, 146, outline);
        border(graphics, centerX - 132, y + 94, 264, 50, 0x6631495E);
        border(graphics, centerX - 98, y + 154, 196, 26, 0x6631495E);
        graphics.fill(centerX - 2, y + 30, centerX + 2, y + 244, 0x5539C8FF);
        graphics.fill(centerX - 34, y + 231, centerX + 34, y + 236, withAlpha(ACCENT, 70 + (int) (pulse * 70.0F)));
        // The left marker is cyan and the right one amber; both pulse between alpha 50 and 120.
        graphics.fill(centerX - 118, y + 132, centerX - 102, y + 137, withAlpha(CYAN, 50 + (int) (pulse * 70.0F)));
        graphics.fill(centerX + 102, y + 132, centerX + 118, y + 137, withAlpha(WARN, 50 + (int) (pulse * 70.0F)));
        for (int tick = 0; tick < 7; tick++) {
            // Seven ticks 12 px apart span centerX-36 to centerX+36, repeated near the top (y+78)
            // and bottom (y+205) of the body.
            int tickX = centerX - 36 + tick * 12;
            graphics.fill(tickX, y + 78, tickX + 3, y + 81, MUTED);
            graphics.fill(tickX, y + 205, tickX + 3, y + 208, MUTED);
        }
    }

    private void renderDiagramZone(GuiGraphics graphics, FccGuiSnapshot snapshot, DiagramZone zone, int screenX, int screenY, boolean selected, boolean hovered, float pulse) {
        String assignmentNumbers = diagramZoneDeviceNumberLabel(snapshot, zone);
        int assignedCount = diagramZoneDeviceCount(snapshot, zone);
        int alpha = selected ? 140 : hovered ? 112 : assignedCount > 0 ? 82 : 54;
        graphics.fill(screenX, screenY, screenX + zone.width, screenY + zone.height, withAlpha(zone.color, alpha));

        int outline = selected ? ACCENT : hovered ? TEXT : withAlpha(zone.color, 190);
        border(graphics, screenX, screenY, zone.width, zone.height, outline);
        if (selected) {
            border(graphics, screenX - 2, screenY - 2, zone.width + 4, zone.height + 4, withAlpha(ACCENT, 160 + (int) (pulse * 70.0F)));
        }
        graphics.drawCenteredString(font, font.plainSubstrByWidth(zone.shortLabel, zone.width - 8), screenX + zone.width / 2, screenY + 6, selected ? TEXT : TEXT);
        if (assignedCount > 0) {
            // The badge shows the device number label when there is one and falls back to the
            // count, cut to the zone width minus 10 px.
            String badge = assignmentNumbers.isEmpty() ? String.valueOf(assignedCount) : assignmentNumbers;
            badge = font.plainSubstrByWidth(badge, zone.width - 10);
            int badgeWidth = Math.max(12, font.width(badge) + 6);
            graphics.fill(screenX + zone.width - badgeWidth - 3, screenY + zone.height - 10, screenX + zone.width - 3, screenY + zone.height - 2, 0xCC0D141C);
            graphics.drawCenteredString(font, badge, screenX + zone.width - badgeWidth / 2 - 3, screenY + zone.height - 10, OK_GREEN);
        }
    }

    private void renderDiagramActionButtons(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int mouseX, int mouseY) {
        // The panel is drawn 10 px above the given y at a fixed width of 118.
        renderBombActionPanel(graphics, snapshot, x, y - 10, 118, mouseX, mouseY);
    }

    private void renderBombActionPanel(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int width, int mouseX, int mouseY) {
        FccGuiControlEntry bay = findBayOpenControl(snapshot);
        FccGuiControlEntry safety = findBombSafetyControl(snapshot);
        FccGuiControlEntry drop = findBombDropControl(snapshot);
        boolean bayLinked = hasRoutesForControl(snapshot, bay);
        // When no bay control has routes, the bay is treated as open, so the bay never blocks
        // release and its button row is left out.
        boolean bayOpen = !bayLinked || controlFraction(bay) >= 0.5D;
        boolean safetyOn = controlFraction(safety) >= 0.5D;
        boolean dropLinked = hasRoutesForControl(snapshot, drop);
        // Release needs all three: a drop control with routes, the safety at or above 0.5, and an
        // open or unlinked bay.
        boolean releaseAllowed = dropLinked && safetyOn && bayOpen;
        // 62 px leaves room for the 24 px bay row above the 24 px safety/drop row; without it 42
        // px is enough.
        int panelHeight = bayLinked ? BOMB_PANEL_H : 42;

        graphics.fill(x, y, x + width, y + panelHeight, 0xF0101218);
        border(graphics, x, y, width, panelHeight, releaseAllowed ? withAlpha(BAD, 190) : SOFT_BORDER);
        // The top strip is red when the safety is armed (at or above 0.5) and amber when it is
        // safe.
        graphics.fill(x + 3, y + 3, x + width - 3, y + 5, safetyOn ? BAD : WARN);

        int contentY = y + 8;
        if (bayLinked) {
            drawBayDoorButton(graphics, x + 6, contentY, width - 12, 18, bayOpen, bay != null, mouseX, mouseY);
            contentY += 24;
        }

        // The safety cap is a third of the width, clamped to 36 to 44 px; at width 118 it is 39,
        // so the drop button gets 118 - 39 - 16 = 63 px starting at x+49, leaving 6 px margins and
        // a 4 px gap.
        int safetyWidth = Math.min(44, Math.max(36, width / 3));
        int dropWidth = width - safetyWidth - 16;
        drawBombSafetyCap(graphics, x + 6, contentY, safetyWidth, 24, safetyOn, safety != null, mouseX, mouseY);
        drawBombDropButton(graphics, x + safetyWidth + 10, contentY, dropWidth, 24, releaseAllowed, dropLinked, controlFraction(drop) >= 0.5D, mouseX, mouseY);
        // A red wash over the drop button shows it is blocked; it is heavier (alpha 96) when the
        // safety is still on and lighter (42) when the safety is armed but another condition is
        // missing.
        if (!releaseAllowed) {
            int safetyBlockerX = x + safetyWidth + 10;
            graphics.fill(safetyBlockerX + 2, contentY + 3, safetyBlockerX + dropWidth - 2, contentY + 21, withAlpha(BAD, safetyOn ? 42 : 96));
            graphics.fill(safetyBlockerX + 8, contentY + 4, safetyBlockerX + dropWidth - 8, contentY + 7, withAlpha(WARN, 130));
        }
    }

    private void drawBayDoorButton(GuiGraphics graphics, int x, int y, int width, int height, boolean open, boolean linked, int mouseX, int mouseY) {
        // Hover is only shown for a linked bay, so an unlinked button never looks clickable.
        boolean hovered = linked && inside(mouseX, mouseY, x, y, width, height);
        int accent = linked ? open ? OK_GREEN : CYAN : MUTED;
        graphics.fill(x, y, x + width, y + height, hovered ? CARD_HOVER : 0xF013202B);
        border(graphics, x, y, width, height, hovered ? accent : withAlpha(accent, 120));
        // The two door slats at each end light green only when the bay is open.
        graphics.fill(x + 4, y + 4, x + 12, y + height - 4, open ? OK_GREEN : 0xFF0A1520);
        graphics.fill(x + width - 14, y + 4, x + width - 6, y + height - 4, open ? OK_GREEN : 0xFF0A1520);
        graphics.drawCenteredString(font, linked ? open ? "BAY OPEN" : "OPEN BAY" : "NO BAY LINK", x + width / 2, y + 5, linked ? TEXT : MUTED);
    }

    private void drawBombSafetyCap(GuiGraphics graphics, int x, int y, int width, int height, boolean enabled, boolean controlLinked, int mouseX, int mouseY) {
        // enabled means armed: the cap is drawn lifted with "ARM", while disabled draws a full
        // cover with "SAFE".
        boolean hovered = controlLinked && inside(mouseX, mouseY, x, y, width, height);
        int accent = controlLinked ? enabled ? BAD : WARN : MUTED;
        graphics.fill(x, y, x + width, y + height, 0xFF190D0D);
        border(graphics, x, y, width, height, hovered ? accent : withAlpha(accent, 150));
        if (enabled) {
            graphics.fill(x + 4, y + 3, x + width - 4, y + 8, BAD);
            graphics.fill(x + 8, y + 10, x + width - 8, y + 13, withAlpha(BAD, 90));
            graphics.drawCenteredString(font, "ARM", x + width / 2, y + 15, BAD);
        } else {
            graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, withAlpha(BAD, 180));
            graphics.fill(x + 7, y + 7, x + width - 7, y + 10, WARN);
            graphics.drawCenteredString(font, "SAFE", x + width / 2, y + 15, TEXT);
        }
    }

    private void drawBombDropButton(GuiGraphics graphics, int x, int y, int width, int height, boolean enabled, boolean controlLinked, boolean dropActive, int mouseX, int mouseY) {
        // Hover only shows when release is allowed, so a blocked drop button keeps its plain
        // outline.
        boolean hovered = enabled && inside(mouseX, mouseY, x, y, width, height);
        int outline = !controlLinked ? MUTED : enabled ? BAD : SOFT_BORDER;
        graphics.fill(x, y, x + width, y + height, enabled ? 0xFF2A0D12 : 0xFF15191F);
        border(graphics, x, y, width, height, hovered ? ACCENT : outline);
        int ledX = x + 14;
        int ledY = y + height / 2;
        // The outer LED ring is yellow while the drop control is active, red when release is
        // allowed, and gray otherwise or when unlinked; the inner dot is red only when allowed.
        fillCircle(graphics, ledX, ledY, 7, controlLinked ? dropActive ? ACCENT : enabled ? BAD : MUTED : MUTED);
        fillCircle(graphics, ledX, ledY, 4, enabled ? 0xFFFF2020 : 0xFF2B333C);
        // Label priority: an unlinked control always reads "NO DROP", then "RELEASE" while active,
        // then "DROP".
        String label = !controlLinked ? "NO DROP" : dropActive ? "RELEASE" : "DROP";
        graphics.drawString(font, label, x + 28, y + 8, enabled ? TEXT : MUTED, false);
    }

    /**
     * Rows are 26 px tall on a 30 px pitch; an empty list draws only the empty-state message and
     * returns before any indexing.
     */
    private void renderDiagramDeviceRows(GuiGraphics graphics, List<FccGuiDeviceEntry> entries, int x, int y, int width, int rows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No devices");
            return;
        }

        int startIndex = visibleStartIndex(selectedDeviceIndex, entries.size(), rows);
        // shown caps the window at the rows left after startIndex, so the last page may hold fewer
        // than rows entries.
        int shown = Math.min(rows, entries.size() - startIndex);
        for (int row = 0; row < shown; row++) {
            int entryIndex = startIndex + row;
            FccGuiDeviceEntry entry = entries.get(entryIndex);
            int rowY = y + row * 30;
            boolean selected = entryIndex == selectedDeviceIndex;
            // The hover test is written inline with a half-open range; the accent is green for
            // resolved entries and amber otherwise.
            renderListRowBase(graphics, x, rowY, width, ROW_H, selected, mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H, entry.resolved() ? OK_GREEN : WARN);

            String number = "#" + entry.displayNumber();
            // The number is green for grouped entries and amber otherwise, the same colours as the
            // square marker at the row's right edge.
            graphics.drawString(font, number, x + 8, rowY + 5, entry.grouped() ? OK_GREEN : WARN, false);
            graphics.drawString(font, font.plainSubstrByWidth(entry.label(), width - 62), x + 34, rowY + 5, selected ? TEXT : DIM, false);

            // A null or blank assignment shows just the category; otherwise the subtitle becomes
            // "category -> assignment", with the assignment cut by trimLabel at 18 before the
            // whole line is cut to the row width minus 46 px.
            String subtitle = entry.assignmentLabel() == null || entry.assignmentLabel().isBlank()
                    ? entry.categoryLabel()
                    : entry.categoryLabel() + " -> " + trimLabel(entry.assignmentLabel(), 18);
            graphics.drawString(font, font.plainSubstrByWidth(subtitle, width - 46), x + 34, rowY + 15, CYAN, false);
            graphics.fill(x + width - 14, rowY + 9, x + width - 8, rowY + 15, entry.grouped() ? OK_GREEN : WARN);
        }

        // The overflow hint goes directly below the last drawn row, at y + shown*30.
        renderOverflowHint(graphics, entries.size(), startIndex, shown, x, y + shown * 30, width);
    }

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

        graphics.drawString(font, "Cockpit Controls", detailsX, topY, WARN, false);
        graphics.drawString(font, "Target Zones", detailsX, groupsHeaderY, OK_GREEN, false);
        graphics.drawString(font, "Connection Schematic", schematicX, topY, ACCENT, false);

        renderControlRowsFrom(graphics, snapshot.controlEntries(), detailsX, listsY, listsW, CONTROL_LIST_ROWS, controlScrollStart, mouseX, mouseY);
        renderGroupRowsFrom(graphics, snapshot.groupEntries(), detailsX, groupsY, listsW, CONTROL_GROUP_ROWS, controlGroupScrollStart, mouseX, mouseY);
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

        graphics.drawString(font, vehicleMode ? "Vehicle Linked Controller" : "Create Linked Controller", panelX, panelY, ACCENT, false);
        String ramp = "Ramp " + snapshot.linkedControllerRampIntervalTicks() + " tick"
                + (snapshot.linkedControllerRampIntervalTicks() == 1 ? "" : "s");
        // Right-aligned by subtracting the text width from the panel's right edge.
        graphics.drawString(font, ramp, panelX + panelW - font.width(ramp), panelY, CYAN, false);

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
            int accent = pressed ? ACCENT : configured ? OK_GREEN : MUTED;
            graphics.fill(buttonsX, y - 4, buttonsX + buttonW, y + 24, inside(mouseX, mouseY, buttonsX, y - 4, buttonW, 28)
                    ? CARD_HOVER : configured ? CARD_ACTIVE : CARD_BG);
            border(graphics, buttonsX, y - 4, buttonW, 28, pressed ? ACCENT : configured ? OK_GREEN : SOFT_BORDER);
            graphics.fill(buttonsX, y - 4, buttonsX + 4, y + 24, accent);
            graphics.drawString(font, LINKED_CONTROLLER_KEYS[i], buttonsX + 12, y + 4, accent, false);
            graphics.drawString(font, font.plainSubstrByWidth(linkedControllerActionLabel(vehicleMode, i), 176),
                    buttonsX + 58, y + 4, TEXT, false);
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
        renderLinkedAxis(graphics, panelX + 18, axisY, axisW, vehicleMode ? "Steering" : "Wheel", controls.yaw(), CYAN);
        renderLinkedAxis(graphics, panelX + 18 + axisW + 16, axisY, axisW, "Thrust", controls.thrust(), ACCENT);
        if (vehicleMode) {
            // The third column gets whatever width the panel has left after two axis boxes, minus
            // an 8-pixel margin.
            int autoX = panelX + 18 + axisW * 2 + 32;
            renderSelfDrivePanel(graphics, snapshot,
                    FccClientState.telemetryFor(menu.containerId), autoX, axisY,
                    panelW - (autoX - panelX) - 8, 74, true);
        } else {
            renderLinkedAxis(graphics, panelX + 18 + axisW * 2 + 32, axisY, axisW, "Levitation", controls.trim(), OK_GREEN);
        }
    }

    /**
     * With a null entry the box is dimmed and the track falls back to value 0 on a -1 to 1 range
     * with neutral 0, so an unresolved axis still draws a centred, empty track.
     */
    private void renderLinkedAxis(GuiGraphics graphics, int x, int y, int w, String label, @Nullable FccGuiControlEntry entry, int accent) {
        graphics.fill(x, y, x + w, y + 46, -15920100);
        border(graphics, x, y, w, 46, entry == null ? SOFT_BORDER : accent);
        graphics.drawString(font, label, x + 8, y + 7, entry == null ? MUTED : accent, false);
        graphics.drawString(font, formatControlValue(entry),
                x + w - font.width(formatControlValue(entry)) - 8, y + 7,
                entry == null ? MUTED : TEXT, false);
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
        border(graphics, x, y, w, h, SOFT_BORDER);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 22, -15458261);
        // String concatenation binds tighter than the conditional, so the " / N dev" suffix is
        // added only when a group exists.
        String target = group == null ? "No target selected" : trimLabel(group.label(), 24)
                + " / " + group.deviceCount() + " dev";
        graphics.drawString(font, font.plainSubstrByWidth(target, w - 92), x + 10, y + 8,
                group == null ? MUTED : OK_GREEN, false);
        String cnt = routes.size() + " line" + (routes.size() == 1 ? "" : "s");
        graphics.drawString(font, cnt, x + w - font.width(cnt) - 10, y + 8, routes.isEmpty() ? MUTED : ACCENT, false);

        // Returning here still leaves the header with target and line count visible.
        if (control == null) {
            graphics.drawCenteredString(font, "No cockpit control selected", x + w / 2, y + h / 2 - 6, DIM);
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
            graphics.drawString(font, "No connection lines", emptyX, y + 104, WARN, false);
            graphics.drawString(font, font.plainSubstrByWidth(displayControlType(control) + " is ready for a target zone", emptyW),
                    emptyX, y + 118, DIM, false);
            return;
        }

        // Keeps the start between 0 and size - 5. With 8 routes and a stored scroll of 10 it
        // becomes 3, showing routes 3 to 7; with 3 routes it is always 0.
        int routeStart = Math.max(0, Math.min(controlRouteScrollStart, Math.max(0, routes.size() - CONTROL_ROUTE_ROWS)));
        int visibleRows = Math.min(CONTROL_ROUTE_ROWS, routes.size() - routeStart);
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
                    selected ? ACCENT : routeColor, selected);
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
                routes.size(), routeStart, 5, ACCENT);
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
        graphics.fill(x, y, x + w, y + h, CARD_ACTIVE);
        border(graphics, x, y, w, h, WARN);
        graphics.fill(x, y, x + 4, y + h, WARN);
        graphics.drawString(font, font.plainSubstrByWidth(control.label(), w - 18), x + 10, y + 8, TEXT, false);
        graphics.drawString(font, displayControlType(control), x + 10, y + 21, DIM, false);
        renderValueTrack(graphics, x + 10, y + 38, w - 20, 8, control.value(),
                control.inputMin(), control.inputMax(), control.neutralValue());
    }

    private void renderRouteNode(GuiGraphics graphics, FccGuiSnapshot snapshot, FccGuiRouteEntry route,
                                 int x, int y, int w, int h, boolean selected, boolean hovered, int color,
                                 float signedValue) {
        // Selected outranks hovered for both the fill colour and the border colour.
        graphics.fill(x, y, x + w, y + h, selected ? CARD_ACTIVE : hovered ? CARD_HOVER : CARD_BG);
        border(graphics, x, y, w, h, selected ? ACCENT : hovered ? color : SOFT_BORDER);
        graphics.fill(x, y, x + 4, y + h, color);
        String label = font.plainSubstrByWidth(route.targetLabel(), w - 18);
        if (!Float.isNaN(signedValue)) {
            // Shows the signed value as a whole percentage, so 0.5 becomes "+50%" and -0.25
            // becomes "-25%"; Locale.ROOT keeps the output the same in every locale.
            String live = String.format(Locale.ROOT, "%+.0f%%", signedValue * 100.0F);
            graphics.drawString(font, live, x + w - font.width(live) - 5, y + 5,
                    signedValue >= 0.0F ? OK_GREEN : WARN, false);
            // The label is cut again so that it does not run into the percentage text.
            label = font.plainSubstrByWidth(route.targetLabel(), w - 24 - font.width(live));
        }
        graphics.drawString(font, label, x + 10, y + 5, selected ? TEXT : DIM, false);
        int count = routeTargetDeviceCount(snapshot, route);
        // A negative device count is shown as unknown.
        String devices = count < 0 ? "? dev" : count + " dev";
        String detail = routeEffectLabel(snapshot, route) + " / " + devices;
        graphics.drawString(font, font.plainSubstrByWidth(detail, w - 18), x + 10, y + 17,
                selected ? ACCENT : MUTED, false);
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
        graphics.fill(previewX, topY, previewX + previewW, topY + previewH, PANEL_ALT);
        border(graphics, previewX, topY, previewW, previewH, SOFT_BORDER);
        if (control == null) {
            graphics.drawCenteredString(font, "No control selected", previewX + previewW / 2, topY + 112, DIM);
            return;
        }
        graphics.drawString(font, trimLabel(control.label(), 32), previewX + 18, topY + 18, TEXT, false);
        graphics.drawString(font, displayControlType(control), previewX + 18, topY + 34, DIM, false);

        // Locale.ROOT keeps a dot as the decimal separator regardless of locale.
        String value = String.format(Locale.ROOT, "%.2f", control.value());
        graphics.drawString(font, value, previewX + previewW - font.width(value) - 18, topY + 18, ACCENT, false);
        int trackW = previewW - 52;
        renderValueTrack(graphics, previewX + 26, topY + 58, trackW, 22,
                control.value(), control.inputMin(), control.inputMax(), control.neutralValue());

        int infoX = previewX + 18;
        int infoY = topY + 104;
        int infoW = previewW - 36;
        graphics.fill(infoX, infoY, infoX + infoW, infoY + 74, -15920100);
        border(graphics, infoX, infoY, infoW, 74, SOFT_BORDER);
        graphics.drawString(font, vehicleMode ? "Wheel Output Preview" : "Command Rail", infoX + 10, infoY + 10, CYAN, false);
        if (vehicleMode) {
            int y = infoY + 24;
            for (VehicleWheelPreview wheel : vehicle.wheels()) {
                // For example, a wheel at 120 RPM that is not inverted and has 2 devices reads
                // "<zone>  +120 RPM  NORM  x2"; the count is left off when it is zero.
                String line = wheel.zone().shortLabel + "  " + String.format(Locale.ROOT, "%+d RPM", wheel.rpm())
                        + (!wheel.invert() ? "  NORM" : "")
                        + (wheel.deviceCount() > 0 ? "  x" + wheel.deviceCount() : "");
                graphics.drawString(font, font.plainSubstrByWidth(line, infoW - 20), infoX + 10, y,
                        wheel.rpm() == 0 ? DIM : wheel.rpm() > 0 ? OK_GREEN : WARN, false);
                y += 11;
            }
        } else {
            graphics.drawString(font, "Output", infoX + 10, infoY + 26, DIM, false);
            List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);
            // Route sentences start below the 74-pixel info box, which ends at topY + 178, rather
            // than inside it.
            int y = topY + 194;
            // Only the first three routes are listed, with no scrolling, so the highlight matches
            // only when selectedRouteIndex is 0, 1 or 2.
            for (int i = 0; i < Math.min(3, routes.size()); i++) {
                String line = routeSentence(control, routes.get(i));
                graphics.drawString(font, font.plainSubstrByWidth(line, previewW - 36), previewX + 18, y + i * 20,
                        i == selectedRouteIndex ? ACCENT : DIM, false);
            }
        }
    }

        /**
         * Entry point for the operate view: resolves the snapshot, controls, vehicle preview and
         * profile state, hands off to the hybrid or airship layout when one applies, and otherwise
         * draws the ground-vehicle layout itself.
         */
        private void renderShipView(GuiGraphics graphics, int mouseX, int mouseY) {
                FccGuiSnapshot snap = snapshotOrEmpty();
                ShipControls ship = resolveShipControls(snap);
                VehiclePreview vehicle = vehiclePreview(snap);
                FccTelemetryPacket telemetry = FccClientState.telemetryFor(this.menu.containerId);
                FccGuiControlEntry throttle = ship.thrust();
                FccGuiControlEntry steer = ship.yaw();

                // Fixed panel origin inside the container, at leftPos + 216 and topPos + 94; every
                // element below is placed relative to x and y within a 522 by 264 box.
                int x = leftPos + 198 + 18;
                int y = topPos + 56 + 38;
                int w = 522;
                int h = 264;
                boolean vehicleReady = canUseVehicleControls(snap);
                // Maps a sine of milliseconds / 180 from [-1, 1] onto [0, 1]; one full cycle takes
                // about 2π·180 ≈ 1131 ms, and the value is shared by every glow and pulse on the
                // frame.
                float pulse = (float) ((Math.sin(System.currentTimeMillis() / 180.0D) + 1.0D) * 0.5D);

                OperateProfileState state = resolveOperateProfile(snap);
                // The chooser appears only while both layouts are populated and no manual pick
                // exists; once a profile is picked, control falls through to the profile checks
                // below.
                if (state.hybrid() && !state.manual()) {
                        renderHybridOperateView(graphics, snap, state, x, y, w, h, mouseX, mouseY, pulse);
                        return;
                }
                // Only AIRSHIP branches away here; GROUND and a null profile both render the
                // ground-vehicle layout below.
                if (state.profile() == OperateProfile.AIRSHIP) {
                        renderAirshipHelmView(graphics, snap, state, x, y, w, h, mouseX, mouseY, pulse);
                        return;
                }

                graphics.fill(x, y, x + w, y + h, 0xFF0A1219);
                border(graphics, x, y, w, h, vehicleReady ? CYAN : SOFT_BORDER);
                graphics.fill(x + 1, y + 1, x + w - 1, y + 20, 0xFF0F1D28);
                graphics.fill(x + 1, y + 20, x + w - 1, y + 21, SOFT_BORDER);
                graphics.drawString(this.font, "Ground Vehicle", x + 10, y + 6,
                                vehicleReady ? OK_GREEN : DIM, false);
                renderOperateProfileSelector(graphics, state, x + 150, y + 4, mouseX, mouseY);
                String chip = vehicleReady ? "OTOMOBIL ACTIVE" : "DIAGRAM LOCKED";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 10, y + 6,
                                vehicleReady ? OK_GREEN : WARN, false);

                // The left column is 175 px wide and holds the wheel, throttle and self-drive
                // panel; a one-pixel divider marks its right edge.
                int vehicleWheelPanelW = 175;
                int vehicleWheelPanelR = x + vehicleWheelPanelW;
                graphics.fill(vehicleWheelPanelR, y + 22, vehicleWheelPanelR + 1, y + h - 2, SOFT_BORDER);
                int wheelCx = x + 65;
                int wheelCy = y + 108;
                float frameDt = helmFrameDt();
                // Both springs head toward the signed fraction of their control, with the same
                // constants the airship layout uses, so the two views animate alike.
                helmWheelDisplay = HudAnim.spring(helmWheelDisplay, (float) controlSignedFraction(steer),
                                helmWheelVel, frameDt, 0.060f);
                helmThrottleDisplay = HudAnim.spring(helmThrottleDisplay,
                                (float) controlSignedFraction(throttle), helmThrottleVel, frameDt, 0.070f);
                // Passing steer != null lets the wheel draw in its inactive style when no yaw
                // control was resolved.
                drawShipWheel(graphics, wheelCx, wheelCy, 46, helmWheelDisplay, steer != null, pulse);
                // The L and R side labels turn grey under the same condition, when no steer
                // control exists.
                graphics.drawString(this.font, "L", x + 6, wheelCy - 4,
                                steer == null ? MUTED : CYAN, false);
                graphics.drawString(this.font, "R", wheelCx + 49, wheelCy - 4,
                                steer == null ? MUTED : WARN, false);
                drawShipThrottle(graphics, x + 122, y + 30, 42, SHIP_THROTTLE_H, throttle, helmThrottleDisplay, pulse);
                renderSelfDrivePanel(graphics, snap, telemetry, x + 8, y + 184, vehicleWheelPanelW - 16, 74,
                                true);

                // The button area begins 8 px right of the divider and is w - 175 - 10 = 337 px
                // wide; four buttons with three 4 px gaps give mw = (337 - 12) / 4 = 81 px each
                // after integer division.
                int vbtnX = vehicleWheelPanelR + 8;
                int vbtnW = w - vehicleWheelPanelW - 10;
                int vbtnH = 18;
                int vbtnGap = 4;
                int mr1y = y + 26;
                int mw = (vbtnW - vbtnGap * 3) / 4;
                // Drive and steer mode buttons reflect the snapshot's control switch rows.
                FccGuiControlEntry dm4 = findControl(snap, "Drive Mode 4x4 Switch");
                FccGuiControlEntry dmF = findControl(snap, "Drive Mode 2x4 Front Switch");
                FccGuiControlEntry dmR = findControl(snap, "Drive Mode 2x4 Rear Switch");
                FccGuiControlEntry midAxle = findControl(snap, "Mid Axle Drive Switch");
                // Each mode button receives its snapshot entry, which may be null when that switch
                // is absent, together with vehicleReady, so the button itself decides how it
                // appears when disabled or missing.
                drawVehicleModeButton(graphics, vbtnX, mr1y, mw, vbtnH, "4x4", dm4, vehicleReady, mouseX, mouseY,
                                OK_GREEN);
                drawVehicleModeButton(graphics, vbtnX + mw + vbtnGap, mr1y, mw, vbtnH, "2x4 FWD", dmF,
                                vehicleReady, mouseX, mouseY, CYAN);
                drawVehicleModeButton(graphics, vbtnX + (mw + vbtnGap) * 2, mr1y, mw, vbtnH, "2x4 RWD", dmR,
                                vehicleReady, mouseX, mouseY, CYAN);
                drawVehicleModeButton(graphics, vbtnX + (mw + vbtnGap) * 3, mr1y, mw, vbtnH, "Mid Axle",
                                midAxle, vehicleReady, mouseX, mouseY, OK_GREEN);
                // The second row starts one button height plus one gap lower, at y + 48.
                int mr2y = mr1y + vbtnH + vbtnGap;
                FccGuiControlEntry sFront = findControl(snap, "Steer Mode Front Switch");
                FccGuiControlEntry sAll = findControl(snap, "Steer Mode All-Wheel Switch");
                FccGuiControlEntry sCrab = findControl(snap, "Steer Mode Crab Switch");
                drawVehicleModeButton(graphics, vbtnX, mr2y, mw, vbtnH, "Front", sFront, vehicleReady,
                                mouseX, mouseY, WARN);
                drawVehicleModeButton(graphics, vbtnX + mw + vbtnGap, mr2y, mw, vbtnH, "4WS", sAll, vehicleReady,
                                mouseX, mouseY, WARN);
                drawVehicleModeButton(graphics, vbtnX + (mw + vbtnGap) * 2, mr2y, mw, vbtnH, "Crab", sCrab,
                                vehicleReady, mouseX, mouseY, WARN);

                // Live steering mode, shown beside the three manual steer-mode buttons:
                // reported by the running vehicle when available, otherwise inferred
                // from the switches.
                int liveRb = mr2y;
                // The fourth slot of the steer row holds the read-only live-mode badge in place of
                // a button, green when the mode comes from the running vehicle and amber when it
                // is inferred.
                int liveBx = vbtnX + (mw + vbtnGap) * 3;
                int liveBc = vehicle.runtimeResolved() ? OK_GREEN : WARN;
                graphics.fill(liveBx, liveRb, liveBx + mw, liveRb + vbtnH,
                                vehicle.runtimeResolved() ? 0xFF0D2218 : 0xFF221510);
                border(graphics, liveBx, liveRb, mw, vbtnH, liveBc);
                // The label is cut to the badge width minus 4 px so long mode names stay inside
                // the 81 px box.
                graphics.drawCenteredString(this.font,
                                this.font.plainSubstrByWidth("LIVE:" + vehicle.resolvedModeLabel(), mw - 4),
                                liveBx + mw / 2, liveRb + 5, liveBc);
                addTooltipHotspot(liveBx, liveRb, mw, vbtnH,
                                Component.literal("Live steering mode").withStyle(ChatFormatting.WHITE),
                                Component.literal(vehicle.runtimeResolved()
                                                ? "Reported by the running vehicle: " + vehicle.resolvedModeLabel()
                                                : "Inferred from switches (arm the FCC for the live mode): "
                                                                + vehicle.resolvedModeLabel())
                                                .withStyle(vehicle.runtimeResolved() ? ChatFormatting.GREEN
                                                                : ChatFormatting.YELLOW));
                // The third row holds two half-width diff-lock buttons: dlw = (337 - 4) / 2 = 166
                // px each, placed at y + 70.
                int mr3y = mr2y + vbtnH + vbtnGap;
                int dlw = (vbtnW - vbtnGap) / 2;
                FccGuiControlEntry dlRear = findControl(snap, "Diff Lock Rear Switch");
                FccGuiControlEntry dlFull = findControl(snap, "Diff Lock Full Switch");
                drawVehicleModeButton(graphics, vbtnX, mr3y, dlw, vbtnH, "Diff Rear Lock", dlRear,
                                vehicleReady, mouseX, mouseY, ACCENT);
                drawVehicleModeButton(graphics, vbtnX + dlw + vbtnGap, mr3y, dlw, vbtnH, "Diff Full Lock",
                                dlFull, vehicleReady, mouseX, mouseY, BAD);
                // The wheel grid begins at y + 94; its height is 264 - 94 - 16 = 154 px, so each
                // card is 154 / 3 = 51 px tall and (337 - 6) / 2 = 165 px wide.
                int wheelGridY = mr3y + vbtnH + 6;
                int wheelGridH = h - (wheelGridY - y) - 4 - 12;
                int wCardH = wheelGridH / 3;
                int wCardW = (vbtnW - 6) / 2;
                for (int i = 0; i < vehicle.wheels().size(); i++) {
                        VehicleWheelPreview wt = vehicle.wheels().get(i);
                        // Cards fill two columns from left to right and then move down a row, for
                        // example i = 3 lands in column 1, row 1, at y + 94 + 57.
                        int cellX = vbtnX + (i % 2) * (wCardW + 6);
                        int cellY = wheelGridY + (i / 2) * (wCardH + 6);
                        renderVehicleWheelCard(graphics, cellX, cellY, wCardW, wCardH, wt, mouseX, mouseY);
                }
                // The locked state leaves all buttons in place and adds only this hint along the
                // bottom edge.
                if (!vehicleReady) {
                        graphics.drawCenteredString(this.font,
                                        "Populate the Ground Layout to enable vehicle controls.",
                                        x + w / 2, y + h - 10, WARN);
                }
        }

        /**
         * Neutral chooser shown while both airship and ground layouts are populated: no live
         * controls are drawn, only two choice cards tagged with their profiles and the resolver's
         * reason.
         */
        private void renderHybridOperateView(GuiGraphics graphics, FccGuiSnapshot snap, OperateProfileState state,
                        int x, int y, int w, int h, int mouseX, int mouseY, float pulse) {
                graphics.fill(x, y, x + w, y + h, 0xFF0A1219);
                border(graphics, x, y, w, h, WARN);
                graphics.fill(x + 1, y + 1, x + w - 1, y + 20, 0xFF1E1A12);
                graphics.fill(x + 1, y + 20, x + w - 1, y + 21, SOFT_BORDER);
                graphics.drawString(this.font, "Hybrid Craft", x + 10, y + 6, WARN, false);
                renderOperateProfileSelector(graphics, state, x + 150, y + 4, mouseX, mouseY);
                String chip = "CHOOSE HELM";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 10, y + 6, ACCENT, false);
                // The separator bar pulses its alpha between 50 and 135 as pulse runs from 0 to 1.
                graphics.fill(x + 18, y + 48, x + w - 18, y + 50,
                                withAlpha(WARN, 50 + (int) (pulse * 85.0F)));
                graphics.drawCenteredString(this.font, "Airship and ground layouts are both populated.",
                                x + w / 2, y + 62, TEXT);
                graphics.drawCenteredString(this.font,
                                "Pick Zeplin/Balloon or Ground Vehicle above; Auto will stay neutral here.",
                                x + w / 2, y + 78, DIM);
                // Two cards with 18 px outer margins and an 18 px gap: cardW = (522 - 54) / 2 =
                // 234, so the left card spans x + 18 to x + 252 and the right card spans x + 270
                // to x + 504.
                int cardW = (w - 54) / 2;
                int cardY = y + 118;
                renderOperateChoiceCard(graphics, x + 18, cardY, cardW, 92, "Zeplin/Balloon",
                                state.airshipDevices() + " air devices", "Lift, yaw, thrust, altitude, safety",
                                CYAN, mouseX, mouseY, OperateProfile.AIRSHIP);
                renderOperateChoiceCard(graphics, x + 36 + cardW, cardY, cardW, 92, "Ground Vehicle",
                                state.groundDevices() + " wheel devices", "Steering, drive, diff lock, route",
                                OK_GREEN, mouseX, mouseY, OperateProfile.GROUND);
                // The reason text is cut to the panel width minus 40 px so it cannot run past the
                // frame.
                graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(state.reason(), w - 40),
                                x + w / 2, y + h - 26, ACCENT);
        }

        /**
         * One selectable profile card; the selected state outranks hover for both fill and border,
         * and a 4 px accent stripe along the top always shows the card's colour.
         */
        private void renderOperateChoiceCard(GuiGraphics graphics, int x, int y, int w, int h, String title,
                        String detail, String hint, int accent, int mouseX, int mouseY, OperateProfile profile) {
                boolean hovered = inside(mouseX, mouseY, x, y, w, h);
                boolean selected = manualOperateProfile == profile;
                graphics.fill(x, y, x + w, y + h, selected ? CARD_ACTIVE : hovered ? CARD_HOVER : CARD_BG);
                border(graphics, x, y, w, h, selected ? accent : hovered ? ACCENT : SOFT_BORDER);
                graphics.fill(x, y, x + w, y + 4, accent);
                graphics.drawString(this.font, title, x + 10, y + 14, accent, false);
                graphics.drawString(this.font, detail, x + 10, y + 36, TEXT, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(hint, w - 20), x + 10, y + 58,
                                DIM, false);
        }

        /**
         * Balloon/airship helm: wheel, throttle and trim on the left of a divider at x + 302, with
         * a profile card, flight data and zone switches laid out around it.
         */
        private void renderAirshipHelmView(GuiGraphics graphics, FccGuiSnapshot snap, OperateProfileState state,
                        int x, int y, int w, int h, int mouseX, int mouseY, float pulse) {
                ShipControls ship = resolveShipControls(snap);
                FccTelemetryPacket telemetry = FccClientState.telemetryFor(this.menu.containerId);
                FccGuiControlEntry throttle = ship.thrust();
                FccGuiControlEntry steer = ship.yaw();
                FccGuiControlEntry trim = ship.trim();
                // Any flight mode other than OFF counts as armed, for the chip, the flash and the
                // bobbing waves alike.
                boolean armed = snap.mode() != FlightMode.OFF;
                boolean hasGimbal = snap.availableSensors().contains(SensorRequirement.GIMBAL);
                boolean hasAltitude = snap.availableSensors().contains(SensorRequirement.ALTITUDE);
                boolean hasVelocity = snap.availableSensors().contains(SensorRequirement.VELOCITY);
                // The helm counts as ready only with thrust, yaw and trim controls plus the gimbal
                // and altitude sensors; velocity is not part of this check.
                boolean helmReady = throttle != null && steer != null && trim != null && hasGimbal && hasAltitude;

                graphics.fill(x, y, x + w, y + h, 0xFF07121A);
                border(graphics, x, y, w, h, helmReady ? CYAN : WARN);
                graphics.fill(x + 1, y + 1, x + w - 1, y + 20, 0xFF0D2230);
                graphics.fill(x + 1, y + 20, x + w - 1, y + 21, SOFT_BORDER);
                graphics.drawString(this.font, "Zeplin / Balloon Helm", x + 10, y + 6,
                                helmReady ? CYAN : WARN, false);
                renderOperateProfileSelector(graphics, state, x + 150, y + 4, mouseX, mouseY);
                // Chip priority: missing setup outranks armed, so an armed craft without a full
                // helm still shows NEEDS SETUP.
                String chip = !helmReady ? "NEEDS SETUP" : !armed ? "READY" : "AIRBORNE";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 10, y + 6,
                                helmReady && armed ? OK_GREEN : helmReady ? CYAN : WARN, false);

                // Flash the frame for a moment whenever the armed state changes.
                if (helmArmedInit && armed != helmArmedSeen) {
                        // A change is recorded only after the first frame has seeded
                        // helmArmedSeen, so the first frame after opening never flashes.
                        helmArmedChangeMs = System.currentTimeMillis();
                }
                helmArmedSeen = armed;
                helmArmedInit = true;
                if (helmArmedChangeMs != Long.MIN_VALUE) {
                        // flash grows from 0 at the change to 1 after 700 ms; the eased alpha
                        // starts at 220 times (1 - easeOutCubic(0)), and from 700 ms on the extra
                        // border is no longer drawn.
                        float flash = (System.currentTimeMillis() - helmArmedChangeMs) / 700.0F;
                        if (flash < 1.0F) {
                                border(graphics, x, y, w, h, withAlpha(armed ? OK_GREEN : WARN,
                                                Math.round(220.0F * (1.0F - HudAnim.easeOutCubic(flash)))));
                        }
                }
                String warning = snap.lastWarning();
                // Any non-empty last warning from the snapshot keeps the warning rim flash running
                // over the whole panel.
                if (warning != null && !warning.isEmpty()) {
                        HudEffects.warningRimFlash(graphics, x, y, w, h, true, WARN);
                }

                // Wave dashes under the helm; they bob only while armed.
                for (int i = 0; i < 8; i++) {
                        // Eight 18 px dashes, 34 px apart; when armed, each bobs up to 9 px around
                        // y + 226 with a 0.7 rad phase step, so the row ripples from left to
                        // right.
                        int waveX = x + 24 + i * 34;
                        int waveY = armed
                                        ? y + 226 - (int) (Math.sin(System.currentTimeMillis() / 210.0D + i * 0.7D) * 9.0D)
                                        : y + 226;
                        graphics.fill(waveX, waveY, waveX + 18, waveY + 2,
                                        withAlpha(CYAN, armed ? 48 + (int) (pulse * 70.0F) : 28));
                }

                // The right column starts 12 px past the divider and is 522 - 314 = 208 px wide.
                int dividerX = x + 302;
                graphics.fill(dividerX, y + 22, dividerX + 1, y + h - 2, SOFT_BORDER);
                float frameDt = helmFrameDt();
                helmWheelDisplay = HudAnim.spring(helmWheelDisplay, (float) controlSignedFraction(steer),
                                helmWheelVel, frameDt, 0.060f);
                helmThrottleDisplay = HudAnim.spring(helmThrottleDisplay,
                                (float) controlSignedFraction(throttle), helmThrottleVel, frameDt, 0.070f);
                // Trim uses its own velocity holder and a slightly larger constant than the wheel
                // and throttle.
                helmTrimDisplay = HudAnim.spring(helmTrimDisplay, (float) controlSignedFraction(trim),
                                helmTrimVel, frameDt, 0.080f);
                drawShipWheel(graphics, x + 65, y + 108, 46, helmWheelDisplay, steer != null, pulse);
                drawShipThrottle(graphics, x + 122, y + 30, 42, SHIP_THROTTLE_H, throttle, helmThrottleDisplay, pulse);
                // The trim gauge sits to the right of the throttle, still inside the left column.
                drawAirshipTrimCompact(graphics, x + 234, y + 104, 36, trim, helmTrimDisplay, pulse);

                int cardX = dividerX + 12;
                int cardW = w - 314;
                renderAirshipStatusCard(graphics, cardX, y + 34, cardW, 44, "Profile",
                                state.manual() ? "Manual override" : "Auto detected", state.reason(), CYAN);
                renderHelmFlightData(graphics, snap, telemetry, cardX, y + 86, cardW, 100);
                graphics.drawString(this.font, "Zone Switches", x + 16, y + 174, ACCENT, false);
                // Shows how many diagram zone switches are present out of all DiagramZone values,
                // green when at least one is present.
                graphics.drawString(this.font, countDiagramSwitchControls(snap) + "/" + DiagramZone.values().length,
                                x + w - 46, y + 174,
                                countDiagramSwitchControls(snap) > 0 ? OK_GREEN : WARN, false);
                renderShipOverheadSwitches(graphics, snap, x, y + 156, w, mouseX, mouseY, pulse);
        }

        /**
         * Flight-data card: with telemetry it draws the compass and numeric rows, and with tel
         * null it draws grey "---" placeholders instead, using the NAVY theme in both cases.
         */
        private void renderHelmFlightData(GuiGraphics graphics, FccGuiSnapshot snap,
                        @Nullable FccTelemetryPacket tel, int x, int y, int w, int h) {
                boolean live = tel != null;
                graphics.fill(x, y, x + w, y + h, CARD_BG);
                border(graphics, x, y, w, h, SOFT_BORDER);
                graphics.fill(x, y, x + 4, y + h, live ? CYAN : WARN);
                graphics.drawString(this.font, "Flight Data", x + 10, y + 4, DIM, false);
                String chip = live ? "LIVE" : "NO SIGNAL";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 6, y + 4,
                                live ? OK_GREEN : WARN, false);

                FccHud.Theme theme = FccHud.Theme.NAVY;
                if (live) {
                        FccHud.drawCompass(graphics, font, x + 8, y + 15, w - 16, 12,
                                        tel.headingDeg(), theme);
                } else {
                        int compassY = y + 15;
                        graphics.fill(x + 8, compassY, x + w - 8, compassY + 12, 0xFF0E2A4D);
                        graphics.drawCenteredString(this.font, "---", x + w / 2,
                                        y + 17, MUTED);
                }

                // Speed is the magnitude of the full velocity vector, vertical part included; for
                // example a velocity of (3, 0, 4) shows as 5.0 m/s.
                double spd = live
                                ? Math.sqrt(tel.velX() * tel.velX() + tel.velY() * tel.velY()
                                                + tel.velZ() * tel.velZ())
                                : 0.0;
                int rowY = y + 31;
                // Locale.ROOT keeps a dot as the decimal separator whatever the client's locale
                // is.
                drawHelmDataRow(graphics, x + 10, rowY, "ALT",
                                live ? String.format(Locale.ROOT, "%.1f m", tel.altitude()) : "---", live);
                // The %+ flag always prints a sign, so a climb of 2 shows as "+2.0 m/s" and a sink
                // of 0.5 shows as "-0.5 m/s".
                drawHelmDataRow(graphics, x + 10, rowY + 11, "CLM",
                                live ? String.format(Locale.ROOT, "%+.1f m/s", tel.climbRate()) : "---", live);
                drawHelmDataRow(graphics, x + 10, rowY + 22, "SPD",
                                live ? String.format(Locale.ROOT, "%.1f m/s", spd) : "---", live);
                // Pitch and roll are rounded to whole signed degrees, for example "P+3° R-12°".
                drawHelmDataRow(graphics, x + 10, rowY + 33, "ATT",
                                live ? String.format(Locale.ROOT, "P%+.0f° R%+.0f°",
                                                tel.pitchDeg(), tel.rollDeg())
                                                : "---", live);

                // Sensor LEDs are drawn from the snapshot and not from telemetry, so they still
                // show sensor state while there is no signal.
                FccHud.drawSensorLeds(graphics, font, x + 10, y + h - 21,
                                snap.availableSensors().contains(SensorRequirement.GIMBAL),
                                snap.availableSensors().contains(SensorRequirement.ALTITUDE),
                                snap.availableSensors().contains(SensorRequirement.VELOCITY),
                                snap.availableSensors().contains(SensorRequirement.NAV_TABLE), theme);
                // Summed propeller thrust by axis.
                String thrustLine = "V " + airshipTelemetrySum(tel, true)
                                + "  H " + airshipTelemetrySum(tel, false);
                // The thrust summary line dims to grey when there is no live telemetry.
                graphics.drawString(this.font, thrustLine, x + 10, y + h - 11,
                                live ? TEXT : MUTED, false);
                // The tooltip covers the whole card and changes its status line depending on
                // whether telemetry is present.
                addTooltipHotspot(x, y, w, h,
                                Component.literal("Flight Data").withStyle(ChatFormatting.WHITE),
                                Component.literal(live
                                                ? "Live telemetry from the craft (5 Hz)."
                                                : "No telemetry stream. Check sensors and assembly.")
                                                .withStyle(live ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                                Component.literal("V/H: summed vertical and horizontal propeller thrust.")
                                                .withStyle(ChatFormatting.DARK_GRAY));
        }

        /**
         * One key/value row: the key is muted, and the value sits 30 px to its right, greyed when
         * not live.
         */
        private void drawHelmDataRow(GuiGraphics graphics, int x, int y, String k, String v,
                        boolean live) {
                graphics.drawString(this.font, k, x, y, DIM, false);
                graphics.drawString(this.font, v, x + 30, y, live ? TEXT : MUTED, false);
        }

    private void renderAirshipStatusCard(GuiGraphics graphics, int x, int y, int w, int h, String title, String line1,
            String line2, int color) {
        // Fills the background, draws the border, then draws a 4 px colour strip on the left edge.
        // Both lines are cut to w - 20 so text starting 10 px in stays inside the card.
        graphics.fill(x, y, x + w, y + h, CARD_BG);
        border(graphics, x, y, w, h, SOFT_BORDER);
        graphics.fill(x, y, x + 4, y + h, color);
        graphics.drawString(font, title, x + 10, y + 6, DIM, false);
        graphics.drawString(font, font.plainSubstrByWidth(line1, w - 20), x + 10, y + 18, color, false);
        graphics.drawString(font, font.plainSubstrByWidth(line2, w - 20), x + 10, y + 30, TEXT, false);
    }

    private void renderOperateProfileSelector(GuiGraphics graphics, OperateProfileState state, int x, int y,
            int mouseX, int mouseY) {
        // Auto lights whenever the profile is not manual. Each profile chip lights only when
        // manual and matching, so under Auto only the Auto chip lights, even if the resolved
        // profile is AIRSHIP. The x offsets 0, 38 and 94 with widths 34, 52 and 54 leave 4 px
        // gaps.
        drawOperateProfileChip(graphics, x, y, 34, "Auto", !state.manual(), ACCENT, mouseX, mouseY);
        drawOperateProfileChip(graphics, x + 38, y, 52, "Zeplin",
                state.manual() && state.profile() == OperateProfile.AIRSHIP, CYAN, mouseX, mouseY);
        drawOperateProfileChip(graphics, x + 94, y, 54, "Ground",
                state.manual() && state.profile() == OperateProfile.GROUND, OK_GREEN, mouseX, mouseY);
    }

    private void drawOperateProfileChip(GuiGraphics graphics, int x, int y, int w, String label, boolean active,
            int color, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, 12);
        // Chips are a fixed 12 px tall. The active fill wins over the hover fill, so hovering an
        // active chip changes nothing.
        graphics.fill(x, y, x + w, y + 12, active ? CARD_ACTIVE : (hovered ? CARD_HOVER : 0xCC101A24));
        border(graphics, x, y, w, 12, active ? color : SOFT_BORDER);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(label, w - 4), x + w / 2, y + 2,
                active ? TEXT : DIM);
    }

    private String airshipSensorLabel(boolean hasGyro, boolean hasAlt, boolean hasVel) {
        // With gyro and velocity present but no altitude sensor this gives "G OK  A --  V OK".
        return "G " + (hasGyro ? "OK" : "--") + "  A " + (hasAlt ? "OK" : "--") + "  V " + (hasVel ? "OK" : "--");
    }

    private String airshipControlLabel(
            @Nullable FccGuiControlEntry forward,
            @Nullable FccGuiControlEntry up,
            @Nullable FccGuiControlEntry rotation) {
        // Counts the non-null controls; with forward and rotation present but no up control the
        // result is "2/3 helm controls".
        int ready = 0;
        if (forward != null) ready++;
        if (up != null) ready++;
        if (rotation != null) ready++;
        return ready + "/3 helm controls";
    }

    private String airshipTelemetrySum(@Nullable FccTelemetryPacket telemetry, boolean vertical) {
        // telemetry is dereferenced only inside the loop, so a null packet must give a count of
        // zero. Missing indexes add 0 through floatAt's default. vertical chooses the vertical
        // thrust array over the horizontal one.
        int count = telemetryBindingCount(telemetry);
        float total = 0.0f;
        for (int i = 0; i < count; i++) {
            total += vertical
                    ? floatAt(telemetry.thrustVertical(), i, 0.0f)
                    : floatAt(telemetry.thrustHorizontal(), i, 0.0f);
        }
        return signed1(total);
    }

    private void renderVehicleWheelCard(GuiGraphics graphics, int x, int y, int w, int h,
            VehicleWheelPreview preview, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        // Grey when stopped, green for positive rpm, amber for negative rpm.
        int accent = preview.rpm() == 0 ? SOFT_BORDER : (preview.rpm() > 0 ? OK_GREEN : WARN);
        graphics.fill(x, y, x + w, y + h, hovered ? CARD_HOVER : CARD_BG);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 11, 0xFF172330);
        border(graphics, x, y, w, h, accent);
        graphics.drawString(font, preview.zone().shortLabel, x + 6, y + 2, TEXT, false);

        // %+d always prints a sign, so 0 becomes "+0" and -40 becomes "-40". The text is
        // right-aligned 6 px from the card edge.
        String rpmText = String.format(Locale.ROOT, "%+d", preview.rpm());
        graphics.drawString(font, rpmText, x + w - font.width(rpmText) - 6, y + 14,
                preview.rpm() == 0 ? DIM : accent, false);

        String steerText = preview.steerSignal() == 0
                ? "-"
                : (preview.steerSignal() < 0 ? "L<" : "R>");
        int steerColor = preview.steerSignal() == 0
                ? DIM
                : (preview.steerSignal() < 0 ? CYAN : WARN);
        graphics.drawString(font, "S " + steerText, x + 6, y + 14, steerColor, false);

        int barX = x + 28;
        int barY = y + 25;
        // The bar is at least 18 px wide, so narrow cards still get a usable track.
        int barW = Math.max(18, w - 34);
        graphics.fill(barX, barY, barX + barW, barY + 2, 0xFF102030);
        graphics.fill(barX + barW / 2, barY - 1, barX + barW / 2 + 1, barY + 3, MUTED);
        // The steering signal is scaled so that ±15 reaches half the bar minus 3 px. For w = 60,
        // barW is 26 and the reach is 10, so a signal of -7 gives round(-4.67) = -5. The clamp on
        // the next line keeps the 2 px dot on the bar even for signals beyond ±15.
        int dotOffset = (int) Math.round((preview.steerSignal() / 15.0) * ((barW / 2) - 3));
        int dotX = Math.max(barX + 1, Math.min(barX + barW - 3, barX + barW / 2 + dotOffset));
        graphics.fill(dotX, barY - 1, dotX + 2, barY + 3, steerColor);

        // The "NORM" tag appears only when invert is false.
        if (!preview.invert()) {
            graphics.drawString(font, "NORM", x + 6, y + 28, WARN, false);
        }
        graphics.drawString(font, preview.deviceCount() > 0 ? "x" + preview.deviceCount() : "empty",
                x + w - 24, y + 28, DIM, false);
    }

    private void drawVehicleModeButton(GuiGraphics graphics, int x, int y, int w, int h, String label,
            @Nullable FccGuiControlEntry control, boolean linked, int mouseX, int mouseY, int onColor) {
        // A button shows as on only when it is linked, its control exists and the control's
        // fraction is at least 0.5. For an unlinked button the border stays grey even when
        // hovered, but the fill still reacts to hover.
        boolean on = linked && control != null && controlFraction(control) >= 0.5;
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        int border = !linked ? SOFT_BORDER : (on ? onColor : (hovered ? ACCENT : SOFT_BORDER));
        int text = !linked ? MUTED : (on ? TEXT : DIM);
        graphics.fill(x, y, x + w, y + h, on ? CARD_ACTIVE : (hovered ? CARD_HOVER : CARD_BG));
        border(graphics, x, y, w, h, border);
        graphics.drawCenteredString(font, label, x + w / 2, y + 6, text);
    }

    private void renderSelfDrivePanel(GuiGraphics graphics, FccGuiSnapshot snapshot, @Nullable FccTelemetryPacket telemetry,
            int x, int y, int w, int h, boolean compact) {
        // Ground controls win. The airship role needs the AIRSHIP profile, at least one airship
        // diagram device and no ground role, so the two roles never both hold.
        OperateProfileState operateState = resolveOperateProfile(snapshot);
        boolean groundRole = canUseVehicleControls(snapshot);
        boolean airshipRole = operateState.profile() == OperateProfile.AIRSHIP && airshipDiagramDeviceCount(snapshot) > 0 && !groundRole;
        boolean hasDevices = groundRole || airshipRole;
        boolean manualMode = snapshot.mode() != FlightMode.OFF;
        // A NaN or infinite target distance counts as no live target, the same as missing
        // telemetry.
        boolean hasLiveTarget = telemetry != null && Float.isFinite(telemetry.autoTargetDistance());
        // Auto counts as ready when any of the three switches is on, or when telemetry already
        // reports a target without any switch on.
        boolean autoReady = isAutoDriveEnabled(snapshot) || hasLiveTarget;
        boolean acceptedRoute = hasAcceptedPathfinderRoute(snapshot);
        boolean plannerControlsAvailable = snapshot.pathfinderComputerPos() != null;
        boolean hasGimbal = snapshot.availableSensors().contains(SensorRequirement.GIMBAL);
        boolean hasVelocity = snapshot.availableSensors().contains(SensorRequirement.VELOCITY);
        boolean hasNavTable = snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        // Airships need a Nav Table sensor. Ground vehicles need an accepted route, or a Nav Table
        // only when no pathfinder computer is linked. A linked computer without an accepted route
        // therefore fails even with a Nav Table present.
        boolean targetReady = airshipRole
                ? hasNavTable
                : (acceptedRoute || (!plannerControlsAvailable && hasNavTable));
        boolean ready = hasDevices && hasGimbal && hasVelocity && targetReady;
        // Grey when there are no devices, blue when auto is not ready, green when auto and fully
        // ready, and amber when auto is on but setup is incomplete.
        int accent = !hasDevices
                ? SOFT_BORDER
                : (autoReady ? (ready ? OK_GREEN : WARN) : CYAN);

        graphics.fill(x, y, x + w, y + h, 0xFF0B141C);
        border(graphics, x, y, w, h, accent);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 16, 0xFF101E29);

        // Example: a ground vehicle with auto on and a pathfinder computer linked, but no accepted
        // route, shows "SCANNER HOLD".
        String status = !hasDevices
                ? "NO LAYOUT"
                : (airshipRole
                        ? (autoReady ? "AIRSHIP CRUISE" : "AIRSHIP MANUAL")
                        : (!autoReady
                                ? "MANUAL"
                                : (acceptedRoute ? "SCANNER ROUTE" : (plannerControlsAvailable ? "SCANNER HOLD" : "NAV DRIVE"))));
        String condition = autoModeLabel(snapshot);
        // manualMode holds for any flight mode other than OFF. A ready setup in mode OFF shows
        // "READY". In another mode with no live target and auto not ready, it shows "ARMED".
        String readiness = !hasDevices
                ? "ASSIGN"
                : (!ready
                        ? "NEEDS SETUP"
                        : (!manualMode
                                ? "READY"
                                : (hasLiveTarget
                                        ? "TRACKING"
                                        : (autoReady ? "AUTO READY" : "ARMED"))));
        // This colour does not look at the flight mode, so a ready setup without a live target is
        // blue whether the text reads READY, AUTO READY or ARMED.
        int readinessColor = !hasDevices
                ? MUTED
                : (!ready
                        ? WARN
                        : (hasLiveTarget
                                ? OK_GREEN
                                : CYAN));
        String progress = selfDriveProgressLabel(snapshot);
        // The progress text is added after two spaces only when it is non-empty.
        String metric = autoTargetDistanceText(telemetry)
                + (progress.isEmpty() ? "" : "  " + progress);

        graphics.drawString(font, airshipRole ? "FLIGHT ASSIST" : "SELF DRIVE", x + 8, y + 5, accent, false);
        graphics.drawString(font, readiness, x + w - font.width(readiness) - 8, y + 5, readinessColor, false);

        // Compact layout: one line per value instead of a chip grid
        if (compact) {
            // Rows sit 15 px apart from y + 20 to y + 65. The return below keeps the chip grid
            // from also being drawn.
            drawSelfDriveLine(graphics, x + 8, y + 20, w - 16, "MODE", status, autoReady ? OK_GREEN : TEXT);
            drawSelfDriveLine(graphics, x + 8, y + 35, w - 16, "AUTO", condition, autoReady ? OK_GREEN : DIM);
            drawSelfDriveLine(graphics, x + 8, y + 50, w - 16, "TARGET", airshipRole ? airshipAutoTargetLabel(snapshot) : selfDriveTargetLabel(snapshot), targetReady ? ACCENT : WARN);
            drawSelfDriveLine(graphics, x + 8, y + 65, w - 16, "DIST", metric, TEXT);
            return;
        }

        int chipGap = 6;
        // Two columns share the width after an 8 px left margin, a 6 px gap and about 12 px on the
        // right. For w = 200, chipW is 87, and the second column runs from x + 101 to x + 188.
        // Rows at y + 22 and y + 50 with 24 px chips leave a 4 px gap.
        int chipW = (w - 26) / 2;
        drawSelfDriveChip(graphics, x + 8, y + 22, chipW, 24, "Mode", status, autoReady ? OK_GREEN : TEXT);
        drawSelfDriveChip(graphics, x + 8 + chipW + chipGap, y + 22, chipW, 24, "Auto Mode", condition, autoReady ? OK_GREEN : DIM);
        drawSelfDriveChip(graphics, x + 8, y + 50, chipW, 24, "Target", airshipRole ? airshipAutoTargetLabel(snapshot) : selfDriveTargetLabel(snapshot), targetReady ? ACCENT : WARN);
        drawSelfDriveChip(graphics, x + 8 + chipW + chipGap, y + 50, chipW, 24, "Distance", metric, TEXT);
    }

    private void drawSelfDriveChip(GuiGraphics graphics, int x, int y, int w, int h, String label, String value, int color) {
        graphics.fill(x, y, x + w, y + h, 0xFF101A24);
        border(graphics, x, y, w, h, SOFT_BORDER);
        graphics.drawString(font, label, x + 5, y + 3, DIM, false);
        graphics.drawString(font, font.plainSubstrByWidth(value, w - 10), x + 5, y + 13, color, false);
    }

    private void drawSelfDriveLine(GuiGraphics graphics, int x, int y, int w, String label, String value, int color) {
        graphics.drawString(font, label, x, y, DIM, false);
        // The label column is capped at 54 px, and the value always gets at least 20 px even when
        // the line is very narrow.
        int labelWidth = Math.min(54, font.width(label) + 10);
        graphics.drawString(font, font.plainSubstrByWidth(value, Math.max(20, w - labelWidth)), x + labelWidth, y, color, false);
    }

    private boolean isAutoDriveEnabled(FccGuiSnapshot snapshot) {
        // A plain OR of the three switches, unlike autoDriveMode, which ranks them.
        return isMasterAutoActive(snapshot) || isPathfinderModeSwitchActive(snapshot) || isNavTableModeSwitchActive(snapshot);
    }

    private boolean hasAnyAutoDriveModeControl(FccGuiSnapshot snapshot) {
        // True when any of the switches exists, whether or not it is on.
        return findControl(snapshot, "Auto Drive Switch") != null
                || findControl(snapshot, "Pathfinder Auto Drive Switch") != null
                || findControl(snapshot, "Nav Table Auto Drive Switch") != null;
    }

    private boolean isMasterAutoActive(FccGuiSnapshot snapshot) {
        // A switch counts as on at a fraction of 0.5 or more, the same threshold the vehicle mode
        // buttons use. A missing switch passes null straight to controlFraction.
        return controlFraction(findControl(snapshot, "Auto Drive Switch")) >= 0.5;
    }

    private boolean isPathfinderModeSwitchActive(FccGuiSnapshot snapshot) {
        return controlFraction(findControl(snapshot, "Pathfinder Auto Drive Switch")) >= 0.5;
    }

    private boolean isNavTableModeSwitchActive(FccGuiSnapshot snapshot) {
        return controlFraction(findControl(snapshot, "Nav Table Auto Drive Switch")) >= 0.5;
    }

    private String autoModeLabel(FccGuiSnapshot snapshot) {
        // Full names for the panel's Auto field; the button uses the enum's shorter labels.
        return switch (autoDriveMode(snapshot)) {
            case OFF -> "MANUAL";
            case FALLBACK -> "FALLBACK";
            case NAV_TABLE -> "NAV TABLE";
            case PATHFINDER -> "PATHFINDER";
        };
    }

    private String autoDriveModeButtonLabel(FccGuiSnapshot snapshot) {
        return "Auto Mode: " + autoDriveMode(snapshot).label;
    }

    private String evadeRadiusButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findEvadeRadiusControl(snapshot);
        // The value is shown without decimals plus a block suffix, so 12.6 shows as "Evade: 13b".
        return control == null
                ? "Evade: --"
                : String.format(Locale.ROOT, "Evade: %.0fb", control.value());
    }

    private String autoApproachButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findAutoApproachControl(snapshot);
        return control == null
                ? "Approach at: --"
                : String.format(Locale.ROOT, "Approach at: %.0fb", control.value());
    }

    private String autoAnnounceButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findAutoAnnounceControl(snapshot);
        return control == null
                ? "Announce every: --"
                : String.format(Locale.ROOT, "Announce every: %.0fb", control.value());
    }

    private String autoReverseButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findAutoReverseControl(snapshot);
        return control == null
                ? "Reverse: --"
                : String.format(Locale.ROOT, "Reverse: %.0fs", control.value());
    }

    private String pathfinderSystemsButtonLabel(FccGuiSnapshot snapshot) {
        return snapshot.pathfinderSystemsEnabled()
                ? "PF Systems: Open"
                : "PF Systems: Closed";
    }

    private @Nullable FccGuiControlEntry findEvadeRadiusControl(FccGuiSnapshot snapshot) {
        // Names are tried in order and the first match is returned; the last lookup passes more
        // than one name to findControl.
        FccGuiControlEntry explicit = findControl(snapshot, "Evade Radius Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Evade Radius");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Auto Evade Radius");
    }

    private @Nullable FccGuiControlEntry findAutoApproachControl(FccGuiSnapshot snapshot) {
        // Same first-match chain as the evade lookup, ending in a two-name lookup.
        FccGuiControlEntry explicit = findControl(snapshot, "Approach Distance Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Approach Distance");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Slowdown Distance", "Arrival Slowdown");
    }

    private @Nullable FccGuiControlEntry findAutoAnnounceControl(FccGuiSnapshot snapshot) {
        // Same first-match chain, ending in a two-name lookup.
        FccGuiControlEntry explicit = findControl(snapshot, "Announcement Interval Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Announcement Interval");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Announce Every", "Assistant Interval");
    }

    private @Nullable FccGuiControlEntry findAutoReverseControl(FccGuiSnapshot snapshot) {
        // Same first-match chain, ending in a two-name lookup.
        FccGuiControlEntry explicit = findControl(snapshot, "Reverse Time Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Reverse Time");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Reverse Duration", "Unstick Reverse Time");
    }

    private AutoDriveMode autoDriveMode(FccGuiSnapshot snapshot) {
        // Priority is Pathfinder, then Nav Table, then the master switch. With the master and Nav
        // Table switches both on, the mode is NAV_TABLE.
        if (isPathfinderModeSwitchActive(snapshot)) {
            return AutoDriveMode.PATHFINDER;
        }
        if (isNavTableModeSwitchActive(snapshot)) {
            return AutoDriveMode.NAV_TABLE;
        }
        if (isMasterAutoActive(snapshot)) {
            return AutoDriveMode.FALLBACK;
        }
        return AutoDriveMode.OFF;
    }

    private boolean autoDriveModeAvailable(FccGuiSnapshot snapshot, AutoDriveMode mode) {
        // OFF is always available. FALLBACK needs the master switch and at least one target
        // source. NAV_TABLE and PATHFINDER each need their own switch and their own position.
        return switch (mode) {
            case OFF -> true;
            case FALLBACK -> findControl(snapshot, "Auto Drive Switch") != null
                    && (snapshot.effectiveNavPos() != null || snapshot.pathfinderComputerPos() != null);
            case NAV_TABLE -> findControl(snapshot, "Nav Table Auto Drive Switch") != null
                    && snapshot.effectiveNavPos() != null;
            case PATHFINDER -> findControl(snapshot, "Pathfinder Auto Drive Switch") != null
                    && snapshot.pathfinderComputerPos() != null;
        };
    }

    // Cycles forward to the next mode whose switch and target are present
    private AutoDriveMode nextAutoDriveMode(FccGuiSnapshot snapshot) {
        AutoDriveMode current = autoDriveMode(snapshot);
        AutoDriveMode[] modes = AutoDriveMode.values();
        int currentIndex = current.ordinal();
        // Steps 1 through length wrap with the modulo, and the last step comes back to the current
        // mode. Because OFF is always available, the loop always returns by then. From NAV_TABLE
        // with PATHFINDER unavailable, the result is OFF.
        for (int i = 1; i <= modes.length; i++) {
            AutoDriveMode candidate = modes[(currentIndex + i) % modes.length];
            if (autoDriveModeAvailable(snapshot, candidate)) {
                return candidate;
            }
        }
        return AutoDriveMode.OFF;
    }

    private boolean hasAcceptedPathfinderRoute(FccGuiSnapshot snapshot) {
        // An accepted route with fewer than two waypoints is treated as not accepted.
        return snapshot.pathfinderRouteAccepted()
                && snapshot.pathfinderRouteWaypointCount() >= 2;
    }

    private String selfDriveTargetLabel(FccGuiSnapshot snapshot) {
        // Precedence runs from an accepted route's name, to the pathfinder's status text, to the
        // Nav Table sensor. Names and statuses are cut to 28 characters.
        if (hasAcceptedPathfinderRoute(snapshot)) {
            return snapshot.pathfinderRouteName().isBlank()
                    ? "Scanner route"
                    : trimLabel(snapshot.pathfinderRouteName(), 28);
        }
        if (snapshot.pathfinderComputerPos() != null) {
            return snapshot.pathfinderRouteStatus().isBlank()
                    ? "Scanner route unavailable"
                    : trimLabel(snapshot.pathfinderRouteStatus(), 28);
        }
        return snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE)
                ? "Nav Table"
                : "No target";
    }

    private String airshipAutoTargetLabel(FccGuiSnapshot snapshot) {
        return snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE)
                ? "Nav Table target"
                : "No Nav Table target";
    }

    private String airshipSpeedEnvelopeLine(FccGuiSnapshot snapshot) {
        // Builds "<requested> selected / <effective> usable", passing the Nav Table maximum speed
        // along with each cap.
        return formatSpeedCap(snapshot.airshipAutoRequestedSpeedCap(), snapshot.navTableMaxSpeed())
                + " selected / "
                + formatSpeedCap(snapshot.airshipAutoEffectiveSpeedCap(), snapshot.navTableMaxSpeed())
                + " usable";
    }

    private String airshipReachabilityReason(FccGuiSnapshot snapshot) {
        String reason = snapshot.airshipAutoReachabilityReason();
        // A null or blank reason is replaced with a placeholder before the 28-character trim.
        if (reason == null || reason.isBlank()) {
            reason = "measuring ship response";
        }
        return trimLabel(reason, 28);
    }

    private int airshipSpeedEnvelopeColor(FccGuiSnapshot snapshot) {
        // Caps that are not finite fall back to the Nav Table maximum speed before the comparison.
        double requested = Double.isFinite(snapshot.airshipAutoRequestedSpeedCap())
                ? snapshot.airshipAutoRequestedSpeedCap()
                : snapshot.navTableMaxSpeed();
        double effective = Double.isFinite(snapshot.airshipAutoEffectiveSpeedCap())
                ? snapshot.airshipAutoEffectiveSpeedCap()
                : snapshot.navTableMaxSpeed();
        // Amber when the usable cap is more than 0.1 below the requested one. With 20 requested,
        // 19.85 usable turns amber, while 19.95 usable does not.
        if (effective + 0.1 < requested) {
            return WARN;
        }
        // Otherwise green when a reachable cap is known, or blue while it is still not finite.
        return Double.isFinite(snapshot.airshipAutoReachableSpeedCap()) ? OK_GREEN : CYAN;
    }

    private boolean autoTargetReady(FccGuiSnapshot snapshot, boolean airshipRole) {
        if (airshipRole) {
            return snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        }
        // For ground use, any effective nav position counts here, whereas the panel's targetReady
        // checks the Nav Table sensor and whether a pathfinder computer is linked.
        return hasAcceptedPathfinderRoute(snapshot) || snapshot.effectiveNavPos() != null;
    }

    private String autoAssistSettingsLine(FccGuiSnapshot snapshot) {
        // Missing dials fall back to 200 and 4, so an unconfigured ship reads "200b / 4s".
        double approach = autoAssistControlValue(snapshot, "Approach Distance Dial", 200.0);
        double reverse = autoAssistControlValue(snapshot, "Reverse Time Dial", 4.0);
        return formatBlocks(approach) + " / " + formatSeconds(reverse);
    }

    private double autoAssistControlValue(FccGuiSnapshot snapshot, String name, double fallback) {
        FccGuiControlEntry entry = findControl(snapshot, name);
        // A control that cannot be found yields the fallback instead of failing.
        return entry == null ? fallback : entry.value();
    }

    private static String formatBlocks(double blocks) {
        // Rounds to a whole number with a "b" suffix, for example 199.6 becomes "200b".
        return String.format(Locale.ROOT, "%.0fb", blocks);
    }

    private static String formatSeconds(double seconds) {
        return String.format(Locale.ROOT, "%.0fs", seconds);
    }

    private static String formatSpeedCap(double cap, double fallback) {
        // A cap that is non-finite or not positive is replaced by the fallback; if the fallback is
        // also unusable the label becomes "measuring".
        double speed = Double.isFinite(cap) && cap > 0.0 ? cap : fallback;
        return Double.isFinite(speed) && speed > 0.0
                ? String.format(Locale.ROOT, "%.1fm/s", speed)
                : "measuring";
    }

    private static String airshipPropAuthorityChip(@Nullable FccTelemetryPacket packet) {
        // Without a packet or without any bound props there is nothing to measure.
        if (packet == null || packet.propBoundCount() <= 0) {
            return "no data";
        }
        double horizontal = 0.0;
        double vertical = 0.0;
        for (float value : packet.thrustHorizontal()) {
            horizontal += Math.abs(value);
        }
        for (float value : packet.thrustVertical()) {
            vertical += Math.abs(value);
        }
        // Compares total horizontal thrust magnitude with total vertical; when vertical is
        // effectively zero the ratio is just the horizontal sum, avoiding a division by zero.
        double ratio = vertical <= 0.0001 ? horizontal : horizontal / vertical;
        // For example 3 of 4 props resolved with ratio 1.5 reads "3/4 1.50".
        return String.format(Locale.ROOT, "%d/%d %.2f",
                packet.propResolvedCount(), packet.propBoundCount(), ratio);
    }

    private static int airshipPropAuthorityColor(@Nullable FccTelemetryPacket packet) {
        if (packet == null || packet.propBoundCount() <= 0) {
            return DIM;
        }
        // Amber when some bound props are still unresolved, green when all are resolved.
        return packet.propResolvedCount() < packet.propBoundCount() ? WARN : OK_GREEN;
    }

    private String pathfinderStatusLabel(FccGuiSnapshot snapshot) {
        if (snapshot.pathfinderComputerPos() == null) {
            return "Pathfinder: not linked to FCC";
        }
        // A blank route name shows "no route"; long names are trimmed to 22 characters.
        String route = snapshot.pathfinderRouteName().isBlank() ? "no route" : trimLabel(snapshot.pathfinderRouteName(), 22);
        if (snapshot.pathfinderRouteAccepted()) {
            // The waypoint index is shown 1-based, and confidence is a fraction scaled to a
            // percent, so 0.85 prints as "85%".
            return String.format(Locale.ROOT, "Pathfinder: %s | WP %d/%d | %.0fm | %.0f%% | scanner route",
                    route,
                    snapshot.pathfinderRouteWaypointIndex() + 1,
                    snapshot.pathfinderRouteWaypointCount(),
                    snapshot.pathfinderRouteDistance(),
                    snapshot.pathfinderRouteConfidence() * 100.0F);
        }
        // Without an accepted route, the route status is shown, or "waiting" if it is blank.
        return "Pathfinder: " + (snapshot.pathfinderRouteStatus().isBlank()
                ? "waiting"
                : snapshot.pathfinderRouteStatus());
    }

    private static String autoTargetDistanceText(@Nullable FccTelemetryPacket packet) {
        // A non-finite target distance means there is no usable target, so placeholders are shown.
        if (packet == null || !Float.isFinite(packet.autoTargetDistance())) {
            return "--";
        }
        return String.format(Locale.ROOT, "%.1fm", packet.autoTargetDistance());
    }

    private static String autoEtaText(@Nullable FccTelemetryPacket packet) {
        if (packet == null || !Float.isFinite(packet.autoTargetDistance())) {
            return "--:--";
        }
        // Only horizontal speed (X and Z) is used; vertical motion does not affect the ETA.
        double speed = Math.sqrt(packet.velX() * packet.velX() + packet.velZ() * packet.velZ());
        // Below 0.1 the estimate would be huge or infinite, so it is suppressed.
        if (speed <= 0.1) {
            return "--:--";
        }
        // Distance over speed gives seconds, for example 150 over 2 gives 75 seconds, printed as
        // "01:15".
        int seconds = Math.max(0, (int) Math.round(packet.autoTargetDistance() / speed));
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String selfDriveProgressLabel(FccGuiSnapshot snapshot) {
        // Only an accepted route with waypoints shows progress; otherwise the label is empty.
        if (snapshot.pathfinderRouteAccepted() && snapshot.pathfinderRouteWaypointCount() > 0) {
            return "PF " + (snapshot.pathfinderRouteWaypointIndex() + 1) + "/" + snapshot.pathfinderRouteWaypointCount();
        }
        return "";
    }

    private static String selfDriveSensorLabel(boolean gps, boolean vel, boolean terrain) {
        // Each sensor shows OK or "--", for example "G OK  V --  T OK".
        return "G " + (gps ? "OK" : "--") + "  V " + (vel ? "OK" : "--") + "  T " + (terrain ? "OK" : "--");
    }

    private float helmFrameDt() {
        long now = System.nanoTime();
        // The first call assumes a 60 fps frame; later gaps are capped at 0.25 seconds so a stall
        // does not produce a large jump.
        float dt = helmFrameNanos == 0L ? 1.0F / 60.0F : Math.min(0.25F, (now - helmFrameNanos) / 1_000_000_000.0F);
        helmFrameNanos = now;
        return dt;
    }

    private void drawShipWheel(GuiGraphics graphics, int cx, int cy, int radius, double steer, boolean active, float pulse) {
        // An active wheel pulses toward yellow; an inactive one stays grey.
        int ring = active ? mixColor(CYAN, ACCENT, pulse * 0.35F) : MUTED;
        fillCircle(graphics, cx, cy, radius, 0xFF101923);
        // Three stacked circles leave a 4 pixel dark rim and a 5 pixel colored ring around a dark
        // centre.
        fillCircle(graphics, cx, cy, radius - 4, ring);
        fillCircle(graphics, cx, cy, radius - 9, 0xFF0D141C);
        // Horizontal and vertical spokes stop 13 pixels short of the edge so they end inside the
        // ring.
        graphics.fill(cx - radius + 13, cy - 3, cx + radius - 13, cy + 4, ring);
        graphics.fill(cx - 3, cy - radius + 13, cx + 4, cy + radius - 13, ring);

        // Steering of -1..1 turns the knob up to 110 degrees either side of straight up, since
        // -PI/2 points up when screen y grows downward.
        double angle = steer * Math.toRadians(110.0) - Math.PI / 2.0;
        int nx = cx + (int) Math.round(Math.cos(angle) * (radius - 18));
        int ny = cy + (int) Math.round(Math.sin(angle) * (radius - 18));
        fillCircle(graphics, nx, ny, 8, active ? ACCENT : MUTED);
        graphics.drawCenteredString(font, "STEERING", cx, cy + radius + 10, active ? CYAN : MUTED);
    }

    private void drawShipThrottle(GuiGraphics graphics, int x, int y, int w, int h, @Nullable FccGuiControlEntry throttle, double displayInput, float pulse) {
        // Input is clamped to -1..1 so the bar and handle cannot leave the track.
        double input = Math.max(-1.0, Math.min(1.0, displayInput));
        int top = y + 10;
        int bottom = y + h - 10;
        // The midpoint of the track is the zero-thrust line; forward fills upward from it and
        // reverse fills downward.
        int neutral = top + (bottom - top) / 2;
        graphics.fill(x, y, x + w, y + h, 0xFF121D27);
        border(graphics, x, y, w, h, SOFT_BORDER);
        graphics.fill(x + 12, top, x + w - 12, bottom, 0xFF071016);
        graphics.fill(x + 14, neutral - 1, x + w - 14, neutral + 1, MUTED);

        if (input > 0.0) {
            // For a track with top 10 and neutral 50, input 0.5 fills 20 pixels above neutral.
            int fill = (int) Math.round(input * (neutral - top));
            graphics.fill(x + 14, neutral - fill, x + w - 14, neutral, mixColor(OK_GREEN, ACCENT, pulse * 0.25F));
        } else if (input < 0.0) {
            int fill = (int) Math.round(-input * (bottom - neutral));
            graphics.fill(x + 14, neutral, x + w - 14, neutral + fill, mixColor(BAD, WARN, pulse * 0.25F));
        }

        // With y 0 and h 100, input 1 gives 10 and input -1 gives 86; the clamp below limits these
        // to 12 and 82, keeping the 14 pixel handle inside the panel.
        int handleY = neutral - 7 - (int) Math.round(input * (neutral - top - 7));
        handleY = Math.max(y + 12, Math.min(y + h - 18, handleY));
        graphics.fill(x + 6, handleY, x + w - 6, handleY + 14, throttle == null ? MUTED : ACCENT);
        border(graphics, x + 6, handleY, w - 12, 14, TEXT);
        graphics.drawString(font, "FWD", x + w + 6, top, throttle == null ? MUTED : OK_GREEN, false);
        graphics.drawString(font, "0", x + w + 6, neutral - 4, DIM, false);
        graphics.drawString(font, "REV", x + w + 6, bottom - 8, throttle == null ? MUTED : BAD, false);
        graphics.drawCenteredString(font, "THRUST", x + w / 2, y + h + 10, throttle == null ? MUTED : OK_GREEN);
        if (throttle != null) {
            // The numeric value appears above the lever only when a throttle control exists.
            graphics.drawCenteredString(font, formatControlValue(throttle), x + w / 2, y - 14, ACCENT);
        }
    }

    private void drawShipTrim(GuiGraphics graphics, int cx, int cy, int radius, @Nullable FccGuiControlEntry trim, float pulse) {
        double signed = controlSignedFraction(trim);
        fillCircle(graphics, cx, cy, radius, 0xFF121D27);
        fillCircle(graphics, cx, cy, radius - 4, trim == null ? MUTED : mixColor(OK_GREEN, CYAN, pulse * 0.3F));
        fillCircle(graphics, cx, cy, radius - 11, 0xFF0D141C);
        // The needle sweeps up to 140 degrees either side of straight up for a signed fraction of
        // -1..1.
        double angle = signed * Math.toRadians(140.0) - Math.PI / 2.0;
        drawNeedleLine(graphics, cx, cy, cx + (int) Math.round(Math.cos(angle) * (radius - 15)), cy + (int) Math.round(Math.sin(angle) * (radius - 15)), trim == null ? MUTED : ACCENT);
        fillCircle(graphics, cx, cy, 5, trim == null ? MUTED : ACCENT);
        // With no trim entry the track shows 0 on a -1..1 range with neutral 0.
        renderValueTrack(graphics, cx - 72, cy + radius + 28, 144, 14, trim == null ? 0.0 : trim.value(), trim == null ? -1.0 : trim.inputMin(), trim == null ? 1.0 : trim.inputMax(), trim == null ? 0.0 : trim.neutralValue());
        graphics.drawCenteredString(font, "LEVITATION", cx, cy + radius + 10, trim == null ? MUTED : OK_GREEN);
    }

    private void drawAirshipTrimCompact(GuiGraphics graphics, int cx, int cy, int radius, @Nullable FccGuiControlEntry trim, double displayInput, float pulse) {
        // Unlike drawShipTrim, the needle follows the clamped display input rather than the entry,
        // and no value track is drawn.
        double signed = Math.max(-1.0, Math.min(1.0, displayInput));
        fillCircle(graphics, cx, cy, radius, 0xFF121D27);
        fillCircle(graphics, cx, cy, radius - 4, trim == null ? MUTED : mixColor(OK_GREEN, CYAN, pulse * 0.3F));
        fillCircle(graphics, cx, cy, radius - 11, 0xFF0D141C);
        double angle = signed * Math.toRadians(140.0) - Math.PI / 2.0;
        drawNeedleLine(graphics, cx, cy, cx + (int) Math.round(Math.cos(angle) * (radius - 15)),
                cy + (int) Math.round(Math.sin(angle) * (radius - 15)), trim == null ? MUTED : ACCENT);
        fillCircle(graphics, cx, cy, 5, trim == null ? MUTED : ACCENT);
        graphics.drawCenteredString(font, "LEVITATION", cx, cy + radius + 10, trim == null ? MUTED : OK_GREEN);
    }

    private void drawShipButton(GuiGraphics graphics, int x, int y, int w, int h, String label, int color, int mouseX, int mouseY) {
        // Half-open bounds, so the pixel at x + w is outside.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        graphics.fill(x, y, x + w, y + h, hovered ? CARD_HOVER : CARD_BG);
        border(graphics, x, y, w, h, hovered ? color : SOFT_BORDER);
        graphics.fill(x, y, x + 4, y + h, color);
        // Text is vertically centred but never closer than 5 pixels to the top.
        graphics.drawCenteredString(font, label, x + w / 2, y + Math.max(5, (h - 8) / 2), hovered ? TEXT : DIM);
    }

    private void renderShipOverheadSwitches(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int w, int mouseX, int mouseY, float pulse) {
        int swX = x + 14;
        int rowY = y + 28;
        int swPanelW = w - 28;
        // Height covers every switch row at 20 pixels, 2 pixel gaps between rows, then 18 for the
        // flip switch and 14 more; with 2 rows that is 40 + 2 + 32 = 74.
        int swPanelH = shipSwitchRows() * SHIP_SWITCH_H + Math.max(0, shipSwitchRows() - 1) * SHIP_SWITCH_GAP + SHIP_SAFETY_SWITCH_H + 14;
        graphics.fill(swX - 4, rowY - 4, swX + swPanelW + 4, rowY + swPanelH, 0xFF101923);
        border(graphics, swX - 4, rowY - 4, swPanelW + 8, swPanelH + 4, SOFT_BORDER);
        // Enum order decides each switch position, and clickShipOverheadSwitch walks the same
        // order, so index i means the same switch in both.
        DiagramZone[] zones = DiagramZone.values();
        for (int i = 0; i < zones.length; i++) {
            DiagramZone zone = zones[i];
            drawOverheadSwitch(graphics, shipSwitchX(swX, i), shipSwitchY(rowY, i), zone,
                    findDiagramSwitchControl(snapshot, zone),
                    diagramZoneDeviceCount(snapshot, zone), mouseX, mouseY, pulse);
        }
        drawFlipPreventionSwitch(graphics, swX, shipSafetySwitchY(rowY), swPanelW, findFlipPreventionControl(snapshot), mouseX, mouseY, pulse);
    }

    // Switches are laid out 8 per row, 52 wide with a 2 pixel gap.
    private int shipSwitchX(int startX, int index) {
        // For index 9 this is column 1, so startX + 54.
        return startX + index % SHIP_SWITCH_COLUMNS * 54;
    }

    private int shipSwitchY(int startY, int index) {
        // Rows are 22 pixels apart (20 tall plus 2 gap); index 9 lands in row 1 at startY + 22.
        return startY + index / SHIP_SWITCH_COLUMNS * 22;
    }

    // The flip prevention switch sits below the last row of zone switches.
    private int shipSafetySwitchY(int startY) {
        // The -2 and +2 cancel, so this is startY plus 22 per row; with 2 rows it is startY + 44.
        return startY + shipSwitchRows() * 22 - 2 + 2;
    }

    private int shipSwitchRows() {
        // Ceiling division by 8, at least one row even with no zones; 10 zones give 2 rows.
        return Math.max(1, (DiagramZone.values().length + SHIP_SWITCH_COLUMNS - 1) / SHIP_SWITCH_COLUMNS);
    }

    private void drawOverheadSwitch(GuiGraphics graphics, int x, int y, DiagramZone zone, @Nullable FccGuiControlEntry entry, int deviceCount, int mouseX, int mouseY, float pulse) {
        // A switch counts as on when its control is at least halfway through its range.
        boolean on = entry != null && controlFraction(entry) >= 0.5;
        boolean hovered = inside(mouseX, mouseY, x, y, SHIP_SWITCH_W, SHIP_SWITCH_H);
        // Grey without a control, the zone color when devices are assigned, otherwise only a
        // quarter of the way toward the zone color.
        int accent = entry == null ? MUTED : deviceCount > 0 ? zone.color : mixColor(MUTED, zone.color, 0.25F);
        graphics.fill(x, y, x + SHIP_SWITCH_W, y + SHIP_SWITCH_H, hovered ? CARD_HOVER : on ? PANEL_HDR : CARD_BG);
        border(graphics, x, y, SHIP_SWITCH_W, SHIP_SWITCH_H, hovered ? accent : SOFT_BORDER);
        graphics.fill(x + 3, y + 3, x + 10, y + 17, on ? mixColor(accent, ACCENT, pulse * 0.35F) : 0xFF071016);
        // The lever sits in the upper half of the slot when on and the lower half when off.
        graphics.fill(x + 5, on ? y + 4 : y + 12, x + 8, on ? y + 11 : y + 17, entry == null ? MUTED : ACCENT);
        // Clipped to 34 pixels so the label stays clear of the device dot at the right edge.
        String label = font.plainSubstrByWidth(zone.shortLabel.toUpperCase(Locale.ROOT), 34);
        graphics.drawString(font, label, x + 14, y + 6, entry == null ? MUTED : TEXT, false);
        if (deviceCount > 0) {
            // Green dot in the top-right corner marks a zone that has devices.
            graphics.fill(x + SHIP_SWITCH_W - 7, y + 3, x + SHIP_SWITCH_W - 3, y + 7, OK_GREEN);
        }
    }

    private void drawFlipPreventionSwitch(GuiGraphics graphics, int x, int y, int w, @Nullable FccGuiControlEntry entry, int mouseX, int mouseY, float pulse) {
        boolean armed = entry != null && controlFraction(entry) >= 0.5;
        boolean hovered = inside(mouseX, mouseY, x, y, w, SHIP_SAFETY_SWITCH_H);
        int accent = entry == null ? MUTED : armed ? mixColor(BAD, ACCENT, pulse * 0.35F) : WARN;
        graphics.fill(x, y, x + w, y + SHIP_SAFETY_SWITCH_H, hovered ? CARD_HOVER : armed ? 0xF02B1D24 : CARD_BG);
        border(graphics, x, y, w, SHIP_SAFETY_SWITCH_H, hovered ? accent : SOFT_BORDER);
        graphics.fill(x + 3, y + 3, x + 15, y + 15, accent);
        graphics.drawCenteredString(font, "!", x + 9, y + 5, 0xFF071016);
        String label = armed ? "FLIP PREVENTION ARMED" : "FLIP PREVENTION";
        graphics.drawString(font, label, x + 22, y + 5, entry == null ? MUTED : TEXT, false);
        // Right-aligned state text, 10 pixels in from the panel edge.
        String state = entry == null ? "MISSING" : armed ? "ON" : "OFF";
        graphics.drawString(font, state, x + w - font.width(state) - 10, y + 5, armed ? BAD : DIM, false);
    }

    private boolean clickShipOverheadSwitch(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y) {
        // These offsets must match renderShipOverheadSwitches, or clicks would land on different
        // switches than those drawn.
        int swX = x + 14;
        int rowY = y + 28;
        DiagramZone[] zones = DiagramZone.values();
        for (int i = 0; i < zones.length; i++) {
            if (inside(mouseX, mouseY, shipSwitchX(swX, i), shipSwitchY(rowY, i), SHIP_SWITCH_W, SHIP_SWITCH_H)) {
                FccGuiControlEntry entry = findDiagramSwitchControl(snapshot, zones[i]);
                if (entry == null) {
                    // The first switch under the cursor consumes the click even when it has no
                    // control.
                    notice = "Assign a device to build cockpit switches";
                } else {
                    // The control is selected before the toggle is sent.
                    selectControlAndFirstRoute(snapshot, entry);
                    sendToggleShipSwitch(entry);
                    notice = trimLabel(zones[i].shortLabel, 16) + " switch toggled";
                }
                return true;
            }
        }
        if (inside(mouseX, mouseY, swX, shipSafetySwitchY(rowY), 494, SHIP_SAFETY_SWITCH_H)) {
            FccGuiControlEntry entry = findFlipPreventionControl(snapshot);
            if (entry == null) {
                notice = "Refresh Cockpit to build Flip Prevention";
            } else {
                selectControlAndFirstRoute(snapshot, entry);
                sendToggleShipSwitch(entry);
                // The entry holds the pre-toggle value, so an armed switch (at least 0.5) is
                // reported as turning off.
                notice = "Flip Prevention " + (controlFraction(entry) >= 0.5 ? "off" : "armed");
            }
            return true;
        }
        return false;
    }

    private void fillCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        int radiusSq = radius * radius;
        for (int py = -radius; py <= radius; py++) {
            // Each row spans floor(sqrt(r² - py²)) pixels each side; for radius 5 and py 3 that is
            // 4, and the +1 on the right edge makes the span cx-4..cx+4 inclusive.
            int half = (int) Math.sqrt(Math.max(0, radiusSq - py * py));
            graphics.fill(cx - half, cy + py, cx + half + 1, cy + py + 1, color);
        }
    }

    private void drawNeedleLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        // One step per pixel along the longer axis, so the line has no gaps.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Identical endpoints draw a single pixel and avoid dividing by zero.
        if (steps <= 0) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            // Integer division truncates each interpolated point, and 2x2 fills give the needle
            // some thickness.
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            graphics.fill(x, y, x + 2, y + 2, color);
        }
    }

    /** Draws the selected-resource detail card in the right inspector panel. */
    private void renderInspector(GuiGraphics gfx, int mouseX, int mouseY) {
        // One snapshot per frame keeps every line of the card consistent, even if client state
        // changes partway through drawing.
        var snap = snapshotOrEmpty();
        // The panel origin is fixed relative to the screen: 766 + 10 = 776 pixels from leftPos,
        // and 56 + 30 = 86 pixels below topPos. Changing the panel position means changing these
        // offsets.
        int px = leftPos + 766 + 10;
        int py = topPos  + 56 + 30; // inside panel below title bar

        switch (activeView) {
            case TEMPLATE -> {
                gfx.drawString(font, "Starter", px, py, ACCENT, false); py += 12;
                gfx.drawString(font, "Template builds groups and controls.", px, py, DIM, false); py += 20;
                // The readiness panel draws itself at the current cursor, so the 100-pixel step
                // below sets the space reserved for it.
                renderReadinessPanel(gfx, px, py, snap); py += 100;
                gfx.drawString(font,
                        "Current: " + snap.groupCount() + " groups / " + snap.controlCount() + " controls",
                        px, py, TEXT, false);
            }
            case DEVICES -> {
                // Only label and category are shown when a device is selected. With no device,
                // only the heading appears.
                var dev = selectedDevice(snap);
                gfx.drawString(font, "Selected Device", px, py, CYAN, false); py += 16;
                if (dev != null) {
                    gfx.drawString(font, trimLabel(dev.label(), 28), px, py, TEXT, false); py += 14;
                    gfx.drawString(font, dev.categoryLabel() + " / " +
                            (dev.grouped() ? "grouped" : "ungrouped"),
                            px, py, dev.grouped() ? OK_GREEN : WARN, false);
                }
            }
            case DIAGRAM -> {
                var zone = selectedDiagramZone();
                var dev = selectedDevice(snap);
                // The zone device count sets the plural ("1 device", "2 devices") and turns the
                // line green when above zero, amber at zero.
                int zoneDeviceCount = diagramZoneDeviceCount(snap, zone);
                // true selects the bay group and false the drop group. A defined group turns its
                // line green or red, and an undefined one grey.
                var bayGroup = payloadGroup(snap, true);
                var dropGroup = payloadGroup(snap, false);
                gfx.drawString(font, "Ship Routing", px, py, CYAN, false); py += 16;
                gfx.drawString(font, trimLabel(zone.label, 28), px, py, TEXT, false); py += 14;
                gfx.drawString(font, zoneDeviceCount + " device" + (zoneDeviceCount == 1 ? "" : "s") +
                        " in zone", px, py, zoneDeviceCount > 0 ? OK_GREEN : WARN, false); py += 14;
                gfx.drawString(font, dev == null ? "No device selected" : "Device: " + trimLabel(dev.label(), 18),
                        px, py, DIM, false); py += 24;
                gfx.drawString(font, "Payload Links", px, py, WARN, false); py += 16;
                gfx.drawString(font, "Bay: " + payloadGroupState(bayGroup), px, py,
                        payloadGroupDefined(bayGroup) ? OK_GREEN : DIM, false); py += 14;
                gfx.drawString(font, "Drop: " + payloadGroupState(dropGroup), px, py,
                        payloadGroupDefined(dropGroup) ? BAD : DIM, false); py += 106;
                gfx.drawString(font, "Cockpit Sync", px, py, OK_GREEN, false); py += 14;
                // Counts ceiling switch controls against the total number of diagram zones, for
                // example "3/7 ceiling switches".
                gfx.drawString(font, countDiagramSwitchControls(snap) + "/" + DiagramZone.values().length +
                        " ceiling switches", px, py, DIM, false);
            }
            case OTOMOBIL -> {
                var zone = selectedOtomobilZone();
                var dev = selectedDevice(snap);
                int zoneDeviceCount = otomobilZoneDeviceCount(snap, zone);
                gfx.drawString(font, "Otomobil Routing", px, py, OK_GREEN, false); py += 16;
                gfx.drawString(font, trimLabel(zone.label, 28), px, py, TEXT, false); py += 14;
                gfx.drawString(font, zoneDeviceCount + " device" + (zoneDeviceCount == 1 ? "" : "s") +
                        " in zone", px, py, zoneDeviceCount > 0 ? OK_GREEN : WARN, false); py += 14;
                gfx.drawString(font, dev == null ? "No device selected" : "Device: " + trimLabel(dev.label(), 18),
                        px, py, DIM, false); py += 174;
                if (!canEditOtomobilDiagram(snap)) {
                    gfx.drawString(font, "Locked while Airship Layout has assigned zones", px, py, WARN, false);
                }
            }
            case SHIP -> {
                var controls = resolveShipControls(snap);
                var throttle = controls.thrust(); var steer = controls.yaw();
                var diffCtrl = findFlipPreventionControl(snap);
                boolean canModifyShip = canUseVehicleControls(snap);
                // Any mode other than OFF counts as armed.
                boolean armed = snap.mode() != FlightMode.OFF;
                // Fixed panel width used for right alignment, centred labels and bar lengths
                // below.
                int pw = 120;

                var op = resolveOperateProfile(snap);
                // A hybrid vehicle with no manual choice shows only the profile prompt. The
                // arrow-form switch allows break, which ends the SHIP case here and skips both
                // helm panels.
                if (op.hybrid() && !op.manual()) {
                    gfx.drawString(font, "Hybrid Helm", px, py, WARN, false); py += 16;
                    gfx.drawString(font, "Pick a profile", px, py, ACCENT, false); py += 14;
                    gfx.drawString(font, "Air " + op.airshipDevices() + " / Ground " + op.groundDevices(),
                            px, py, TEXT, false); py += 14;
                    gfx.drawString(font, "Auto is paused", px, py, DIM, false);
                    break;
                }
                if (op.profile() == OperateProfile.AIRSHIP) {
                    // ── Airship / Balloon helm panel ──────────────────────────────
                    boolean hasGimbal = snap.availableSensors().contains(com.alsator.flight.SensorRequirement.GIMBAL);
                    boolean hasAlt    = snap.availableSensors().contains(com.alsator.flight.SensorRequirement.ALTITUDE);
                    boolean hasVel    = snap.availableSensors().contains(com.alsator.flight.SensorRequirement.VELOCITY);
                    // Manual readiness needs thrust, yaw and trim controls plus gimbal and
                    // altitude sensors. Velocity only changes the sensor label, not readiness.
                    boolean canManual = throttle != null && steer != null && controls.trim() != null && hasGimbal && hasAlt;

                    gfx.drawString(font, canManual ? "Airship Ready" : "Airship Setup",
                            px, py, canManual ? CYAN : WARN, false); py += 18;
                    // py has already moved down 18, so drawing at py - 18 and at px + pw minus the
                    // text width puts the helm mode right-aligned on the title row.
                    gfx.drawString(font, op.manual() ? "Manual helm" : "Auto helm",
                            px + pw - font.width(op.manual() ? "Manual helm" : "Auto helm"),
                            py - 18, MUTED, false);
                    gfx.drawString(font, airshipSensorLabel(hasGimbal, hasAlt, hasVel), px, py, canManual ? OK_GREEN : WARN, false); py += 16;
                    gfx.drawString(font, airshipControlLabel(throttle, steer, controls.trim()),
                            px, py, canManual ? OK_GREEN : DIM, false); py += 16;
                    gfx.drawString(font, "Devices " + op.airshipDevices(), px, py, CYAN, false); py += 16;
                    gfx.drawString(font, "Mode " + (armed ? "ARMED" : "Ready"), px, py, armed ? OK_GREEN : DIM, false); py += 26;
                    // The airship panel ends with the bomb action panel and then breaks, so the
                    // ground dashboard below is reached only for a non-airship, non-hybrid-prompt
                    // profile.
                    renderBombActionPanel(gfx, snap, px, py, pw, mouseX, mouseY);
                    break;
                }

                // Status header
                String stateText = canModifyShip ? (armed ? "ARMED" : "Ready") : "Disabled";
                // When vehicle controls are unusable, "Disabled" in amber replaces the armed
                // state, whatever the mode.
                int stateColor = canModifyShip ? (armed ? OK_GREEN : CYAN) : WARN;
                gfx.drawString(font, stateText, px, py, stateColor, false);
                gfx.drawString(font, "OTOMOBIL", px + pw - font.width("OTOMOBIL"), py, MUTED, false);
                py += 14;

                // 1. STEERING MODE (compact single line)
                findControl(snap, "Steer Mode Front Switch");
                var steer4ws = findControl(snap, "Steer Mode All-Wheel Switch");
                var steerCrab = findControl(snap, "Steer Mode Crab Switch");
                // A switch counts as on when its fraction is at least 0.5. Crab beats all-wheel,
                // and FRONT is the default when neither is on.
                boolean crabMode = controlFraction(steerCrab) >= 0.5d;
                boolean allWheel = controlFraction(steer4ws) >= 0.5d;
                String steerMode = crabMode ? "CRAB" : allWheel ? "4WS" : "FRONT";
                int steerModeColor = crabMode ? CYAN : allWheel ? WARN : OK_GREEN;
                gfx.fill(px, py, px + pw, py + 12, withAlpha(steerModeColor, 30));
                border(gfx, px, py, pw, 12, withAlpha(steerModeColor, 160));
                gfx.drawCenteredString(font, "STEER ▸ " + steerMode, px + pw / 2, py + 3, steerModeColor);
                py += 15;

                // 2. DRIVE CONFIG (compact single line)
                var driveAwd = findControl(snap, "Drive Mode 4x4 Switch");
                var drive2x4 = findControl(snap, "Drive Mode 2x4 Front Switch");
                findControl(snap, "Drive Mode 2x4 Rear Switch");
                var midDrive = findControl(snap, "Mid Axle Drive Switch");
                boolean awdOn = controlFraction(driveAwd) >= 0.5d;
                boolean frontOn = controlFraction(drive2x4) >= 0.5d;
                boolean midOn = controlFraction(midDrive) >= 0.5d;
                // 4WD beats FWD. RWD is shown whenever neither switch is on, even if no rear
                // switch control exists. Only 4WD gets the green colour.
                String driveMode = awdOn ? "4WD" : frontOn ? "FWD" : "RWD";
                String midMode = midOn ? " +MID" : "";
                int driveModeColor = awdOn ? OK_GREEN : ACCENT;
                gfx.fill(px, py, px + pw, py + 12, withAlpha(driveModeColor, 25));
                border(gfx, px, py, pw, 12, withAlpha(driveModeColor, 130));
                gfx.drawCenteredString(font, "DRIVE ▸ " + driveMode + midMode, px + pw / 2, py + 3, driveModeColor);
                py += 16;

                // 3. THROTTLE (large bidirectional bar)
                gfx.drawString(font, "THROTTLE", px, py, MUTED, false); py += 10;
                double throttleFrac = controlSignedFraction(throttle);
                // bw/2 uses integer division. With pw = 120, bw = 118 and the centre cx2 is px +
                // 60, so each half is 59 pixels.
                int bw = pw - 2; int cx2 = px + 1 + bw / 2;
                gfx.fill(px, py, px + pw, py + 11, 0xFF0A1520);
                border(gfx, px, py, pw, 11, SOFT_BORDER);
                // Values within ±0.001 draw no fill. Positive values grow right from the centre,
                // and negative values grow left. For example, 0.5 gives (int)(0.5 × 59) = 29
                // pixels. At ±1.0 the fill reaches px + 119 or px + 1, which the min/max clamps
                // keep inside the border.
                if (throttleFrac > 0.001) gfx.fill(cx2, py+1, Math.min(cx2 + (int)(throttleFrac*(bw/2)), px+pw-1), py+10, OK_GREEN);
                else if (throttleFrac < -0.001) gfx.fill(Math.max(px+1, cx2 - (int)(-throttleFrac*(bw/2))), py+1, cx2, py+10, WARN);
                // The one-pixel centre tick is drawn after the fill so it stays visible over it.
                gfx.fill(cx2, py+1, cx2+1, py+10, MUTED);
                // Locale.ROOT keeps the format independent of the user's locale, and %+.0f always
                // shows the sign, so 0.5 becomes "+50%". A missing control shows "--" in grey.
                String thrPct = throttle == null ? "--" : String.format(java.util.Locale.ROOT, "%+.0f%%", throttleFrac*100);
                gfx.drawCenteredString(font, thrPct, px + pw/2, py+2, throttle == null ? MUTED : TEXT);
                py += 15;

                // 4. STEERING (bar)
                gfx.drawString(font, "STEERING", px, py, MUTED, false); py += 10;
                double steerFrac = controlSignedFraction(steer);
                gfx.fill(px, py, px + pw, py + 10, 0xFF0A1520);
                border(gfx, px, py, pw, 10, SOFT_BORDER);
                // The steering bar uses the same centre and half-width as the throttle bar, but it
                // is one pixel shorter and uses cyan and yellow.
                if (steerFrac > 0.001) gfx.fill(cx2, py+1, Math.min(cx2 + (int)(steerFrac*(bw/2)), px+pw-1), py+9, CYAN);
                else if (steerFrac < -0.001) gfx.fill(Math.max(px+1, cx2 - (int)(-steerFrac*(bw/2))), py+1, cx2, py+9, ACCENT);
                gfx.fill(cx2, py+1, cx2+1, py+9, MUTED);
                // The needle is two pixels wide, so its left edge is clamped to px + pw - 3 to
                // stay inside the border. At steerFrac 1.0, cx2 + 59 = px + 119 is clamped to px +
                // 117.
                int nAngle = Math.max(px+1, Math.min(px+pw-3, cx2 + (int)(steerFrac*(bw/2))));
                gfx.fill(nAngle, py+1, nAngle+2, py+9, TEXT);
                String steerPct = steer == null ? "--" : String.format(java.util.Locale.ROOT, "%+.0f%%", steerFrac*100);
                gfx.drawCenteredString(font, steerPct, px + pw/2, py+1, steer == null ? MUTED : TEXT);
                py += 15;

                // Separator
                gfx.fill(px, py, px + pw, py + 1, SOFT_BORDER); py += 5;

                // 6. RAW VALUES (two compact lines)
                String thrStr = throttle == null ? "No throttle control" : "Thrust  " + String.format(java.util.Locale.ROOT, "%+.2f", throttleFrac);
                String steerStr = steer == null ? "No steering control" : "Steer   " + String.format(java.util.Locale.ROOT, "%+.2f", steerFrac);
                gfx.drawString(font, thrStr, px, py, throttle == null ? MUTED : ACCENT, false); py += 12;
                gfx.drawString(font, steerStr, px, py, steer == null ? MUTED : CYAN, false); py += 12;

                // 7. DIFF LOCK + FLIP GUARD (compact dual line)
                var diffRearLock = findControl(snap, "Diff Lock Rear Switch");
                var diffFullLock = findControl(snap, "Diff Lock Full Switch");
                var flipGuardCtrl = diffCtrl;
                boolean fullLockOn = controlFraction(diffFullLock) >= 0.5d;
                boolean rearLockOn = controlFraction(diffRearLock) >= 0.5d;
                // Full lock takes priority over rear lock. With neither on, the diff shows as
                // open.
                String diffStatus = fullLockOn ? "Diff  FULL LOCK" : rearLockOn ? "Diff  REAR LOCK" : "Diff  open";
                int diffColor = fullLockOn ? BAD : rearLockOn ? ACCENT : DIM;
                gfx.drawString(font, diffStatus, px, py, diffColor, false); py += 12;
                // A missing flip-prevention control reads the same as a switched-off one.
                String flipStatus = flipGuardCtrl == null ? "Flip guard  off" : (controlFraction(flipGuardCtrl) >= 0.5d ? "Flip guard  ON" : "Flip guard  off");
                int flipColor = (flipGuardCtrl != null && controlFraction(flipGuardCtrl) >= 0.5d) ? WARN : DIM;
                gfx.drawString(font, flipStatus, px, py, flipColor, false); py += 14;

                // Separator
                gfx.fill(px, py, px + pw, py + 1, SOFT_BORDER); py += 6;

                // 8. AUTO DRIVE STATUS
                var routeTel = FccClientState.telemetryFor(menu.containerId);
                boolean autoActive = isAutoDriveEnabled(snap);
                gfx.drawString(font, autoActive ? "Self drive  ON" : "Self drive  off", px, py, autoActive ? OK_GREEN : DIM, false); py += 12;
                gfx.drawString(font, "Target  " + trimLabel(selfDriveTargetLabel(snap), 16), px, py, hasAcceptedPathfinderRoute(snap) ? ACCENT : DIM, false); py += 12;
                String navProgress = selfDriveProgressLabel(snap);
                // The progress label is appended with two spaces only when it is non-empty.
                gfx.drawString(font, "Distance  " + autoTargetDistanceText(routeTel) + (navProgress.isEmpty() ? "" : "  " + navProgress), px, py, TEXT, false);
            }
            case AUTO_MODE -> {
                boolean autoActive = isAutoDriveEnabled(snap);
                int pw = 120;
                gfx.drawString(font, "Auto Mode", px, py, ACCENT, false); py += 14;
                gfx.drawString(font, autoActive ? autoModeLabel(snap) : "MANUAL", px, py, autoActive ? OK_GREEN : DIM, false); py += 14;
                // The target label is cut to the 120-pixel panel width by pixel width, not by
                // character count.
                gfx.drawString(font, font.plainSubstrByWidth(selfDriveTargetLabel(snap), pw), px, py, hasAcceptedPathfinderRoute(snap) ? ACCENT : DIM, false);
            }
            case GROUPS -> {
                var group = selectedGroup(snap);
                var dev = selectedDevice(snap);
                gfx.drawString(font, "Group Builder", px, py, OK_GREEN, false); py += 16;
                gfx.drawString(font, group == null ? "No group selected" : trimLabel(group.label(), 28),
                        px, py, TEXT, false); py += 14;
                gfx.drawString(font, dev == null ? "No device selected" : "Device: " + trimLabel(dev.label(), 18),
                        px, py, DIM, false);
            }
            case CONTROLS -> {
                var control = selectedControl(snap);
                var group = selectedGroup(snap);
                var route = selectedRouteOrNull(snap);
                gfx.drawString(font, "Cockpit Controls", px, py, WARN, false); py += 16;
                gfx.drawString(font, control == null ? "No control" : trimLabel(control.label(), 28),
                        px, py, TEXT, false); py += 14;
                gfx.drawString(font, group == null ? "No target group" : "Target: " + trimLabel(group.label(), 18),
                        px, py, DIM, false); py += 256;
                if (route != null) {
                    // The scale shows two decimals with Locale.ROOT, for example "Scale 1.50".
                    gfx.drawString(font, "Scale " + String.format(java.util.Locale.ROOT, "%.2f", route.scale()),
                            px, py, ACCENT, false);
                }
            }
            case LINKED_CONTROLLER -> {
                gfx.drawString(font, "Linked Controller", px, py, ACCENT, false); py += 12;
                gfx.drawString(font, "Remote signal receiver", px, py, DIM, false);
            }
            case E_MANUEL -> {
                FccTelemetryPacket tel = FccClientState.telemetryFor(menu.containerId);
                // A count of zero or less means no row telemetry yet, and the card then shows only
                // the waiting line.
                int rows = telemetryBindingCount(tel);
                gfx.drawString(font, "Overrides", px, py, OK_GREEN, false); py += 16;
                gfx.drawString(font, rows <= 0 ? "Waiting for live row telemetry" :
                        rows + " telemetry rows", px, py, rows <= 0 ? DIM : TEXT, false); py += 14;

                if (rows > 0) {
                    // The stored index is bounded against the current row count first, so every
                    // array lookup below uses the bounded row.
                    int selectedRow = clampIndex(selectedEmanuelIndex, rows);
                    boolean selectedIsGyro = isGyroBinding(tel, selectedRow);
                    // One is added to what intAt returns, so row numbers are shown one-based.
                    int selNum = intAt(tel.bindingRows(), selectedRow, selectedRow) + 1;
                    gfx.drawString(font, "Selected: row " + selNum, px, py, DIM, false); py += 14;
                    // A gyro binding is labelled in yellow and any other binding in cyan.
                    gfx.drawString(font, emanuelRowTypeLabel(snap, selNum, selectedIsGyro), px, py, selectedIsGyro ? ACCENT : CYAN, false); py += 14;
                    // 0.0f is the value passed to floatAt for this row.
                    float tilt = floatAt(tel.tiltAngleDeg(), selectedRow, 0.0f);
                    gfx.drawString(font, "Tilt " + oneDecimal(tilt) + " deg", px, py, TEXT, false);
                }
            }
            case TEST -> {
                boolean live = snap.mode() != FlightMode.OFF;
                gfx.drawString(font, live ? "Output armed" : "Output locked", px, py,
                        live ? OK_GREEN : DIM, false); py += 102;
                gfx.drawString(font, testStateText(snap), px, py,
                        snap.calStateOrdinal() == 3 ? WARN : DIM, false); py += 22;
                String warning = effectiveWarning(snap);
                // An empty warning draws nothing. A non-empty one is cut to 120 pixels wide.
                if (!warning.isEmpty()) {
                    gfx.drawString(font, font.plainSubstrByWidth(warning, 120), px, py, WARN, false);
                }
            }
            // Views without a card here leave the inspector blank.
            default -> {
            }
        }
    }

    /**
     * The panel origin is leftPos + 228, topPos + 428. Every branch ends with renderTinyProgress
     * at x + 516 with width 142, on the same row as the bottom text. Its total is wrapped in
     * Math.max(1, ...), so an empty snapshot passes 1 rather than 0.
     */
    private void renderStatusPanel(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 212 + 16;
        int y = topPos + 398 + 30;
        if (activeView == WorkView.DIAGRAM) {
            DiagramZone zone = selectedDiagramZone();
            // A null group means the zone has no group yet, which the status line reports as
            // created on assign.
            FccGuiGroupEntry group = diagramZoneGroup(snapshot, zone);
            FccGuiDeviceEntry device = selectedDevice(snapshot);
            graphics.drawString(font, "Zone: " + trimLabel(zone.label, 32), x, y, TEXT, false);
            graphics.drawString(font, group == null ? "Group will be created on assign" : group.deviceCount() + " devices assigned", x, y + 16, group == null ? WARN : OK_GREEN, false);
            graphics.drawString(font, device == null ? "Select a detected device on the right." : "Selected device: " + trimLabel(device.label(), 30), x, y + 30, DIM, false);
            graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? testStateText(snapshot) : notice, 662), x, y + 62, notice.isEmpty() ? DIM : OK_GREEN, false);
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), CYAN);
            return;
        }
        if (activeView == WorkView.OTOMOBIL) {
            OtomobilZone zone = selectedOtomobilZone();
            FccGuiGroupEntry group = otomobilZoneGroup(snapshot, zone);
            FccGuiDeviceEntry device = selectedDevice(snapshot);
            // This view reads telemetry only for the distance text of the self-drive line.
            FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
            graphics.drawString(font, "Zone: " + trimLabel(zone.label, 32), x, y, TEXT, false);
            graphics.drawString(font, group == null ? "Group will be created on assign" : group.deviceCount() + " wheels assigned", x, y + 16, group == null ? WARN : OK_GREEN, false);
            graphics.drawString(font, device == null ? "Select a detected wheel device on the right." : "Selected device: " + trimLabel(device.label(), 30), x, y + 30, DIM, false);
            String eta = selfDriveProgressLabel(snapshot);
            // The ETA part and its separator are left out when selfDriveProgressLabel returns
            // empty. Example: "Self-drive target: A | Distance 12" instead of a trailing " | ".
            String telemetryLine = "Self-drive target: " + selfDriveTargetLabel(snapshot)
                    + " | Distance " + autoTargetDistanceText(telemetry)
                    + (eta.isEmpty() ? "" : " | " + eta);
            // When the layout is locked, the pathfinder row at y + 44 is skipped, and the lock
            // message takes the bottom row even if a notice is set.
            if (!canEditOtomobilDiagram(snapshot)) {
                graphics.drawString(font, "Locked: Airship Layout already has assigned zones", x, y + 62, WARN, false);
            } else {
                graphics.drawString(font, font.plainSubstrByWidth(pathfinderStatusLabel(snapshot), 662), x, y + 44, snapshot.pathfinderRouteAccepted() ? OK_GREEN : DIM, false);
                graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? telemetryLine : notice, 662), x, y + 62, notice.isEmpty() ? CYAN : OK_GREEN, false);
            }
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), OK_GREEN);
            return;
        }
        // Three cases come from resolveOperateProfile: a hybrid craft without a manual override
        // gets the selector prompt, the AIRSHIP profile gets the helm readiness rows, and any
        // other profile, including null, falls through to the ground-vehicle rows.
        if (activeView == WorkView.SHIP) {
            OperateProfileState state = resolveOperateProfile(snapshot);
            FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
            if (state.hybrid() && !state.manual()) {
                graphics.drawString(font, "Hybrid craft detected", x, y, WARN, false);
                graphics.drawString(font, "Airship devices " + state.airshipDevices() + " | Ground devices " + state.groundDevices(), x, y + 16, TEXT, false);
                graphics.drawString(font, "Use the Operate profile selector to choose Zeplin/Balloon or Ground Vehicle.", x, y + 30, ACCENT, false);
                graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? state.reason() : notice, 662), x, y + 62, notice.isEmpty() ? DIM : OK_GREEN, false);
                // For the hybrid prompt, the bar compares airship plus ground devices against the
                // snapshot's total device count.
                renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, state.airshipDevices() + state.groundDevices(), Math.max(1, snapshot.deviceCount()), WARN);
                return;
            }
            if (state.profile() == OperateProfile.AIRSHIP) {
                ShipControls controls = resolveShipControls(snapshot);
                boolean hasGimbal = snapshot.availableSensors().contains(SensorRequirement.GIMBAL);
                boolean hasAltitude = snapshot.availableSensors().contains(SensorRequirement.ALTITUDE);
                boolean hasVelocity = snapshot.availableSensors().contains(SensorRequirement.VELOCITY);
                // The title turns blue only when all three controls exist and the gimbal and
                // altitude sensors are both present. The velocity sensor affects only the sensor
                // label.
                boolean controlsReady = controls.thrust() != null && controls.yaw() != null && controls.trim() != null;
                graphics.drawString(font, "Zeplin/Balloon helm", x, y, controlsReady && hasGimbal && hasAltitude ? CYAN : WARN, false);
                graphics.drawString(font, state.manual() ? "Manual profile override" : state.reason(), x, y + 16, state.manual() ? ACCENT : DIM, false);
                graphics.drawString(font, "Sensors " + airshipSensorLabel(hasGimbal, hasAltitude, hasVelocity) + " | Controls " + airshipControlLabel(controls.thrust(), controls.yaw(), controls.trim()), x, y + 30, TEXT, false);
                // The second argument of airshipTelemetrySum chooses the figure: true for the
                // value shown as vertical thrust, false for horizontal.
                graphics.drawString(font, "Thrust V " + airshipTelemetrySum(telemetry, true) + " | H " + airshipTelemetrySum(telemetry, false) + " | Airship devices " + state.airshipDevices(), x, y + 44, ACCENT, false);
                graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? testStateText(snapshot) : notice, 662), x, y + 62, notice.isEmpty() ? DIM : OK_GREEN, false);
                renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, state.airshipDevices(), Math.max(1, snapshot.deviceCount()), CYAN);
                return;
            }
            boolean selfDrive = isAutoDriveEnabled(snapshot);
            // Wheel devices are totalled over every OtomobilZone constant, whether or not a zone
            // has a group.
            int wheelDevices = 0;
            for (OtomobilZone zone : OtomobilZone.values()) {
                wheelDevices += otomobilZoneDeviceCount(snapshot, zone);
            }
            graphics.drawString(font, selfDrive ? "Self drive armed" : "Manual vehicle control", x, y, selfDrive ? OK_GREEN : TEXT, false);
            graphics.drawString(font, "Target: " + trimLabel(selfDriveTargetLabel(snapshot), 42), x, y + 16, hasAcceptedPathfinderRoute(snapshot) ? ACCENT : DIM, false);
            String eta = selfDriveProgressLabel(snapshot);
            graphics.drawString(font, "Distance " + autoTargetDistanceText(telemetry) + (eta.isEmpty() ? "" : " | " + eta) + " | Wheels assigned " + wheelDevices, x, y + 30, CYAN, false);
            graphics.drawString(font, font.plainSubstrByWidth(pathfinderStatusLabel(snapshot), 662), x, y + 44, snapshot.pathfinderRouteAccepted() ? OK_GREEN : DIM, false);
            graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? testStateText(snapshot) : notice, 662), x, y + 62, notice.isEmpty() ? DIM : OK_GREEN, false);
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), CYAN);
            return;
        }
        if (activeView == WorkView.E_MANUEL) {
            FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
            // A count of zero or less means no usable stream. The branch then prints a hint and
            // returns without a progress bar.
            int rowCount = telemetryBindingCount(telemetry);
            graphics.drawString(font, "Override status", x, y, TEXT, false);
            if (rowCount <= 0) {
                graphics.drawString(font, "No telemetry stream yet. Open while the craft is loaded.", x, y + 16, DIM, false);
                return;
            }
            int index = clampIndex(selectedEmanuelIndex, rowCount);
            // Row numbers are shown 1-based, so a bound row value of 3 is displayed as R4. Here
            // index is passed as the last argument of intAt, where the RPM and thrust reads pass
            // 0.
            graphics.drawString(font, "Selected row: R" + (intAt(telemetry.bindingRows(), index, index) + 1), x, y + 16, OK_GREEN, false);
            graphics.drawString(font, "RPM " + intAt(telemetry.actualRpm(), index, 0) + " (cmd " + intAt(telemetry.commandedRpm(), index, 0) + ")", x, y + 30, CYAN, false);
            graphics.drawString(font, "Vertical " + signed1(floatAt(telemetry.thrustVertical(), index, 0.0F)) + " | Horizontal " + signed1(floatAt(telemetry.thrustHorizontal(), index, 0.0F)), x, y + 44, ACCENT, false);
            float tiltAngle = floatAt(telemetry.tiltAngleDeg(), index, 0.0F);
            boolean isGyro = isGyroBinding(telemetry, index);
            // The same 1-based row number is passed to emanuelRowTypeLabel, together with whether
            // the row is a gyro binding.
            graphics.drawString(font, "Tilt " + oneDecimal(tiltAngle) + " deg | " + emanuelRowTypeLabel(snapshot, intAt(telemetry.bindingRows(), index, index) + 1, isGyro), x, y + 58, DIM, false);
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, rowCount, Math.max(1, snapshot.boundRowCount()), OK_GREEN);
            return;
        }
        // This branch serves every remaining view: Starter, Hardware, Auto Drive, Groups, Routing,
        // Controller and Testing.
        FccGuiControlEntry control = selectedControl(snapshot);
        FccGuiRouteEntry route = selectedRouteOrNull(snapshot);
        String primary = control == null ? "No control selected" : trimLabel(control.label(), 28);
        graphics.drawString(font, primary, x, y, TEXT, false);
        if (control != null && route != null) {
            graphics.drawString(font, font.plainSubstrByWidth(routeSentence(control, route), 662), x, y + 16, ACCENT, false);
            // Locale.ROOT keeps the decimal separator a dot on every client locale, so a scale of
            // 1.5 always renders as "1.50".
            graphics.drawString(font, "Output " + shortOutput(route.outputType()) + " | Scale " + String.format(Locale.ROOT, "%.2f", route.scale()) + routeDirectionSuffix(snapshot, route), x, y + 30, DIM, false);
        } else {
            graphics.drawString(font, "Choose a control and route in Controls or Test.", x, y + 16, DIM, false);
        }
        // A non-empty safety warning takes the bottom row in amber. Only without a warning does
        // the notice, or else the test-state text, appear there.
        String safety = effectiveWarning(snapshot);
        String fallback = notice.isEmpty() ? testStateText(snapshot) : notice;
        if (!safety.isEmpty()) {
            graphics.drawString(font, font.plainSubstrByWidth(safety, 662), x, y + 62, WARN, false);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(fallback, 662), x, y + 62, notice.isEmpty() ? DIM : OK_GREEN, false);
        }
        renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), CYAN);
    }

    /**
     * A translucent black fill first dims the whole 920×520 screen area. The 412×306 guide box
     * then sits at leftPos + 254, which centres it horizontally because 254 + 412 + 254 = 920. The
     * close marker is an 18-pixel square in the box's top-right corner.
     */
    private void renderHelpOverlay(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int boxWidth = 412;
        int boxHeight = 306;
        int boxX = leftPos + 254;
        int boxY = topPos + 86;

        graphics.fill(leftPos + 4, topPos + 4, leftPos + 920 - 4, topPos + 520 - 4, 0x99000000);
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xF0141D27);
        border(graphics, boxX, boxY, boxWidth, boxHeight, ACCENT);
        graphics.fill(boxX + 1, boxY + 1, boxX + boxWidth - 1, boxY + 24, 0xFF1B2A36);
        graphics.drawString(font, activeView.label + " Guide", boxX + 14, boxY + 9, ACCENT, false);
        int closeX = boxX + boxWidth - 28;
        int closeY = boxY + 8;
        graphics.fill(closeX, closeY, closeX + 18, closeY + 18, CARD_BG);
        border(graphics, closeX, closeY, 18, 18, SOFT_BORDER);
        graphics.drawCenteredString(font, "x", closeX + 9, closeY + 5, TEXT);

        // The y coordinate is passed through each helper and reassigned from its return value, so
        // the rows stack without fixed offsets.
        int y = boxY + 42;
        graphics.drawString(font, "Fast path", boxX + 16, y, CYAN, false);
        y += 16;
        for (String line : helpLinesForActiveView()) {
            y = drawHelpLine(graphics, boxX + 16, y, boxWidth - 32, line);
        }

        y += 8;
        graphics.drawString(font, "Wiring check", boxX + 16, y, OK_GREEN, false);
        y += 16;
        // The checklist is built from the snapshot for every view, not only for the Ship view.
        ShipControls controls = resolveShipControls(snapshot);
        boolean thrustReady = controls.thrust() != null;
        boolean yawReady = controls.yaw() != null;
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, thrustReady, "Thrust Lever exists");
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, yawReady, "Yaw Wheel exists");
        // Both yaw checks require RPM_DELTA routes from the yaw control. The left target needs a
        // positive effective scale, the right target a negative one, and a missing yaw control
        // fails both.
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, hasRoute(snapshot, controls.yaw(), "left", "RPM_DELTA", 1), "Yaw adds left thrust");
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, hasRoute(snapshot, controls.yaw(), "right", "RPM_DELTA", -1), "Yaw reduces right thrust and can reverse at the edge");
        int diagramSwitches = countDiagramSwitchControls(snapshot);
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, diagramSwitches > 0, diagramSwitches + " ceiling switches exist");
        // Full coverage means the switch count is at least the number of DiagramZone constants.
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, diagramSwitches >= DiagramZone.values().length, "All diagram zones have cockpit switches");
        // The returned y is ignored because nothing is drawn after the last status row.
        drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, findFlipPreventionControl(snapshot) != null, "Flip Prevention safety switch exists");
    }

    /**
     * Every view returns a fixed three-line list, and drawHelpLine wraps each line to the box
     * width.
     */
    private List<String> helpLinesForActiveView() {
        return switch (activeView) {
            case TEMPLATE -> List.of(
                    "1. Put linked propeller/wheel-mount and governor cards in the rack.",
                    "2. Press Apply Zeppelin to create aircraft controls.",
                    "3. Go to Ship, arm output, then test thrust and yaw gently."
            );
            case DEVICES -> List.of(
                    "1. Select a detected device row.",
                    "2. Rename it to aircraft language, such as left lift prop.",
                    "3. Use Category only when the detected type is wrong."
            );
            case DIAGRAM -> List.of(
                    "1. Select a detected device, then click a craft zone.",
                    "2. Assign Device creates the matching zone group.",
                    "3. Ship controls and ceiling switches are auto-managed."
            );
            case OTOMOBIL -> List.of(
                    "1. Select a wheel-linked device, then click a truck wheel zone.",
                    "2. Assign Wheel creates matching vehicle groups.",
                    "3. This page locks if the Airship Layout already has assigned zones."
            );
            case SHIP -> List.of(
                    "1. Operate auto-selects Zeplin/Balloon or Ground from populated layouts.",
                    "2. Use Auto, Zeplin, and Ground chips when a hybrid craft needs a manual helm.",
                    "3. Ground keeps wheel modes; Zeplin shows lift, thrust, yaw, and sensor readiness."
            );
            case AUTO_MODE -> List.of(
                    "1. Select Auto Mode for the active route source.",
                    "2. Watch the route map, state, distance, and hazard badges.",
                    "3. Pathfinder systems can be opened or closed from this page."
            );
            case GROUPS -> List.of(
                    "1. Select a group on the left and a device on the right.",
                    "2. Add Device puts that hardware into the group.",
                    "3. Left Thrust and Right Thrust are what yaw uses."
            );
            case CONTROLS -> List.of(
                    "1. Select a cockpit control and a target zone.",
                    "2. Route To Group draws the connection in the schematic.",
                    "3. Output and Scale show beside each connected zone."
            );
            case E_MANUEL -> List.of(
                    "1. Select a propeller or wheel-mount row from the left list.",
                    "2. Watch live RPM, vertical thrust, and horizontal thrust values.",
                    "3. Tilt angle indicates smart/gyro bearing vector offset."
            );
            case LINKED_CONTROLLER -> List.of(
                    "1. Match these six frequency pairs to a Create Linked Controller.",
                    "2. W/S ramp thrust, A/D ramp wheel, Space/Shift ramp levitation.",
                    "3. The interval slider sets how fast controls accumulate."
            );
            case TEST -> List.of(
                    "1. Select a control from the list.",
                    "2. Use the Command Rail to move it without guessing values.",
                    "3. Center returns spring controls to neutral."
            );
        };
    }

    // Wraps the text to maxWidth and returns the y below the last line.
    private int drawHelpLine(GuiGraphics graphics, int x, int y, int maxWidth, String text) {
        String remaining = text;
        // Each pass draws the longest prefix that fits maxWidth and strips leading whitespace from
        // the rest, so a wrapped line does not start with a space. Lines are 12 pixels apart.
        // Empty text draws nothing and returns y + 2.
        while (!remaining.isEmpty()) {
            String line = font.plainSubstrByWidth(remaining, maxWidth);
            graphics.drawString(font, line, x, y, TEXT, false);
            remaining = remaining.substring(line.length()).stripLeading();
            y += 12;
        }
        return y + 2;
    }

    /**
     * A 7×7 square marks the state, green when ready and amber when not, and unready text is
     * dimmed. The text starts at x + 14, so it is cut to maxWidth - 16. Each status row advances y
     * by 13.
     */
    private int drawHelpStatus(GuiGraphics graphics, int x, int y, int maxWidth, boolean ready, String text) {
        int color = ready ? OK_GREEN : WARN;
        graphics.fill(x, y + 2, x + 7, y + 9, color);
        graphics.drawString(font, font.plainSubstrByWidth(text, maxWidth - 16), x + 14, y, ready ? TEXT : DIM, false);
        return y + 13;
    }

        /**
         * Returns true at the first route whose control id matches, whose output type equals
         * outputType exactly, and whose target matches the lower-cased label. A positive sign
         * needs an effective scale above zero and a negative sign one below zero, while 0 accepts
         * any scale. Example: with sign -1, a scale of -0.5 matches but 0.0 does not. A null
         * control always yields false.
         */
        private boolean hasRoute(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry control, String targetLabel, String outputType, int sign) {
            if (control == null) return false;
            String target = targetLabel.toLowerCase(Locale.ROOT);
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId())) continue;
                if (!route.outputType().equals(outputType)) continue;
                if (!routeTargetMatches(route, target)) continue;
                double scale = effectiveRouteScale(route);
                if (sign > 0 && scale <= 0.0D) continue;
                if (sign < 0 && scale >= 0.0D) continue;
                return true;
            }
            return false;
        }

    /**
     * Draws one card per viewport row, starting at the menu's scroll start, stacked 34 pixels
     * apart from topPos + 92; the count header shows visible rows out of 31.
     */
    private void renderCardRack(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int rackX = this.leftPos + 14;
        int visibleRows = this.menu.getVisibleRowCount();
        int viewportRows = this.menu.getRackViewportRows();
        int scrollStart = this.menu.getCardScrollStart();
        // Header text sits at rackX + 126, near the right edge of the 174-pixel rack.
        graphics.drawString(this.font, visibleRows + "/31", rackX + 174 - 48, this.topPos + 56 + 6, MUTED, false);

        for (int visibleIndex = 0; visibleIndex < viewportRows; visibleIndex++) {
            int row = scrollStart + visibleIndex;
            int cardY = this.topPos + 92 + visibleIndex * 34;
            // Row state masks hold one bit per rack row.
            int rowBit = 1 << row;
            boolean linked = (snapshot.redstoneRowMask() & rowBit) != 0;
            boolean duplicated = (snapshot.duplicateRowMask() & rowBit) != 0;
            // Linked rows take their active state from the redstone mask, unlinked rows from the
            // general active mask.
            boolean rowActive = linked
                    ? (snapshot.redstoneActiveRowMask() & rowBit) != 0
                    : (snapshot.activeRowMask() & rowBit) != 0;
            // A linked row counts as resolved exactly when it is active; only unlinked rows
            // consult the resolved mask.
            boolean rowResolved = linked
                    ? rowActive
                    : (snapshot.resolvedRowMask() & rowBit) != 0;
            boolean rowPowered = linked && (snapshot.redstonePoweredRowMask() & rowBit) != 0;
            // Colour priority: linked rows go powered yellow, then resolved green, then active
            // amber, else red; unlinked rows go duplicate red, then resolved, then active, else
            // grey. For example, a linked row that is neither powered nor active is red, while an
            // idle unlinked row is grey.
            int accent = linked
                    ? (rowPowered ? ACCENT : rowResolved ? OK_GREEN : rowActive ? WARN : BAD)
                    : (duplicated ? BAD : rowResolved ? OK_GREEN : rowActive ? WARN : MUTED);
            // The card spans rackX + 10 to rackX + 164, which is the 154 by 29 box the border call
            // repeats.
            graphics.fill(rackX + 10, cardY - 5, rackX + 174 - 10, cardY + 24, rowActive ? CARD_ACTIVE : CARD_BG);
            border(graphics, rackX + 10, cardY - 5, 154, 29, rowResolved ? OK_GREEN : SOFT_BORDER);
            // A 5-pixel accent strip on the card's left edge.
            graphics.fill(rackX + 10, cardY - 5, rackX + 15, cardY + 24, accent);
            // Frames start one pixel up and left of leftPos + 32 and leftPos + 62 so the 18-pixel
            // frame surrounds that point's 16-pixel area.
            renderSlotBackdrop(graphics, this.leftPos + 32 - 1, cardY - 1);
            renderSlotBackdrop(graphics, this.leftPos + 62 - 1, cardY - 1);
            // Badge geometry (rackX + 88, cardY + 2, 42 by 15) is duplicated in
            // handleCardRackClick; both must change together or clicks miss the drawn badge.
            int badgeX = rackX + 88;
            int badgeY = cardY + 2;
            graphics.fill(badgeX, badgeY, badgeX + 42, badgeY + 15, linked ? CARD_ACTIVE : CARD_BG);
            border(graphics, badgeX, badgeY, 42, 15, linked ? accent : SOFT_BORDER);
            graphics.drawCenteredString(this.font, linked ? "LINK" : "CARD", badgeX + 21, badgeY + 4, linked ? TEXT : DIM);
            // Row labels are 1-based, so row 0 shows as R1.
            graphics.drawString(this.font, "R" + (row + 1), rackX + 174 - 34, cardY + 5, accent, false);
        }

        // The scrollbar appears only when there are more rows than the viewport holds.
        if (visibleRows > viewportRows) {
            int barX = rackX + 174 - 8;
            int barY = this.topPos + 92 - 5;
            int barHeight = viewportRows * 34 - 5;
            graphics.fill(barX, barY, barX + 3, barY + barHeight, 0x66071016);
            // Thumb size is proportional with an 18-pixel floor. Example: 4 viewport rows and 10
            // visible rows give barHeight 131 and thumb 131*4/10 = 52; scrollStart 3 gives thumbY
            // = barY + round(3/6 * 79) = barY + 40.
            int thumbHeight = Math.max(18, barHeight * viewportRows / visibleRows);
            int thumbY = barY + (int) Math.round(scrollStart / (double) Math.max(1, visibleRows - viewportRows) * (barHeight - thumbHeight));
            graphics.fill(barX, thumbY, barX + 3, thumbY + thumbHeight, CYAN);
        }
    }

    /**
     * Lays out a 3 by 9 inventory grid of 18-pixel frames from topPos + 428 and a hotbar at topPos
     * + 486, which is 54 pixels of grid plus a 4-pixel gap.
     */
    private void renderInventoryBackdrop(GuiGraphics graphics) {
        int invX = this.leftPos + 27;
        int invY = this.topPos + 428;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                renderSlotBackdrop(graphics, invX + col * 18 - 1, invY + row * 18 - 1);
            }
        }

        int hotbarY = this.topPos + 486;
        // One-pixel divider just above the hotbar, two pixels wider than the 162-pixel row on each
        // side.
        graphics.fill(invX - 2, hotbarY - 5, invX + 162 + 2, hotbarY - 4, SOFT_BORDER);
        for (int col = 0; col < 9; col++) {
            renderSlotBackdrop(graphics, invX + col * 18 - 1, hotbarY - 1);
        }
    }

    /**
     * Shared 18 by 18 frame used for the rack slots and the inventory.
     */
    private void renderSlotBackdrop(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, SLOT_BG);
        border(graphics, x, y, 18, 18, SOFT_BORDER);
    }

    /**
     * Picks the window through visibleStartIndex so the selected device stays on screen; rows are
     * 26 tall on a 30-pixel pitch, and the hover test uses the same 26 pixels so the 4-pixel gaps
     * never count as hovered.
     */
    private void renderDeviceRows(GuiGraphics graphics, List<FccGuiDeviceEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No linked devices yet");
            return;
        }
        // visible can be fewer than visibleRows when the window ends at the list's end.
        int start = visibleStartIndex(selectedDeviceIndex, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - start);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = start + visibleIndex;
            FccGuiDeviceEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedDeviceIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
            renderListRowBase(graphics, x, rowY, width, ROW_H, selected, hovered, entry.resolved() ? OK_GREEN : WARN);
            graphics.drawString(this.font, trimLabel(entry.label(), 24), x + 12, rowY + 6, selected ? TEXT : DIM, false);
            // Category and grouped columns sit at fixed offsets 96 and 48 from the right edge, so
            // the label is cut to 24 characters to leave room.
            graphics.drawString(this.font, entry.categoryLabel(), x + width - 96, rowY + 6, CYAN, false);
            graphics.drawString(this.font, entry.grouped() ? "grouped" : "ungrouped", x + width - 48, rowY + 6, entry.grouped() ? OK_GREEN : WARN, false);
        }
        // The hint goes directly below the last drawn row and reports rows hidden on either side
        // of the window.
        renderOverflowHint(graphics, entries.size(), start, visible, x, y + visible * 30, width);
    }

    /**
     * Same windowing as the device list; the label is cut by pixel width to width - 64 so it
     * cannot run into the device count at width - 44.
     */
    private void renderGroupRows(GuiGraphics graphics, List<FccGuiGroupEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No groups yet");
            return;
        }
        int start = visibleStartIndex(selectedGroupIndex, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - start);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = start + visibleIndex;
            FccGuiGroupEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedGroupIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
            renderListRowBase(graphics, x, rowY, width, ROW_H, selected, hovered, OK_GREEN);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), width - 64), x + 12, rowY + 6, selected ? TEXT : DIM, false);
            graphics.drawString(this.font, entry.deviceCount() + " dev", x + width - 44, rowY + 6, selected ? OK_GREEN : MUTED, false);
        }
        renderOverflowHint(graphics, entries.size(), start, visible, x, y + visible * 30, width);
    }

    /**
     * Each control row has two text lines, the label at +5 and the type at +15, with the route
     * count right-aligned 8 pixels from the edge.
     */
    private void renderControlRows(GuiGraphics graphics, List<FccGuiControlEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No controls yet");
            return;
        }
        int start = visibleStartIndex(selectedControlIndex, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - start);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = start + visibleIndex;
            FccGuiControlEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedControlIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
            renderListRowBase(graphics, x, rowY, width, ROW_H, selected, hovered, WARN);
            String route = entry.routeCount() + " rt";
            int routeX = x + width - this.font.width(route) - 8;
            // The label width follows the measured count text with a 24-pixel floor. Example:
            // width 200 and a 20-pixel "3 rt" give routeX = x + 172 and labelWidth 172 - 12 - 8 =
            // 152.
            int labelWidth = Math.max(24, routeX - (x + 12) - 8);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), labelWidth), x + 12, rowY + 5, selected ? TEXT : DIM, false);
            graphics.drawString(this.font, displayControlType(entry), x + 12, rowY + 15, MUTED, false);
            graphics.drawString(this.font, route, routeX, rowY + 8, selected ? ACCENT : MUTED, false);
        }
        renderOverflowHint(graphics, entries.size(), start, visible, x, y + visible * 30, width);
    }

    /**
     * Same row drawing as renderControlRows, but the caller supplies the first row instead of
     * deriving it from the selection, and a scrollbar replaces the overflow hint.
     */
    private void renderControlRowsFrom(GuiGraphics graphics, List<FccGuiControlEntry> entries, int x, int y, int width, int visibleRows, int start, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No controls yet");
            return;
        }
        // Clamping keeps a stale or out-of-range start from indexing past the list.
        int safeStart = clampScrollStart(start, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - safeStart);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = safeStart + visibleIndex;
            FccGuiControlEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedControlIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
            renderListRowBase(graphics, x, rowY, width, ROW_H, selected, hovered, WARN);
            String route = entry.routeCount() + " rt";
            int routeX = x + width - this.font.width(route) - 8;
            int labelWidth = Math.max(24, routeX - (x + 12) - 8);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), labelWidth), x + 12, rowY + 5, selected ? TEXT : DIM, false);
            graphics.drawString(this.font, displayControlType(entry), x + 12, rowY + 15, MUTED, false);
            graphics.drawString(this.font, route, routeX, rowY + 8, selected ? ACCENT : MUTED, false);
        }
        // The bar sits 6 pixels in from the right edge and is visible*30 - 4 tall, so it ends at
        // the bottom of the last row.
        renderListScrollbar(graphics, x + width - 6, y, 5, visible * 30 - 4, entries.size(), safeStart, visibleRows, WARN);
    }

    /**
     * Group counterpart of renderControlRowsFrom; it uses slightly narrower label and count
     * offsets (58 and 42) than renderGroupRows to make room for the scrollbar.
     */
    private void renderGroupRowsFrom(GuiGraphics graphics, List<FccGuiGroupEntry> entries, int x, int y, int width, int visibleRows, int start, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No groups yet");
            return;
        }
        int safeStart = clampScrollStart(start, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - safeStart);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = safeStart + visibleIndex;
            FccGuiGroupEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedGroupIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
            renderListRowBase(graphics, x, rowY, width, ROW_H, selected, hovered, OK_GREEN);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), width - 58), x + 12, rowY + 6, selected ? TEXT : DIM, false);
            graphics.drawString(this.font, entry.deviceCount() + " dev", x + width - 42, rowY + 6, selected ? OK_GREEN : MUTED, false);
        }
        renderListScrollbar(graphics, x + width - 6, y, 5, visible * 30 - 4, entries.size(), safeStart, visibleRows, OK_GREEN);
    }

    /**
     * Route rows never scroll: they always start at index 0, are 22 tall on a 26-pixel pitch, and
     * compare the selection against the absolute index, so a selected route past visibleRows has
     * no highlighted row.
     */
    private void renderRouteRows(GuiGraphics graphics, List<FccGuiRouteEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No routes yet");
            return;
        }
        int visible = Math.min(visibleRows, entries.size());
        for (int index = 0; index < visible; index++) {
            FccGuiRouteEntry entry = entries.get(index);
            int rowY = y + index * 26;
            boolean selected = index == selectedRouteIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + SMALL_ROW_H;
            renderListRowBase(graphics, x, rowY, width, SMALL_ROW_H, selected, hovered, ACCENT);
            String target = trimLabel(entry.targetLabel(), 18);
            graphics.drawString(this.font, target, x + 10, rowY + 5, selected ? TEXT : DIM, false);
            // Locale.ROOT keeps the decimal point a dot in every client locale; a scale of 0.5
            // prints as "0.50".
            String mode = shortOutput(entry.outputType()) + " " + String.format(Locale.ROOT, "%.2f", entry.scale());
            // Inverted routes are coloured amber instead of yellow.
            graphics.drawString(this.font, this.font.plainSubstrByWidth(mode, width - 92), x + width - 78, rowY + 5, entry.invert() ? WARN : ACCENT, false);
        }
        // With start fixed at 0, the hint can only report rows below.
        renderOverflowHint(graphics, entries.size(), 0, visible, x, y + visible * 26, width);
    }

    /**
     * Draws nothing when everything fits or the height is not positive. Example: total 10, visible
     * 4, height 116 give thumb 46, and start 6 puts the thumb at y + 70, flush with the bottom.
     */
    private void renderListScrollbar(GuiGraphics graphics, int x, int y, int width, int height, int total, int start, int visible, int accent) {
        if (total <= visible || height <= 0) return;
        graphics.fill(x, y, x + width, y + height, 0x66071016);
        int thumbHeight = Math.max(14, height * visible / total);
        int thumbY = y + (int) Math.round(start / (double) Math.max(1, total - visible) * (height - thumbHeight));
        graphics.fill(x, thumbY, x + width, thumbY + thumbHeight, accent);
    }

    /**
     * Fill priority is selected, then hovered, then normal; the border takes the accent only when
     * selected, while the 4-pixel left strip always shows it.
     */
    private void renderListRowBase(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, boolean hovered, int accent) {
        graphics.fill(x, y, x + width, y + height, selected ? CARD_ACTIVE : hovered ? CARD_HOVER : CARD_BG);
        border(graphics, x, y, width, height, selected ? accent : SOFT_BORDER);
        graphics.fill(x, y, x + 4, y + height, accent);
    }

    /**
     * Fixed 42-pixel placeholder box with its message centred horizontally at y + 17.
     */
    private void renderEmptyState(GuiGraphics graphics, int x, int y, int width, String message) {
        graphics.fill(x, y, x + width, y + 42, CARD_BG);
        border(graphics, x, y, width, 42, SOFT_BORDER);
        graphics.drawCenteredString(this.font, message, x + width / 2, y + 17, DIM);
    }

    /**
     * Tile with a 3-pixel accent bar on top, the title at +10 and the value at +28.
     */
    private void renderMetricCard(GuiGraphics graphics, int x, int y, int width, int height, String title, String value, int accent) {
        graphics.fill(x, y, x + width, y + height, CARD_BG);
        border(graphics, x, y, width, height, SOFT_BORDER);
        graphics.fill(x, y, x + width, y + 3, accent);
        graphics.drawString(this.font, title, x + 8, y + 10, DIM, false);
        graphics.drawString(this.font, value, x + 8, y + 28, TEXT, false);
    }

    /**
     * Shows at most the first three lines, 12 pixels apart, each cut to the given pixel width.
     */
    private void renderMiniList(GuiGraphics graphics, int x, int y, int width, List<String> lines, int color) {
        int rows = Math.min(3, lines.size());
        for (int index = 0; index < rows; index++) {
            graphics.drawString(this.font, this.font.plainSubstrByWidth(lines.get(index), width), x, y + index * 12, color, false);
        }
    }

    /**
     * Maps min..max linearly onto the width and draws a zero tick, a bar from zero to the value,
     * and a value marker. The 1e-6 span floor avoids dividing by zero when min equals max.
     * Example: min -1, max 1, zero 0, width 100 and value 0.5 give zeroX x + 50 and valueX x + 75,
     * with a green bar between them.
     */
    private void renderValueTrack(GuiGraphics graphics, int x, int y, int width, int height, double value, double min, double max, double zero) {
        graphics.fill(x, y, x + width, y + height, 0xFF0D141C);
        border(graphics, x, y, width, height, SOFT_BORDER);
        double span = Math.max(0.000001D, max - min);
        int zeroX = x + (int) Math.round((zero - min) / span * width);
        int valueX = x + (int) Math.round((value - min) / span * width);
        // Both positions are clamped so out-of-range values pin to the track ends instead of
        // drawing outside it.
        zeroX = Math.max(x, Math.min(x + width, zeroX));
        valueX = Math.max(x, Math.min(x + width, valueX));
        graphics.fill(zeroX, y - 3, zeroX + 1, y + height + 3, MUTED);
        graphics.fill(Math.min(zeroX, valueX), y + 5, Math.max(zeroX, valueX), y + height - 5, valueX >= zeroX ? OK_GREEN : WARN);
        graphics.fill(valueX - 2, y + 2, valueX + 3, y + height - 2, ACCENT);
    }

    /**
     * A non-positive total draws an empty bar; otherwise the fill is width*value/total in integer
     * maths, clamped to the width. Example: width 40, value 3, total 8 fill 15 pixels.
     */
    private void renderTinyProgress(GuiGraphics graphics, int x, int y, int width, int value, int total, int color) {
        graphics.fill(x, y, x + width, y + 8, 0xFF0D141C);
        border(graphics, x, y, width, 8, SOFT_BORDER);
        graphics.fill(x, y, x + (total <= 0 ? 0 : Math.max(0, Math.min(width, width * value / total))), y + 8, color);
    }

    /**
     * Builds a hint from rows hidden before and after the window. Example: total 10, start 2,
     * visible 4 give "2 above | 4 below"; nothing is drawn when both counts are zero.
     */
    private void renderOverflowHint(GuiGraphics graphics, int total, int start, int visible, int x, int y, int width) {
        int hiddenAbove = Math.max(0, start);
        int hiddenBelow = Math.max(0, total - start - visible);
        if (hiddenAbove <= 0 && hiddenBelow <= 0) return;
        String label = (hiddenAbove > 0 ? hiddenAbove + " above" : "")
                + (hiddenAbove > 0 && hiddenBelow > 0 ? " | " : "")
                + (hiddenBelow > 0 ? hiddenBelow + " below" : "");
        graphics.drawString(this.font, this.font.plainSubstrByWidth(label, width - 8), x + 6, y + 2, MUTED, false);
    }

    /**
     * Handlers run in a fixed order and the first that claims the click wins; help must run first
     * so the overlay blocks everything beneath it, and only unclaimed clicks reach the base slot
     * handling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (handleHelpClick(mouseX, mouseY)) return true;
        if (helpOpen) return true;
        if (handleNavClick(mouseX, mouseY)) return true;
        if (handleCardRackClick(mouseX, mouseY)) return true;
        if (handleViewClick(mouseX, mouseY)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Mirrors the badge geometry from renderCardRack and converts the visible index to the
     * absolute row. Example: scrollStart 2 and a click on the second card toggle row 3 and report
     * "Rack row 4 mode toggled".
     */
    private boolean handleCardRackClick(double mouseX, double mouseY) {
        int rackX = this.leftPos + 14;
        int viewportRows = this.menu.getRackViewportRows();
        int scrollStart = this.menu.getCardScrollStart();
        for (int visibleIndex = 0; visibleIndex < viewportRows; visibleIndex++) {
            int row = scrollStart + visibleIndex;
            int badgeX = rackX + 88;
            int badgeY = this.topPos + 92 + visibleIndex * 34 + 2;
            if (inside(mouseX, mouseY, badgeX, badgeY, 42, 15)) {
                sendToggleRackRowMode(row);
                notice = "Rack row " + (row + 1) + " mode toggled";
                return true;
            }
        }
        return false;
    }

    /**
     * The help button at leftPos + 888, topPos + 6 toggles the overlay; while it is open, the
     * close box at the top right of the 412-pixel panel (leftPos + 638, topPos + 94) closes it.
     */
    private boolean handleHelpClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, this.leftPos + HELP_X, this.topPos + HELP_Y, HELP_SIZE, HELP_SIZE)) {
            helpOpen = !helpOpen;
            return true;
        }
        if (!helpOpen) return false;
        int boxWidth = 412;
        int boxX = this.leftPos + 254;
        int boxY = this.topPos + 86;
        if (inside(mouseX, mouseY, boxX + boxWidth - 28, boxY + 8, 18, 18)) {
            helpOpen = false;
            return true;
        }
        // While help is open, every click is consumed by it.
        return true;
    }

    /**
     * Cell width is (892 - 4*4) / 5 = 175, so cells start 179 pixels apart. Clicking the station
     * that is already active changes nothing but still consumes the click.
     */
    private boolean handleNavClick(double mouseX, double mouseY) {
        int x = this.leftPos + MARGIN;
        int y = this.topPos + NAV_Y;
        int gap = 4;
        int totalWidth = 892;
        int cellWidth = (totalWidth - gap * (WorkStation.values().length - 1)) / WorkStation.values().length;
        WorkStation[] stations = WorkStation.values();
        for (int index = 0; index < stations.length; index++) {
            int cellX = x + index * (cellWidth + gap);
            if (mouseX >= cellX && mouseX < cellX + cellWidth && mouseY >= y && mouseY < y + NAV_H) {
                if (activeStation != stations[index]) {
                    activeStation = stations[index];
                    // Switching station resets to its first view, so the active view never belongs
                    // to another station.
                    activeView = stations[index].defaultView();
                    rememberStation();
                    notice = "";
                    // The notice is cleared and widgets rebuilt only on an actual change, so
                    // repeated clicks do not rebuild anything.
                    rebuildViewWidgets();
                }
                return true;
            }
        }

        // Tabs come from the active station only and share 538 pixels; three views give (538 - 8)
        // / 3 = 176-pixel tabs, and a single view takes the whole width.
        WorkView[] views = activeStation.views;
        int tabStartX = this.leftPos + 198 + 10;
        int tabY = this.topPos + 56 + 21;
        int tabGap = 4;
        int tabTotalWidth = 538;
        int tabWidth = views.length <= 0 ? tabTotalWidth : (tabTotalWidth - tabGap * (views.length - 1)) / views.length;
        for (int index = 0; index < views.length; index++) {
            int tabX = tabStartX + index * (tabWidth + tabGap);
            if (mouseX >= tabX && mouseX < tabX + tabWidth && mouseY >= tabY && mouseY < tabY + 14) {
                if (activeView != views[index]) {
                    activeView = views[index];
                    // The station is recomputed from the chosen view, which keeps the station and
                    // view pair consistent whichever way the view was reached.
                    activeStation = stationForView(activeView);
                    rememberStation();
                    notice = "";
                    rebuildViewWidgets();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The switch covers every WorkView constant, so a new view must get a case here. A false
     * result lets the caller go on with its own click handling.
     */
    private boolean handleViewClick(double mouseX, double mouseY) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        return switch (activeView) {
            case TEMPLATE -> false;
            case DEVICES -> clickDeviceList(snapshot, mouseX, mouseY, leftPos + 198 + 18, topPos + 56 + 42, 522, DEVICE_ROWS);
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
        return clickGroupList(snapshot, mouseX, mouseY, left, top, groupWidth, GROUP_ROWS)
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
            return clickDeviceList(snapshot, mouseX, mouseY, devicesLeft, top, devicesWidth, DEVICE_ROWS);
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
            return clickDeviceList(snapshot, mouseX, mouseY, devicesLeft, top, devicesWidth, DEVICE_ROWS);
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
        if (clickControlListFrom(snapshot, mouseX, mouseY, left, listTop, listWidth, CONTROL_LIST_ROWS, controlScrollStart)) {
            return true;
        }
        if (clickGroupListFrom(snapshot, mouseX, mouseY, left, top + 154 + 18, listWidth, CONTROL_GROUP_ROWS, controlGroupScrollStart)) {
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
        int start = clampScrollStart(controlRouteScrollStart, routes.size(), CONTROL_ROUTE_ROWS);
        int count = Math.min(CONTROL_ROUTE_ROWS, routes.size() - start);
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
            controlScrollStart = scrollStart(controlScrollStart, snapshot.controlEntries().size(), CONTROL_LIST_ROWS, scrollY);
            return true;
        }
        if (inside(mouseX, mouseY, sidebarX, groupsListY, leftColumnWidth, groupsListHeight)) {
            controlGroupScrollStart = scrollStart(controlGroupScrollStart, snapshot.groupEntries().size(), CONTROL_GROUP_ROWS, scrollY);
            return true;
        }
        if (inside(mouseX, mouseY, routeX, controlsListY, routeWidth, 270)) {
            // The route list length comes from selectedRoutes, so it depends on which control is
            // currently selected.
            controlRouteScrollStart = scrollStart(controlRouteScrollStart, selectedRoutes(snapshot).size(), CONTROL_ROUTE_ROWS, scrollY);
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
        int rowHeight = ROW_H;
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
        int rowHeight = ROW_H;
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
        int rowHeight = ROW_H;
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

    // -------------------------------------------------------------------------
    // Controller telemetry subscription
    // -------------------------------------------------------------------------

    private void sendTogglePinnedHud(boolean enabled) {
        // The server flag and the local pin both use the inverse of enabled. Passing true sends
        // false and clears the pin; passing false sends true and pins the controller's block
        // position.
        PacketDistributor.sendToServer(new FccHudSubscriptionPacket(menu.containerId, menu.getController().getBlockPos().asLong(), !enabled));
        FccClientState.pinHud(!enabled ? menu.getController().getBlockPos() : null);
        notice = enabled ? "HUD unpinned" : "HUD pinned";
        rebuildViewWidgets();
    }

    // -------------------------------------------------------------------------
    // Ship controls input
    // -------------------------------------------------------------------------

    private void sendZeroShipLift() {
        // Sets thrust to its neutral value rather than inputMin, so a signed range such as -1..1
        // ends up at its neutral point instead of full reverse. If no thrust control resolves,
        // nothing is sent and notice is left as it was.
        FccGuiControlEntry thrust = resolveShipControls(snapshotOrEmpty()).thrust();
        if (thrust == null) return;
        sendControlValue(thrust, thrust.neutralValue(), false);
        notice = "Ship thrust zeroed";
    }

    private void sendToggleShipSwitch(@Nullable FccGuiControlEntry control) {
        if (control == null) return;
        double current = controlFraction(control);
        // Flips around the midpoint: a control at fraction 0.7 is sent to inputMin, and one at 0.3
        // to inputMax. This makes any slider behave as a two-state switch.
        sendControlValue(control, current >= 0.5D ? control.inputMin() : control.inputMax(), true);
        notice = trimLabel(control.label(), 18) + " toggled";
    }

    private void sendToggleControl(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            notice = "Refresh Cockpit to build Bay Open";
            return;
        }
        sendToggleShipSwitch(control);
    }

    private void sendSetExclusiveVehicleMode(
            @Nullable FccGuiControlEntry selected,
            @Nullable FccGuiControlEntry... others
    ) {
        if (selected == null) {
            notice = "Refresh controls to build vehicle mode switches";
            return;
        }
        // The selected control goes to inputMax and every other control to inputMin. The result is
        // that exactly one of the supplied modes is on.
        sendControlValue(selected, selected.inputMax(), true);
        if (others != null) {
            for (FccGuiControlEntry other : others) {
                // Skips null entries and any entry whose id equals the selected one. This stops a
                // control passed twice from being switched off right after it was switched on.
                if (other == null || other.id().equals(selected.id())) continue;
                sendControlValue(other, other.inputMin(), true);
            }
        }
        // Assigned after the sends so it replaces the generic "Slider value set" text that those
        // sends write.
        notice = trimLabel(selected.label(), 22) + " selected";
    }

    private void sendCycleAutoDriveMode() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        sendSetAutoDriveMode(snapshot, nextAutoDriveMode(snapshot));
    }

    private void sendSetAutoDriveMode(FccGuiSnapshot snapshot, AutoDriveMode mode) {
        // Does nothing if the chosen mode has no target source. The three switches stay exactly as
        // they were.
        if (!autoDriveModeAvailable(snapshot, mode)) {
            notice = "No target source for " + mode.label;
            return;
        }
        FccGuiControlEntry fallback = findControl(snapshot, "Auto Drive Switch");
        FccGuiControlEntry pathfinder = findControl(snapshot, "Pathfinder Auto Drive Switch");
        FccGuiControlEntry navTable = findControl(snapshot, "Nav Table Auto Drive Switch");
        // All three switches are written on every call. OFF therefore drives all three to
        // inputMin, and any other mode turns on one switch and turns off the other two. A switch
        // missing from the snapshot is skipped.
        sendAutoModeSwitchValue(fallback, mode == AutoDriveMode.FALLBACK);
        sendAutoModeSwitchValue(pathfinder, mode == AutoDriveMode.PATHFINDER);
        sendAutoModeSwitchValue(navTable, mode == AutoDriveMode.NAV_TABLE);
        notice = "Auto mode: " + mode.label;
        rebuildViewWidgets();
    }

    private void sendCycleEvadeRadius() {
        FccGuiControlEntry control = findEvadeRadiusControl(snapshotOrEmpty());
        if (control == null) {
            notice = "Refresh controls to build evade radius";
            return;
        }
        double current = control.value();
        double next = AUTO_EVADE_RADIUS_STEPS[0];
        // Uses a 0.5-block tolerance. For a current value of 18, the first step above 18.5 is 24.
        // A value of 20 also goes to 24, and a value of 5 goes to 12.
        for (double step : AUTO_EVADE_RADIUS_STEPS) {
            if (step > current + 0.5D) {
                next = step;
                break;
            }
        }
        // Wraps at the top. With a current value of 36 (or anything at or above 35.5) the next
        // value is 12. A value such as 40 also lands on 12, because no step is larger than 40.5
        // and next keeps its initial value.
        if (current >= AUTO_EVADE_RADIUS_STEPS[AUTO_EVADE_RADIUS_STEPS.length - 1] - 0.5D) {
            next = AUTO_EVADE_RADIUS_STEPS[0];
        }
        sendControlValue(control, next, true);
        notice = String.format(Locale.ROOT, "Evade radius: %.0f blocks", next);
        rebuildViewWidgets();
    }

    private void sendCycleAutoApproachDistance() {
        sendCycleAutoAssistControl(findAutoApproachControl(snapshotOrEmpty()), AUTO_APPROACH_DISTANCE_STEPS, "Approach", "blocks");
    }

    private void sendCycleAutoAnnounceInterval() {
        sendCycleAutoAssistControl(findAutoAnnounceControl(snapshotOrEmpty()), AUTO_ANNOUNCE_INTERVAL_STEPS, "Announce every", "blocks");
    }

    private void sendCycleAutoReverseTime() {
        sendCycleAutoAssistControl(findAutoReverseControl(snapshotOrEmpty()), AUTO_REVERSE_TIME_STEPS, "Reverse time", "seconds");
    }

    /**
     * Shared cycler for the auto-assist settings. It works the same way as the evade-radius cycler
     * but uses a 0.1 tolerance. Example: an approach distance of 150 moves to 200, and 800 wraps
     * to 100.
     */
    private void sendCycleAutoAssistControl(
            @Nullable FccGuiControlEntry control,
            double[] steps,
            String label,
            String unit
    ) {
        if (control == null || steps == null || steps.length == 0) {
            notice = "Refresh controls to build " + label;
            return;
        }
        double current = control.value();
        double next = steps[0];
        for (double step : steps) {
            if (step > current + 0.1D) {
                next = step;
                break;
            }
        }
        // Checked after the loop so that values at or past the last step always wrap to steps[0].
        if (current >= steps[steps.length - 1] - 0.1D) {
            next = steps[0];
        }
        sendControlValue(control, next, true);
        notice = String.format(Locale.ROOT, "%s: %.0f %s", label, next, unit);
        rebuildViewWidgets();
    }

    private void sendTogglePathfinderSystems() {
        // Sends a fixed button id through the container's button-click channel instead of a custom
        // packet. It is silently skipped when there is no game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20_100);
        }
    }

    /**
     * The value is not clamped here. The sent value is always exactly inputMin or inputMax, so it
     * always lies within the control's range.
     */
    private void sendAutoModeSwitchValue(@Nullable FccGuiControlEntry control, boolean enabled) {
        if (control == null) return;
        double val = enabled ? control.inputMax() : control.inputMin();
        sendSetControlValue(control.id(), val, true);
    }

    private void sendMomentaryControl(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            notice = "Refresh Cockpit to build Bomb Drop";
            return;
        }
        // The id is stored before the press is sent, so it is in place once the inputMax value
        // goes out.
        heldMomentaryControlId = control.id();
        sendControlValue(control, control.inputMax(), true);
        notice = trimLabel(control.label(), 18) + " active";
    }

    private void sendControlValue(@Nullable FccGuiControlEntry control, double value, boolean showNotice) {
        if (control == null) return;
        // Keeps the value within the control's declared range. With a range of -1..1, an input of
        // 1.7 is sent as 1 and -3 is sent as -1.
        double clamped = Math.max(control.inputMin(), Math.min(control.inputMax(), value));
        sendSetControlValue(control.id(), clamped, showNotice);
    }

    // -------------------------------------------------------------------------
    // Card scroll
    // -------------------------------------------------------------------------

    private void setCardScrollStart(int nextStart) {
        // The menu may normalize the requested start. The value is read back so the server
        // receives the normalized position, and nothing is sent when that position has not
        // changed.
        int previous = menu.getCardScrollStart();
        menu.setCardScrollStart(nextStart);
        int normalized = menu.getCardScrollStart();
        if (previous == normalized) return;
        if (minecraft != null && minecraft.gameMode != null) {
            // The scroll position is encoded in the button id as 20_000 plus the start index, so a
            // start of 3 sends 20_003.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20_000 + normalized);
        }
    }

    // -------------------------------------------------------------------------
    // Ship drag
    // -------------------------------------------------------------------------

    private void updateShipDrag(double mouseX, double mouseY, boolean precise) {
        if (shipDragControl == null) return;
        // These offsets must match where the ship deck sliders are drawn. If they differ, the
        // pointer position maps to the wrong value.
        int deckX = leftPos + 198;
        int deckY = topPos + 56;
        int sliderX = deckX + 18;
        int sliderY = deckY + 38;
        double value = shipDragControl.value();

        if (shipDrag == ShipDrag.YAW) {
            int yawX = sliderX + 65;
            double delta = Math.max(-46.0D, Math.min(46.0D, mouseX - yawX));
            // The yaw slider's center is at sliderX+65 with 46 px of travel each way. A pointer 23
            // px right of center gives a fraction of 0.75, which is 0.5 on a -1..1 control.
            double fraction = (delta / 46.0D + 1.0D) * 0.5D;
            value = shipDragControl.inputMin() + fraction * (shipDragControl.inputMax() - shipDragControl.inputMin());
        } else if (shipDrag == ShipDrag.LIFT) {
            int liftY = sliderY + 30;
            // The lift bar is 108 px tall and inverted: the top gives inputMax and the bottom
            // gives inputMin. A pointer 27 px below the top gives a ratio of 0.75.
            double ratio = 1.0D - Math.max(0.0D, Math.min(108.0D, mouseY - liftY)) / 108.0D;
            value = shipDragControl.inputMin() + ratio * (shipDragControl.inputMax() - shipDragControl.inputMin());
        } else if (shipDrag == ShipDrag.TRIM) {
            // Trim works like yaw but is centered at sliderX+234 with ±40 px of travel.
            int trimX = sliderX + 234;
            double delta = Math.max(-40.0D, Math.min(40.0D, mouseX - trimX));
            double fraction = (delta / 40.0D + 1.0D) * 0.5D;
            value = shipDragControl.inputMin() + fraction * (shipDragControl.inputMax() - shipDragControl.inputMin());
        }

        // precise decides whether the "Slider value set" notice is written. When shipDrag is NONE,
        // the control's current value is sent again unchanged.
        sendControlValue(shipDragControl, value, precise);
    }

    // -------------------------------------------------------------------------
    // Packet dispatch helpers
    // -------------------------------------------------------------------------

    private void sendSetControlValue(UUID controlId, double value, boolean showNotice) {
        // Written before the packet is built. Callers that set their own notice afterwards replace
        // this text.
        if (showNotice) notice = "Slider value set";
        // Locale.ROOT makes sure the value is always written with a '.' decimal separator, no
        // matter what locale the player uses.
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_CONTROL_VALUE,
                controlId,
                null,
                String.format(Locale.ROOT, "%.4f", value)
        ));
    }

    private void sendSetLinkedControllerInterval(int ticks) {
        // Keeps the interval between 1 and 60 ticks. An input of 0 becomes 1 and 100 becomes 60,
        // and the notice shows the clamped number.
        int clamped = Math.max(1, Math.min(60, ticks));
        notice = "Linked interval " + clamped + " ticks";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_LINKED_CONTROLLER_INTERVAL,
                null, null,
                String.valueOf(clamped)
        ));
    }

    private void sendSetNavTableSpeed(float blocksPerTick) {
        // The speed is sent rounded to two decimals. There is no clamping on the client side.
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_NAV_TABLE_SPEED,
                null, null,
                String.format(Locale.ROOT, "%.2f", blocksPerTick)
        ));
    }

    /**
     * Rounded to three decimals with no client-side range check. Unlike most actions it does not
     * set notice.
     */
    private void sendSetPathfinderLookaheadScale(float scale) {
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_PATHFINDER_LOOKAHEAD_SCALE,
                null, null,
                String.format(Locale.ROOT, "%.3f", scale)
        ));
    }

    private void sendWorkbenchArmToggle() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        // The toggle is decided only by whether the snapshot is OFF. OFF becomes STANDBY, and any
        // other mode, including active flight modes, becomes OFF.
        FlightMode mode = snapshot.mode() == FlightMode.OFF
                ? FlightMode.STANDBY
                : FlightMode.OFF;
        notice = mode == FlightMode.OFF ? "Disarm sent" : "Arm sent";
        // Sends the snapshot's existing nose axis, altitude target, climb rate and descend floor,
        // so arming or disarming leaves those settings as they were.
        PacketDistributor.sendToServer(new FccModeChangePacket(
                menu.containerId,
                mode,
                snapshot.noseAxis(),
                snapshot.targetAlt(),
                snapshot.climbRate(),
                snapshot.descendFloor()
        ));
    }

    // -------------------------------------------------------------------------
    // Zone helpers
    // -------------------------------------------------------------------------

    private @Nullable FccGuiDeviceEntry selectedDevice(FccGuiSnapshot snapshot) {
        // Returns null when there are no devices. Otherwise an index past the end resolves to the
        // last device.
        if (snapshot.deviceEntries().isEmpty()) return null;
        return snapshot.deviceEntries().get(Math.min(selectedDeviceIndex, snapshot.deviceEntries().size() - 1));
    }

    private DiagramZone selectedDiagramZone() {
        DiagramZone[] zones = DiagramZone.values();
        if (zones.length == 0) return null;
        // Clamped at both ends, so any stored index resolves to a real zone.
        return zones[Math.max(0, Math.min(selectedDiagramZoneIndex, zones.length - 1))];
    }

    private OtomobilZone selectedOtomobilZone() {
        OtomobilZone[] zones = OtomobilZone.values();
        if (zones.length == 0) return null;
        return zones[Math.max(0, Math.min(selectedOtomobilZoneIndex, zones.length - 1))];
    }

    private @Nullable FccGuiGroupEntry diagramZoneGroup(FccGuiSnapshot snapshot, DiagramZone zone) {
        int idx = diagramZoneGroupIndex(snapshot, zone);
        return idx < 0 ? null : snapshot.groupEntries().get(idx);
    }

    private int diagramZoneGroupIndex(FccGuiSnapshot snapshot, DiagramZone zone) {
        if (zone == null) return -1;
        List<FccGuiGroupEntry> groups = snapshot.groupEntries();
        for (int i = 0; i < groups.size(); i++) {
            FccGuiGroupEntry group = groups.get(i);
            // An explicit zone key (compared ignoring case) or a label match each counts as a hit.
            // Groups are checked in list order, so the first group that matches either way wins.
            if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) return i;
            if (zone.matches(group.label())) return i;
        }
        return -1;
    }

    private int diagramZoneDeviceCount(FccGuiSnapshot snapshot, DiagramZone zone) {
        FccGuiGroupEntry group = diagramZoneGroup(snapshot, zone);
        return group == null ? 0 : group.deviceCount();
    }

    private @Nullable FccGuiGroupEntry otomobilZoneGroup(FccGuiSnapshot snapshot, OtomobilZone zone) {
        int idx = otomobilZoneGroupIndex(snapshot, zone);
        return idx < 0 ? null : snapshot.groupEntries().get(idx);
    }

    private int otomobilZoneGroupIndex(FccGuiSnapshot snapshot, OtomobilZone zone) {
        if (zone == null) return -1;
        List<FccGuiGroupEntry> groups = snapshot.groupEntries();
        for (int i = 0; i < groups.size(); i++) {
            FccGuiGroupEntry group = groups.get(i);
            // Matches the same way as diagramZoneGroupIndex, but against the vehicle zones.
            if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) return i;
            if (zone.matches(group.label())) return i;
        }
        return -1;
    }

    private int otomobilZoneDeviceCount(FccGuiSnapshot snapshot, OtomobilZone zone) {
        FccGuiGroupEntry group = otomobilZoneGroup(snapshot, zone);
        return group == null ? 0 : group.deviceCount();
    }

    /**
     * Collects the RPM_SCALE routes that target this zone's group. If the resolved thrust control
     * drives one or more of them, only those are returned; otherwise all of the other matching
     * routes are returned.
     */
    private List<FccGuiRouteEntry> otomobilZoneThrottleRoutes(FccGuiSnapshot snapshot, OtomobilZone zone) {
        FccGuiGroupEntry group = otomobilZoneGroup(snapshot, zone);
        if (group == null) return List.of();
        FccGuiControlEntry throttle = resolveShipControls(snapshot).thrust();
        List<FccGuiRouteEntry> preferred = new ArrayList<>();
        List<FccGuiRouteEntry> fallback = new ArrayList<>();
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            if (!route.targetGroupId().equals(group.id()) || !"RPM_SCALE".equals(route.outputType())) continue;
            if (throttle != null && route.controlId().equals(throttle.id())) preferred.add(route);
            else fallback.add(route);
        }
        // For example, a zone with a thrust route and a separate pedal route returns just the
        // thrust route. A zone with only the pedal route returns the pedal route.
        return preferred.isEmpty() ? fallback : preferred;
    }

    private @Nullable FccGuiRouteEntry otomobilZoneThrottleRoute(FccGuiSnapshot snapshot, OtomobilZone zone) {
        List<FccGuiRouteEntry> routes = otomobilZoneThrottleRoutes(snapshot, zone);
        // Returns the first route in snapshot order, or null when the zone has no group or no
        // RPM_SCALE route.
        return routes.isEmpty() ? null : routes.get(0);
    }

    private VehiclePreview vehiclePreview(FccGuiSnapshot snapshot) {
        ShipControls controls = resolveShipControls(snapshot);
        FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);

        // The signed thrust fraction is scaled to ±256 and rounded before being clamped. A
        // half-forward fraction of 0.5 gives 128.
        int forwardRpm = clampVehicleRpm((int) Math.round(controlSignedFraction(controls.thrust()) * 256.0D));
        double yawSignal = controlSignedFraction(controls.yaw());
        // When the invert switch is on, the yaw sign is flipped before the per-wheel steer signals
        // are worked out.
        if (controlFraction(findControl(snapshot, "Steering Invert Switch")) >= 0.5D) {
            yawSignal = -yawSignal;
        }

        // Each 2x4 flag needs its own switch on and the other switch off. With both switches on,
        // neither flag is set and front and rear both stay enabled.
        boolean twoByFourFront = controlFraction(findControl(snapshot, "Drive Mode 2x4 Front Switch")) >= 0.5D
                && controlFraction(findControl(snapshot, "Drive Mode 2x4 Rear Switch")) < 0.5D;
        boolean twoByFourRear = controlFraction(findControl(snapshot, "Drive Mode 2x4 Rear Switch")) >= 0.5D
                && controlFraction(findControl(snapshot, "Drive Mode 2x4 Front Switch")) < 0.5D;
        boolean midAxleActive = controlFraction(findControl(snapshot, "Mid Axle Drive Switch")) >= 0.5D;

        var resolvedMode = resolveVehicleModeRuntime(snapshot);
        VehicleSteerModePreview mode = resolvedMode.mode();
        // A front-only 2x4 mode disables the rear axle, and a rear-only mode disables the front.
        boolean frontEnabled = !twoByFourRear;
        boolean rearEnabled = !twoByFourFront;
        boolean midEnabled = midAxleActive && (frontEnabled || rearEnabled);

        List<VehicleWheelPreview> wheels = new ArrayList<>();
        // Wheels are added in a fixed order: front, mid, rear, with left before right on each
        // axle.
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.FRONT_LEFT_WHEEL, frontEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.FRONT_LEFT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.FRONT_RIGHT_WHEEL, frontEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.FRONT_RIGHT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.MID_LEFT_WHEEL, midEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.MID_LEFT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.MID_RIGHT_WHEEL, midEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.MID_RIGHT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.REAR_LEFT_WHEEL, rearEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.REAR_LEFT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.REAR_RIGHT_WHEEL, rearEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.REAR_RIGHT_WHEEL, mode, yawSignal), telemetry));

        // List.copyOf gives the preview an unmodifiable wheel list.
        return new VehiclePreview(List.copyOf(wheels), resolvedMode.label(), resolvedMode.fromRuntime());
    }

    /**
     * fromRuntime shows whether the mode came from runtime data rather than from switch positions
     * alone.
     */
    private record VehicleModeRuntime(VehicleSteerModePreview mode, String label, boolean fromRuntime) {}

    /**
     * RPM is zero unless a drive input is held, otherwise clamped to ±256, and negated when the
     * zone's throttle route is inverted or missing. For example, a held input with desiredRpm 300
     * and no route gives 256, then -256. Telemetry then replaces both RPM and steer with the
     * wheel's live slot via intAt, passing the local values as the fallback.
     */
    private VehicleWheelPreview buildVehicleWheelPreview(FccGuiSnapshot snapshot,
                                                         OtomobilZone zone,
                                                         boolean anyDown,
                                                         int desiredRpm,
                                                         int steerSignal,
                                                         @Nullable FccTelemetryPacket telemetry) {
        FccGuiRouteEntry route = otomobilZoneThrottleRoute(snapshot, zone);
        int rpm = anyDown ? clampVehicleRpm(desiredRpm) : 0;
        // A missing route counts as inverted, so a wheel with no throttle route previews reverse
        // rotation.
        boolean invert = route == null || route.invert();
        if (invert) {
            rpm = -rpm;
        }
        int telemetryIndex = vehicleTelemetryIndex(zone);
        // Live telemetry, when present, overrides the locally computed values.
        if (telemetry != null) {
            rpm = intAt(telemetry.vehicleWheelRpm(), telemetryIndex, rpm);
            steerSignal = intAt(telemetry.vehicleWheelSteer(), telemetryIndex, steerSignal);
        }
        return new VehicleWheelPreview(zone, rpm, invert, otomobilZoneDeviceCount(snapshot, zone), steerSignal);
    }

    /**
     * Maps each wheel zone to its slot in the telemetry wheel arrays: axles front to rear, left
     * wheel before right, giving slots 0..5.
     */
    private static int vehicleTelemetryIndex(OtomobilZone zone) {
        return switch (zone) {
            case FRONT_LEFT_WHEEL -> 0;
            case FRONT_RIGHT_WHEEL -> 1;
            case MID_LEFT_WHEEL -> 2;
            case MID_RIGHT_WHEEL -> 3;
            case REAR_LEFT_WHEEL -> 4;
            case REAR_RIGHT_WHEEL -> 5;
        };
    }

    /**
     * Live telemetry wins only while the computer is not OFF and reports a non-negative ordinal: 1
     * means all-wheel, 2 means crab, and any other value falls back to front. Otherwise the three
     * steer-mode switch controls are read, each counting as on at a fraction of 0.5 or more. Crab
     * beats all-wheel, which beats front, so two switches on at once resolve to the
     * higher-priority mode, and with none on the result is FRONT.
     */
    private VehicleModeRuntime resolveVehicleModeRuntime(FccGuiSnapshot snapshot) {
        FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
        if (telemetry != null && snapshot.mode() != FlightMode.OFF) {
            int ordinal = telemetry.vehicleSteerModeOrdinal();
            if (ordinal >= 0) {
                VehicleSteerModePreview mode = switch (ordinal) {
                    case 1 -> VehicleSteerModePreview.ALL_WHEEL;
                    case 2 -> VehicleSteerModePreview.CRAB;
                    default -> VehicleSteerModePreview.FRONT;
                };
                return new VehicleModeRuntime(mode, steerModeLabel(mode), true);
            }
        }
        FccGuiControlEntry frontControl = findControl(snapshot, "Steer Mode Front Switch");
        FccGuiControlEntry allWheelControl = findControl(snapshot, "Steer Mode All-Wheel Switch");
        FccGuiControlEntry crabControl = findControl(snapshot, "Steer Mode Crab Switch");
        boolean front = controlFraction(frontControl) >= 0.5D;
        boolean allWheel = controlFraction(allWheelControl) >= 0.5D;
        boolean crab = controlFraction(crabControl) >= 0.5D;
        if (crab) {
            return new VehicleModeRuntime(VehicleSteerModePreview.CRAB, "CRAB", false);
        }
        if (allWheel) {
            return new VehicleModeRuntime(VehicleSteerModePreview.ALL_WHEEL, "4WS", false);
        }
        if (front) {
            return new VehicleModeRuntime(VehicleSteerModePreview.FRONT, "FRONT", false);
        }
        return new VehicleModeRuntime(VehicleSteerModePreview.FRONT, "FRONT", false);
    }

    private static String steerModeLabel(VehicleSteerModePreview mode) {
        return switch (mode) {
            case FRONT -> "FRONT";
            case ALL_WHEEL -> "4WS";
            case CRAB -> "CRAB";
        };
    }

    /**
     * FRONT steers only the front pair. ALL_WHEEL leaves the mid pair straight, turns the front at
     * 85% and counter-steers the rear at 70%. CRAB turns every wheel the same way at 80%. For
     * example, ALL_WHEEL on a rear wheel with steer 0.5 gives -0.35, then round(0.35 × 15) = 5, so
     * -5; FRONT on a front wheel with 0.5 gives round(7.5) = 8.
     */
    private int steerSignalForWheel(OtomobilZone zone, VehicleSteerModePreview mode, double steer) {
        double signed = switch (mode) {
            case FRONT -> switch (zone) {
                case MID_LEFT_WHEEL, MID_RIGHT_WHEEL, REAR_LEFT_WHEEL, REAR_RIGHT_WHEEL -> 0.0D;
                default -> steer;
            };
            case ALL_WHEEL -> switch (zone) {
                case MID_LEFT_WHEEL, MID_RIGHT_WHEEL -> 0.0D;
                case REAR_LEFT_WHEEL, REAR_RIGHT_WHEEL -> -steer * 0.7D;
                default -> steer * 0.85D;
            };
            case CRAB -> steer * 0.8D;
        };
        // Scale to a signed redstone strength in -15..15.
        int signal = Math.max(0, Math.min(15, (int) Math.round(Math.abs(signed) * 15.0D)));
        // Returning early keeps a tiny steer that rounds to zero from carrying a sign.
        if (signal == 0) {
            return 0;
        }
        return signed > 0.0D ? signal : -signal;
    }

    /**
     * Bounds a requested wheel speed to -256..256, so 300 becomes 256 and -400 becomes -256.
     */
    private static int clampVehicleRpm(int rpm) {
        return Math.max(-256, Math.min(256, rpm));
    }

    /**
     * Binding must be 0..7; outside that range both paths index the array directly.
     */
    private static String linkedControllerActionLabel(boolean vehicleMode, int binding) {
        if (!vehicleMode) {
            return LINKED_CONTROLLER_ACTIONS[binding];
        }
        return switch (binding) {
            case 0 -> "Throttle Forward";
            case 1 -> "Throttle Reverse";
            case 2 -> "Steer Left";
            case 3 -> "Steer Right";
            case 4 -> "Mid Axle Toggle";
            case 5 -> "Thrust Lock";
            case 6 -> "Bay Toggle";
            case 7 -> "Drop Hold";
            default -> LINKED_CONTROLLER_ACTIONS[binding];
        };
    }

    /**
     * True as soon as any group with at least one device is tied to an airship diagram zone,
     * either by an exact case-insensitive zone key or by the zone's label match. Empty groups
     * never count, so removing the last device from a zone turns the layout back to unpopulated.
     */
    private boolean isShipDiagramPopulated(FccGuiSnapshot snapshot) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            for (DiagramZone zone : DiagramZone.values()) {
                if (group.deviceCount() <= 0) {
                    continue;
                }
                if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) {
                    return true;
                }
                if (zone.matches(group.label())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Priority order: a manual override first, then hybrid (both layouts populated, no profile
     * chosen), then ground, then airship zones, then the Balloon Zeppelin diagram profile, and
     * finally a default airship helm. So the diagram profile only matters when no zone has
     * devices.
     */
    private OperateProfileState resolveOperateProfile(FccGuiSnapshot snapshot) {
        boolean airshipLayout = isShipDiagramPopulated(snapshot);
        boolean groundLayout = isOtomobilDiagramPopulated(snapshot);
        int airshipDevices = airshipDiagramDeviceCount(snapshot);
        int groundDevices = groundDiagramDeviceCount(snapshot);
        boolean hybrid = airshipLayout && groundLayout;
        if (manualOperateProfile != null) {
            return new OperateProfileState(
                    manualOperateProfile,
                    true,
                    hybrid,
                    airshipDevices,
                    groundDevices,
                    "Manual helm override is active");
        }
        if (hybrid) {
            return new OperateProfileState(
                    null,
                    false,
                    true,
                    airshipDevices,
                    groundDevices,
                    "Hybrid layout detected: both airship and ground zones have assignments");
        }
        if (groundLayout) {
            return new OperateProfileState(
                    OperateProfile.GROUND,
                    false,
                    false,
                    airshipDevices,
                    groundDevices,
                    "Ground Vehicle selected from populated Otomobil wheel zones");
        }
        if (airshipLayout) {
            return new OperateProfileState(
                    OperateProfile.AIRSHIP,
                    false,
                    false,
                    airshipDevices,
                    groundDevices,
                    "Airship zones populated");
        }
        if (snapshot.diagramProfile() == FccDiagramProfile.BALLOON_ZEPPELIN) {
            return new OperateProfileState(
                    OperateProfile.AIRSHIP,
                    false,
                    false,
                    airshipDevices,
                    groundDevices,
                    "Balloon Zeppelin profile selected");
        }
        return new OperateProfileState(
                OperateProfile.AIRSHIP,
                false,
                false,
                airshipDevices,
                groundDevices,
                "Default airship helm");
    }

    /**
     * Sum of per-zone device counts over every airship diagram zone; a device matching several
     * zones is counted once per zone.
     */
    private int airshipDiagramDeviceCount(FccGuiSnapshot snapshot) {
        int total = 0;
        for (DiagramZone zone : DiagramZone.values()) {
            total += diagramZoneDeviceCount(snapshot, zone);
        }
        return total;
    }

    private int groundDiagramDeviceCount(FccGuiSnapshot snapshot) {
        int total = 0;
        for (OtomobilZone zone : OtomobilZone.values()) {
            total += otomobilZoneDeviceCount(snapshot, zone);
        }
        return total;
    }

    /**
     * Same test as isShipDiagramPopulated, but against the ground-vehicle wheel zones.
     */
    private boolean isOtomobilDiagramPopulated(FccGuiSnapshot snapshot) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            for (OtomobilZone zone : OtomobilZone.values()) {
                if (group.deviceCount() <= 0) {
                    continue;
                }
                if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) {
                    return true;
                }
                if (zone.matches(group.label())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Net effect: the airship diagram is editable only while no ground zone is populated, and the
     * ground diagram only while no airship zone is; a hybrid layout locks both.
     */
    private boolean canEditShipDiagram(FccGuiSnapshot snapshot) {
        if (isShipDiagramPopulated(snapshot) && isOtomobilDiagramPopulated(snapshot)) {
            return false;
        }
        return !isOtomobilDiagramPopulated(snapshot);
    }

    private boolean canEditOtomobilDiagram(FccGuiSnapshot snapshot) {
        if (isShipDiagramPopulated(snapshot) && isOtomobilDiagramPopulated(snapshot)) {
            return false;
        }
        return !isShipDiagramPopulated(snapshot);
    }

    /**
     * Vehicle controls need a purely ground layout; a hybrid one disables them.
     */
    private boolean canUseVehicleControls(FccGuiSnapshot snapshot) {
        return isOtomobilDiagramPopulated(snapshot) && !isShipDiagramPopulated(snapshot);
    }

    /**
     * Builds a short zone badge from the display numbers of up to three devices assigned to the
     * zone, comma-separated, with a trailing '+' when more exist. Five matching devices therefore
     * show three numbers and '+', and no match gives an empty string. Devices with no assignment
     * label are skipped.
     */
    private String diagramZoneDeviceNumberLabel(FccGuiSnapshot snapshot, DiagramZone zone) {
        StringBuilder ids = new StringBuilder();
        int shown = 0;
        int total = 0;
        for (FccGuiDeviceEntry device : snapshot.deviceEntries()) {
            if (device.assignmentLabel() == null || !zone.matches(device.assignmentLabel())) {
                continue;
            }
            total++;
            if (shown >= 3) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(device.displayNumber());
            shown++;
        }
        if (total > shown) {
            ids.append('+');
        }
        return ids.toString();
    }

    /**
     * Number of airship zones that have a switch control, found by findDiagramSwitchControl.
     */
    private int countDiagramSwitchControls(FccGuiSnapshot snapshot) {
        int count = 0;
        for (DiagramZone zone : DiagramZone.values()) {
            if (findDiagramSwitchControl(snapshot, zone) != null) {
                count++;
            }
        }
        return count;
    }

    @Nullable
    private FccGuiControlEntry findDiagramSwitchControl(FccGuiSnapshot snapshot, DiagramZone zone) {
        // Two exact spellings are accepted: the zone's own switch label and "Switch " followed by
        // the zone label, both normalized the same way as the control labels.
        String zoneKey = normalizeDiagramToken(zone.switchLabel());
        String prefixedKey = normalizeDiagramToken("Switch " + zone.label);
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.equals(zoneKey) || label.equals(prefixedKey)) {
                return control;
            }
        }
        // The looser second pass runs only after no exact match, so an exact label always wins
        // over an earlier control that merely mentions "switch" and the zone.
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("switch") && zone.matches(control.label())) {
                return control;
            }
        }
        return null;
    }

    /**
     * Picks the first control whose normalized label has "flip" together with "prevent" or
     * "guard"; snapshot order decides ties.
     */
    @Nullable
    private FccGuiControlEntry findFlipPreventionControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("flip") && (label.contains("prevent") || label.contains("guard"))) {
                return control;
            }
        }
        return null;
    }

    /**
     * The first control naming the bomb bay, or a bay with "open" or "door", is taken as the bay
     * control.
     */
    @Nullable
    private FccGuiControlEntry findBayOpenControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("bombbay")
                    || (label.contains("bay") && (label.contains("open") || label.contains("door")))) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccGuiControlEntry findBombSafetyControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("bomb") && (label.contains("safety") || label.contains("arm"))) {
                return control;
            }
            if (label.contains("drop") && label.contains("safety")) {
                return control;
            }
        }
        return null;
    }

    /**
     * Any control with "bomb" and either "drop" or "release" counts; the first in snapshot order
     * is returned.
     */
    @Nullable
    private FccGuiControlEntry findBombDropControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("bomb") && (label.contains("drop") || label.contains("release"))) {
                return control;
            }
        }
        return null;
    }

    /**
     * A control counts as routed only if at least one of its routes reaches a group that currently
     * holds devices; routes to empty or missing groups are ignored, and a null control gives
     * false.
     */
    private boolean hasRoutesForControl(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry control) {
        if (control == null) {
            return false;
        }
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            if (route.controlId().equals(control.id()) && groupDeviceCount(snapshot, route.targetGroupId()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown group IDs yield 0, the same as an empty group.
     */
    private int groupDeviceCount(FccGuiSnapshot snapshot, UUID groupId) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(groupId)) {
                return group.deviceCount();
            }
        }
        return 0;
    }

    /**
     * A device is treated as a redstone link when its normalized category label contains "link".
     */
    private boolean isRedstoneLinkDevice(@Nullable FccGuiDeviceEntry device) {
        return device != null && normalizeDiagramToken(device.categoryLabel()).contains("link");
    }

    /**
     * bayOpen selects which payload group is searched for: true finds the bay-door group, false
     * the drop group. The first match in snapshot order is returned.
     */
    @Nullable
    private FccGuiGroupEntry payloadGroup(FccGuiSnapshot snapshot, boolean bayOpen) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (isPayloadGroup(group, bayOpen)) {
                return group;
            }
        }
        return null;
    }

    private boolean payloadGroupDefined(FccGuiSnapshot snapshot, boolean bayOpen) {
        return payloadGroupDefined(payloadGroup(snapshot, bayOpen));
    }

    private boolean payloadGroupDefined(@Nullable FccGuiGroupEntry group) {
        return group != null && group.deviceCount() > 0;
    }

    /**
     * Shows the device count as links only when the group exists and is non-empty; otherwise it
     * shows "not defined".
     */
    private String payloadGroupState(@Nullable FccGuiGroupEntry group) {
        return payloadGroupDefined(group)
                ? group.deviceCount() + " link"
                : "not defined";
    }

    private boolean isPayloadGroup(FccGuiGroupEntry group, boolean bayOpen) {
        // Label and zone key are joined and normalized together, so the keywords may appear in
        // either field.
        String label = normalizeDiagramToken(group.label() + " " + group.zoneKey());
        if (bayOpen) {
            return label.contains("payloadbay")
                    || label.contains("bombbay")
                    || (label.contains("bay") && label.contains("door"));
        }
        return label.contains("payloaddrop")
                || (label.contains("bomb") && label.contains("drop"));
    }

    /**
     * Clamping to size - 1 keeps a stale index from overrunning a list that shrank since it was
     * set.
     */
    @Nullable
    private FccGuiGroupEntry selectedGroup(FccGuiSnapshot snapshot) {
        if (snapshot.groupEntries().isEmpty()) {
            return null;
        }
        return snapshot.groupEntries().get(Math.min(selectedGroupIndex, snapshot.groupEntries().size() - 1));
    }

    @Nullable
    private FccGuiControlEntry selectedControl(FccGuiSnapshot snapshot) {
        if (snapshot.controlEntries().isEmpty()) {
            return null;
        }
        return snapshot.controlEntries().get(Math.min(selectedControlIndex, snapshot.controlEntries().size() - 1));
    }

    /**
     * Route index is taken within the selected control's routes only, clamped the same way as the
     * other selections.
     */
    @Nullable
    private FccGuiRouteEntry selectedRouteOrNull(FccGuiSnapshot snapshot) {
        List<FccGuiRouteEntry> selectedRoutes = selectedRoutes(snapshot);
        if (selectedRoutes.isEmpty()) {
            return null;
        }
        return selectedRoutes.get(Math.min(selectedRouteIndex, selectedRoutes.size() - 1));
    }

    /**
     * Builds a fresh list of the selected control's routes in snapshot order; it is empty when
     * nothing is selected.
     */
    private List<FccGuiRouteEntry> selectedRoutes(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = selectedControl(snapshot);
        if (control == null) {
            return List.of();
        }

        List<FccGuiRouteEntry> routes = new ArrayList<>();
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            if (control.id().equals(route.controlId())) {
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * Selects the control, resets the route cursor and scrolls both lists so the control sits
     * inside a four-row window. It then moves the group selection to the target of the control's
     * first route; when the control has no routes the group selection stays unchanged.
     */
    private void selectControlAndFirstRoute(FccGuiSnapshot snapshot, FccGuiControlEntry control) {
        for (int index = 0; index < snapshot.controlEntries().size(); index++) {
            if (snapshot.controlEntries().get(index).id().equals(control.id())) {
                selectedControlIndex = index;
                selectedRouteIndex = 0;
                controlScrollStart = visibleStartForIndex(index, snapshot.controlEntries().size(), CONTROL_LIST_ROWS);
                controlRouteScrollStart = 0;
                break;
            }
        }

        List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);
        if (routes.isEmpty()) {
            return;
        }
        UUID targetGroupId = routes.get(0).targetGroupId();
        for (int groupIndex = 0; groupIndex < snapshot.groupEntries().size(); groupIndex++) {
            if (snapshot.groupEntries().get(groupIndex).id().equals(targetGroupId)) {
                selectedGroupIndex = groupIndex;
                controlGroupScrollStart = visibleStartForIndex(
                        groupIndex,
                        snapshot.groupEntries().size(),
                        CONTROL_GROUP_ROWS);
                break;
            }
        }
    }

    /**
     * Returns -1 when the route's target group is absent, so callers can tell a dangling route
     * apart from a group with zero devices.
     */
    private int routeTargetDeviceCount(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(route.targetGroupId())) {
                return group.deviceCount();
            }
        }
        return -1;
    }

    /**
     * A null ID short-circuits to null before the scan.
     */
    @Nullable
    private FccGuiGroupEntry groupById(FccGuiSnapshot snapshot, UUID groupId) {
        if (groupId == null) {
            return null;
        }
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    @Nullable
    private FccGuiControlEntry controlById(FccGuiSnapshot snapshot, UUID controlId) {
        if (controlId == null) {
            return null;
        }
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            if (control.id().equals(controlId)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Sums the signed fraction of every control routed into groups tied to this zone by key or
     * label. Each route is negated once for a negative scale and again for invert, so a route with
     * both stays positive. The total is clamped to -1..1, so two routes at 0.8 give 1.6 and show
     * as 1.0.
     */
    private float diagramZoneSignedActivity(FccGuiSnapshot snapshot, DiagramZone zone) {
        double activity = 0.0D;
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            FccGuiGroupEntry group = groupById(snapshot, route.targetGroupId());
            // Skipped when the target group is gone or is tied to this zone by neither its zone
            // key nor its label.
            if (group == null || !(!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey()) || zone.matches(group.label()))) {
                continue;
            }
            FccGuiControlEntry control = controlById(snapshot, route.controlId());
            if (control == null) {
                continue;
            }
            double routeActivity = controlSignedFraction(control);
            if (route.scale() < 0.0D) {
                routeActivity = -routeActivity;
            }
            if (route.invert()) {
                routeActivity = -routeActivity;
            }
            activity += routeActivity;
        }
        return (float) Math.max(-1.0D, Math.min(1.0D, activity));
    }

    /** Centered bar showing a zone's signed input, with a glowing border when armed. */
    private void renderZoneActivity(GuiGraphics graphics, int x, int y, int width, int height, float signed, boolean armed, float ripple) {
        float magnitude = Math.abs(signed);
        // Inputs under 2% of full deflection draw nothing at all, not even the centre tick.
        if (magnitude < 0.02F) {
            return;
        }
        // Half the width less a 4 px margin, at least 2. For example, width 40 gives span 16, so
        // magnitude 0.5 gives a bar 8 px long.
        int span = Math.max(2, width / 2 - 4);
        int mid = x + width / 2;
        int len = Math.max(1, Math.round(magnitude * span));
        int color = signed >= 0.0F ? OK_GREEN : WARN;
        // The bar grows right of centre for positive input and left for negative. It is drawn at
        // alpha 255 when armed and 120 when disarmed.
        graphics.fill(mid, y + 2, signed >= 0.0F ? mid + len : mid - len, y + 4, withAlpha(color, armed ? 255 : 120));
        graphics.fill(mid, y + 1, mid + 1, y + 5, withAlpha(TEXT, armed ? 255 : 120));
        if (armed) {
            // Glow alpha rises with deflection and ripple. For example, magnitude 1 with ripple 1
            // gives 50 + 110 + 40 = 200; larger sums are capped at 255.
            int glow = Math.min(255, (int) (50.0F + 110.0F * magnitude + ripple * 40.0F));
            border(graphics, x - 1, y - 1, width + 2, height + 2, withAlpha(color, glow));
        }
    }

    /** The armed/safe state chip; its border pulses green while LIVE. */
    private void renderBoardArmedChip(GuiGraphics graphics, int left, int top, boolean armed, float ripple) {
        int width = 40;
        graphics.fill(left, top, left + width, top + 12, 0xCC0D141C);
        // While armed, border alpha is 140 + ripple × 80, so ripple 0.5 gives 180.
        border(graphics, left, top, width, 12, armed ? withAlpha(OK_GREEN, 140 + (int) (ripple * 80.0F)) : SOFT_BORDER);
        graphics.drawCenteredString(font, armed ? "LIVE" : "SAFE", left + width / 2, top + 2, armed ? OK_GREEN : DIM);
        addTooltipHotspot(left, top, width, 12,
                Component.literal(armed ? "Armed: zones show live activity" : "Disarmed").withStyle(armed ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                Component.literal(armed ? "Bars and glow track what the cockpit is commanding." : "Deflected controls show a dim preview bar; arm the FCC to go live.").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Runs two passes. The first checks every needle, in order, for a case-insensitive exact label
     * match; only then does the second try substring matches. So with needles "Yaw Wheel", "Yaw",
     * a control labelled exactly "Yaw" beats one labelled "Yaw Wheel Aux". Returns null when
     * nothing matches, including when the list is empty.
     */
    @Nullable
    private FccGuiControlEntry findControl(FccGuiSnapshot snapshot, String... needles) {
        for (String needle : needles) {
            for (FccGuiControlEntry control : snapshot.controlEntries()) {
                if (control.label().equalsIgnoreCase(needle)) {
                    return control;
                }
            }
        }
        for (String needle : needles) {
            String lower = needle.toLowerCase(Locale.ROOT);
            for (FccGuiControlEntry control : snapshot.controlEntries()) {
                if (control.label().toLowerCase(Locale.ROOT).contains(lower)) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Order matters. Yaw is resolved first, then thrust, which excludes yaw, then trim, which
     * excludes both. This keeps one control from filling two roles.
     */
    private ShipControls resolveShipControls(FccGuiSnapshot snapshot) {
        FccGuiControlEntry yaw = this.findControl(snapshot, "Yaw Wheel", "Yaw");
        if (yaw == null) {
            yaw = this.findDifferentialYawControl(snapshot);
        }

        FccGuiControlEntry thrust = this.findControl(snapshot, "Thrust Lever", "Throttle", "Main Thrust", "Thrust");
        // A label such as "Yaw Thrust" matches both searches. In that case the yaw claim wins and
        // thrust falls back to the route search.
        if (sameControl(thrust, yaw)) {
            thrust = null;
        }
        if (thrust == null) {
            thrust = this.findThrustRouteControl(snapshot, yaw);
        }

        FccGuiControlEntry trim = this.findControl(snapshot, "Levitation Dial", "Levitation", "Fin Trim", "Trim");
        if (sameControl(trim, yaw) || sameControl(trim, thrust)) {
            trim = null;
        }
        if (trim == null) {
            trim = this.findTrimRouteControl(snapshot, yaw, thrust);
        }
        return new ShipControls(thrust, yaw, trim);
    }

    /**
     * Picks the first control whose RPM routes drive a left-looking target and a right-looking
     * target in opposite directions. For example, "Left Prop" at scale 1 plus "Right Prop" at
     * scale 1 with invert set (effective -1) qualifies.
     */
    @Nullable
    private FccGuiControlEntry findDifferentialYawControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            boolean leftPositive = false;
            boolean leftNegative = false;
            boolean rightPositive = false;
            boolean rightNegative = false;
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId()) || !isRpmRoute(route)) {
                    continue;
                }
                double scale = effectiveRouteScale(route);
                // Zero-scale routes set no direction flag, so they can neither qualify nor
                // disqualify a control.
                if (Math.abs(scale) < 0.000001D) {
                    continue;
                }
                // A label can look both left and right at once; then both sides' flags are set
                // from the same route.
                if (looksLeftLabel(route.targetLabel())) {
                    leftPositive |= scale > 0.0D;
                    leftNegative |= scale < 0.0D;
                }
                if (looksRightLabel(route.targetLabel())) {
                    rightPositive |= scale > 0.0D;
                    rightNegative |= scale < 0.0D;
                }
            }
            if ((leftPositive && rightNegative) || (leftNegative && rightPositive)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Picks the first unclaimed control whose RPM routes to prop-like targets all push positive.
     * Lift-labelled targets are skipped first, so a route to "Left Lift" is ignored even though it
     * looks left.
     */
    @Nullable
    private FccGuiControlEntry findThrustRouteControl(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry yaw) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            if (sameControl(control, yaw)) {
                continue;
            }
            boolean positive = false;
            boolean negative = false;
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId()) || !isRpmRoute(route) || looksLiftLabel(route.targetLabel())) {
                    continue;
                }
                if (looksPropLabel(route.targetLabel())) {
                    double scale = effectiveRouteScale(route);
                    positive |= scale > 0.0D;
                    negative |= scale < 0.0D;
                }
            }
            // At least one positive prop route and no negative one are required. A control mixing
            // signs, such as a differential yaw, is rejected.
            if (positive && !negative) {
                return control;
            }
        }
        return null;
    }

    /**
     * Any unclaimed control counts as trim once one of its routes, of any output type, reaches a
     * lift-like target or has an ANGLE_ output type.
     */
    @Nullable
    private FccGuiControlEntry findTrimRouteControl(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry yaw, @Nullable FccGuiControlEntry thrust) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            if (sameControl(control, yaw) || sameControl(control, thrust)) {
                continue;
            }
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId())) {
                    continue;
                }
                if (looksLiftLabel(route.targetLabel()) || route.outputType().startsWith("ANGLE_")) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when either side is null, so two missing controls are never treated as the
     * same control.
     */
    private static boolean sameControl(@Nullable FccGuiControlEntry a, @Nullable FccGuiControlEntry b) {
        return a != null && b != null && a.id().equals(b.id());
    }

    private static boolean isRpmRoute(FccGuiRouteEntry route) {
        return route.outputType().equals("RPM_DELTA") || route.outputType().equals("RPM_SCALE");
    }

    /**
     * Folds the invert flag into the sign. For example, scale 0.5 with invert set gives -0.5.
     */
    private static double effectiveRouteScale(FccGuiRouteEntry route) {
        return route.scale() * (route.invert() ? -1.0D : 1.0D);
    }

    /**
     * Needles naming a side use the looser side tests, so the needle "left" also matches "Port
     * Prop". Any other needle is a plain case-insensitive substring test.
     */
    private static boolean routeTargetMatches(FccGuiRouteEntry route, String needle) {
        String lower = needle.toLowerCase(Locale.ROOT);
        if (lower.contains("left")) {
            return looksLeftLabel(route.targetLabel());
        }
        if (lower.contains("right")) {
            return looksRightLabel(route.targetLabel());
        }
        return route.targetLabel().toLowerCase(Locale.ROOT).contains(lower);
    }

    private static boolean looksLeftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("left") || lower.contains("lft") || lower.contains("port");
    }

    private static boolean looksRightLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("right") || lower.contains("rght") || lower.contains("rgt") || lower.contains("starboard");
    }

    private static boolean looksLiftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("lift") || lower.contains("levitat") || lower.contains("hover");
    }

    /**
     * Every left- or right-looking label also counts as a prop, whatever else it names.
     */
    private static boolean looksPropLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return looksLeftLabel(label)
                || looksRightLabel(label)
                || lower.contains("prop")
                || lower.contains("thrust")
                || lower.contains("trst")
                || lower.contains("engine")
                || lower.contains("motor")
                || lower.contains("rpm");
    }

    /**
     * Maps the value into 0..1 of the input range and clamps it. The span floor avoids dividing by
     * zero when min equals max. For example, min -10, max 10, value 5 gives 15 / 20 = 0.75.
     */
    private static double controlFraction(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            return 0.0D;
        }
        double span = Math.max(0.000001D, control.inputMax() - control.inputMin());
        return Math.max(0.0D, Math.min(1.0D, (control.value() - control.inputMin()) / span));
    }

    /**
     * Scales each side of neutral by its own span, so an off-centre neutral still reaches ±1 at
     * both ends. For example, with min 0, max 100 and neutral 20, value 60 gives 40 / 80 = 0.5 and
     * value 10 gives -(10 / 20) = -0.5.
     */
    private static double controlSignedFraction(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            return 0.0D;
        }
        double min = control.inputMin();
        double max = control.inputMax();
        double neutral = control.neutralValue();
        if (control.value() >= neutral) {
            double positiveSpan = Math.max(0.000001D, max - neutral);
            return Math.max(0.0D, Math.min(1.0D, (control.value() - neutral) / positiveSpan));
        }
        double negativeSpan = Math.max(0.000001D, neutral - min);
        return -Math.max(0.0D, Math.min(1.0D, (neutral - control.value()) / negativeSpan));
    }

    private static String formatControlValue(@Nullable FccGuiControlEntry control) {
        return control == null ? "--" : String.format(Locale.ROOT, "%.2f", control.value());
    }

    private static String displayControlType(FccGuiControlEntry control) {
        return switch (control.widgetType()) {
            case "WHEEL" -> "Wheel Control";
            case "LEVER" -> "Lever Control";
            case "DIAL" -> "Dial Control";
            case "TOGGLE" -> "Aircraft Switch";
            case "BUTTON" -> "Custom Button";
            default -> "Cockpit Control";
        };
    }

    private static boolean inside(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    private static double distanceSq(double mouseX, double mouseY, int centerX, int centerY) {
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        return dx * dx + dy * dy;
    }

    /**
     * Interpolates each RGB channel linearly, with t clamped to 0..1. The alpha bytes of the
     * inputs are dropped and the result is always opaque. For example, black to white at t 0.5
     * gives 0xFF808080.
     */
    private static int mixColor(int a, int b, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        int aR = (a >> 16) & 255;
        int aG = (a >> 8) & 255;
        int aB = a & 255;
        int bR = (b >> 16) & 255;
        int bG = (b >> 8) & 255;
        int bB = b & 255;
        int red = Math.round(aR + (bR - aR) * clamped);
        int green = Math.round(aG + (bG - aG) * clamped);
        int blue = Math.round(aB + (bB - aB) * clamped);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static int telemetryBindingCount(@Nullable FccTelemetryPacket telemetry) {
        if (telemetry == null) {
            return 0;
        }
        // A negative count from the packet is treated as zero bindings.
        return Math.max(0, telemetry.propBoundCount());
    }

    /**
     * A null array or an out-of-range index returns the fallback instead of throwing.
     */
    private static int intAt(@Nullable int[] values, int index, int fallback) {
        return values != null && index >= 0 && index < values.length ? values[index] : fallback;
    }

    private static float floatAt(@Nullable float[] values, int index, float fallback) {
        if (values == null || index < 0 || index >= values.length) {
            return fallback;
        }
        float value = values[index];
        // NaN and infinite entries also fall back, so they never reach string formatting or
        // drawing.
        return Float.isFinite(value) ? value : fallback;
    }

    private static boolean isGyroBinding(@Nullable FccTelemetryPacket telemetry, int index) {
        // The index is capped below 32 because gyroMask is a 32-bit int and Java masks the shift
        // distance, so 1 << 32 would test bit 0 again.
        return telemetry != null && index >= 0 && index < 32 && (telemetry.gyroMask() & (1 << index)) != 0;
    }

    private static String oneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String signed1(float value) {
        // Always prints a sign. For example, 2.5 prints as "+2.5" and -0.04 as "-0.0".
        return String.format(Locale.ROOT, "%+.1f", value);
    }

    /**
     * A gyro binding always wins. Otherwise the first device whose displayNumber equals the row
     * supplies its category, upper-cased and cut to 6 characters; for example, "Propeller" becomes
     * "PROPEL". A blank or null category, or no matching device, gives "PROP".
     */
    private String emanuelRowTypeLabel(FccGuiSnapshot snapshot, int row, boolean gyro) {
        if (gyro) {
            return "GYRO";
        }
        for (FccGuiDeviceEntry device : snapshot.deviceEntries()) {
            if (device.displayNumber() == row) {
                String category = device.categoryLabel();
                if (category == null || category.isBlank()) {
                    break;
                }
                String upper = category.toUpperCase(Locale.ROOT);
                return upper.length() <= 6 ? upper : upper.substring(0, 6);
            }
        }
        return "PROP";
    }

    /**
     * Only the first device with a matching displayNumber decides; later devices with the same
     * number are ignored.
     */
    private boolean isWheelMountRow(FccGuiSnapshot snapshot, int row) {
        for (FccGuiDeviceEntry device : snapshot.deviceEntries()) {
            if (device.displayNumber() == row) {
                return "WHEEL".equalsIgnoreCase(device.categoryLabel());
            }
        }
        return false;
    }

    /**
     * Brings every stored index back into range after list sizes change. An empty list leaves its
     * index at 0, so readers must still check the list before indexing.
     */
    private void clampSelections(FccGuiSnapshot snapshot) {
        this.selectedDeviceIndex = clampIndex(this.selectedDeviceIndex, snapshot.deviceEntries().size());
        this.selectedGroupIndex = clampIndex(this.selectedGroupIndex, snapshot.groupEntries().size());
        this.selectedDiagramZoneIndex = clampIndex(this.selectedDiagramZoneIndex, DiagramZone.values().length);
        this.selectedOtomobilZoneIndex = clampIndex(this.selectedOtomobilZoneIndex, OtomobilZone.values().length);
        this.selectedControlIndex = clampIndex(this.selectedControlIndex, snapshot.controlEntries().size());
        this.selectedRouteIndex = clampIndex(this.selectedRouteIndex, this.selectedRoutes(snapshot).size());
        // The Emanuel index follows the telemetry for this menu's container id, which may be
        // absent; absent telemetry clamps the index to 0.
        int bindingCount = telemetryBindingCount(FccClientState.telemetryFor(this.menu.containerId));
        this.selectedEmanuelIndex = clampIndex(this.selectedEmanuelIndex, bindingCount);
        this.controlScrollStart = clampScrollStart(this.controlScrollStart, snapshot.controlEntries().size(), CONTROL_LIST_ROWS);
        this.controlGroupScrollStart = clampScrollStart(this.controlGroupScrollStart, snapshot.groupEntries().size(), CONTROL_GROUP_ROWS);
        this.controlRouteScrollStart = clampScrollStart(this.controlRouteScrollStart, this.selectedRoutes(snapshot).size(), CONTROL_ROUTE_ROWS);
    }

    private static int clampIndex(int index, int size) {
        return size <= 0 ? 0 : Math.max(0, Math.min(index, size - 1));
    }

    /**
     * Moves exactly one row per scroll event whatever the delta's size. A positive delta lowers
     * the start, so a start of 3 becomes 2.
     */
    private static int scrollStart(int current, int size, int visible, double scrollDelta) {
        return clampScrollStart(current - (int) Math.signum(scrollDelta), size, visible);
    }

    /**
     * The largest start keeps the window full. For example, size 10 with 4 visible allows starts 0
     * to 6.
     */
    private static int clampScrollStart(int start, int size, int visible) {
        if (size <= visible) {
            return 0;
        }
        return Math.max(0, Math.min(start, size - visible));
    }

    /**
     * Centres the window on the index where possible. For example, index 7, size 10, visible 5
     * gives 7 − 2 = 5, which is also the maximum start.
     */
    private static int visibleStartForIndex(int index, int size, int visible) {
        if (size <= visible) {
            return 0;
        }
        return Math.max(0, Math.min(clampIndex(index, size) - visible / 2, size - visible));
    }

    /**
     * Same centring as visibleStartForIndex, with the selected value clamped inline.
     */
    private static int visibleStartIndex(int selected, int size, int rows) {
        if (size <= rows) {
            return 0;
        }
        return Math.max(0, Math.min(Math.max(0, Math.min(selected, size - 1)) - rows / 2, size - rows));
    }

    private static String trimLabel(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        // Over-long values keep maxChars − 2 characters plus "..", so the result is exactly
        // maxChars long. For example, "Starboard" at 6 gives "Star..".
        return value.length() <= maxChars ? value : value.substring(0, Math.max(0, maxChars - 2)) + "..";
    }

    /**
     * Lower-cases the value and keeps only letters and digits. For example, "Left-Prop 2" becomes
     * "leftprop2". Character.isLetterOrDigit also keeps non-ASCII letters.
     */
    private static String normalizeDiagramToken(String value) {
        if (value == null) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 and replaces the colour's top byte; RGB is kept.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private String routeInvertButtonLabel(FccGuiSnapshot snapshot, @Nullable FccGuiRouteEntry route) {
        if (route == null) {
            return "Direction";
        }
        if (isOtomobilWheelRpmRoute(snapshot, route)) {
            // For these wheel RPM routes, the inverted state reads "Wheel Direction" and the plain
            // state reads "Direction: Normal".
            return route.invert() ? "Wheel Direction" : "Direction: Normal";
        }
        return route.invert() ? "Direction: Inverted" : "Direction: Normal";
    }

    private String routeDirectionSuffix(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        // For these wheel RPM routes the suffix appears only when invert is off. For every other
        // route it appears only when invert is on.
        if (isOtomobilWheelRpmRoute(snapshot, route)) {
            return route.invert() ? "" : " | Normal";
        }
        return route.invert() ? " | Inverted" : "";
    }

    /**
     * Only RPM_SCALE routes qualify. The first group whose id equals the route's targetGroupId
     * decides, by its zone key.
     */
    private static boolean isOtomobilWheelRpmRoute(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        if (route == null || !"RPM_SCALE".equals(route.outputType())) {
            return false;
        }
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(route.targetGroupId())) {
                return isOtomobilWheelZoneKey(group.zoneKey());
            }
        }
        return false;
    }

    private static boolean isOtomobilWheelZoneKey(String zoneKey) {
        if (zoneKey == null || zoneKey.isBlank()) {
            return false;
        }
        for (OtomobilZone zone : OtomobilZone.values()) {
            // Zone keys are compared without regard to case.
            if (zone.key.equalsIgnoreCase(zoneKey)) {
                return true;
            }
        }
        return false;
    }

    private static String shortOutput(String outputType) {
        if (outputType == null) {
            return "Output";
        }
        return switch (outputType) {
            case "RPM_DELTA" -> "RPM+";
            case "RPM_SCALE" -> "RPM%";
            case "ANGLE_TARGET" -> "Angle";
            case "ANGLE_OFFSET" -> "Tilt";
            case "SIGNAL_LEVEL" -> "Signal";
            case "TOGGLE_STATE" -> "Gate";
            case "PULSE_EVENT" -> "Pulse";
            // Output types not listed are shown unchanged.
            default -> outputType;
        };
    }

    private static int routeTone(FccGuiRouteEntry route) {
        return switch (route.outputType()) {
            case "RPM_DELTA", "RPM_SCALE" -> CYAN;
            case "ANGLE_TARGET", "ANGLE_OFFSET" -> OK_GREEN;
            case "SIGNAL_LEVEL" -> BAD;
            case "TOGGLE_STATE" -> ACCENT;
            case "PULSE_EVENT" -> WARN;
            default -> DIM;
        };
    }

    private static String routeEffectLabel(FccGuiRouteEntry route) {
        double scale = effectiveRouteScale(route);
        // Negative values get their minus sign from the format and zero gets no sign. For example,
        // RPM_SCALE 0.5 inverted gives "RPM% -0.50".
        String sign = scale > 0.0D ? "+" : "";
        return shortOutput(route.outputType()) + " " + sign + String.format(Locale.ROOT, "%.2f", scale);
    }

    /**
     * For wheel RPM routes the raw scale is shown without applying invert, and " NORM" is appended
     * when invert is off.
     */
    private String routeEffectLabel(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        if (isOtomobilWheelRpmRoute(snapshot, route)) {
            String sign = route.scale() > 0.0D ? "+" : "";
            return shortOutput(route.outputType()) + " "
                    + sign + String.format(Locale.ROOT, "%.2f", route.scale())
                    + (route.invert() ? "" : " NORM");
        }
        return routeEffectLabel(route);
    }

    private static String routeSentence(FccGuiControlEntry control, FccGuiRouteEntry route) {
        // The comparison binds tighter than ^, so direction is (scale < 0) XOR invert. A zero
        // scale with invert set therefore counts as negative.
        boolean negative = route.scale() < 0.0D ^ route.invert();
        String verb = switch (route.outputType()) {
            case "RPM_DELTA" -> negative ? "reduces" : "adds";
            case "RPM_SCALE" -> "feeds";
            case "ANGLE_TARGET", "ANGLE_OFFSET" -> negative ? "tilts back" : "tilts";
            case "SIGNAL_LEVEL" -> "signals";
            case "TOGGLE_STATE" -> "switches";
            case "PULSE_EVENT" -> "pulses";
            default -> "drives";
        };
        // For example, "Throttle adds Left Prop (RPM+)".
        return control.label() + " " + verb + " " + route.targetLabel() + " (" + shortOutput(route.outputType()) + ")";
    }

    private static String testStateText(FccGuiSnapshot snapshot) {
        // States 1 to 3 describe a surface test. Any other ordinal shows the binding summary.
        return switch (snapshot.calStateOrdinal()) {
            case 1 -> "Test running " + snapshot.calProgressPercent() + "%";
            case 2 -> "Surface test complete";
            case 3 -> "Surface test aborted";
            default -> {
                // Counts the set bits in the redstone row mask; each set bit is reported as one
                // live link row.
                int linksLive = Integer.bitCount(snapshot.redstoneActiveRowMask());
                String rows = snapshot.resolvedBindingCount() + "/" + snapshot.boundRowCount() + " card rows";
                yield linksLive > 0 ? rows + ", " + linksLive + " link rows live" : rows + " live";
            }
        };
    }

    /**
     * Returns the warning to show this frame and refreshes the latch. Example in E_MANUEL: warning
     * "X" seen at t=1000 sets the deadline to 5000. At t=3000 with no warning, "X" is still
     * returned. At t=5001 the latch is cleared and "" is returned. In any other view the deadline
     * is 1200 ms, but the latched text is never returned, so the warning disappears on the first
     * frame without one.
     */
    private String effectiveWarning(FccGuiSnapshot s)
    {
        String current = s.lastWarning();
        // A null or empty server warning falls back to the duplicate-row message whenever any bit
        // of duplicateRowMask is set. Otherwise there is no warning.
        if (current == null || current.isEmpty())
            current = s.duplicateRowMask() != 0 ? "Duplicate propeller/governor rows disabled" : "";
        if (!current.isEmpty())
        {
            latchedWarning = current;
            // The latch length is chosen from the view active when the warning arrives. Every
            // frame that still has a warning pushes the deadline forward again.
            warningLatchUntilMs = System.currentTimeMillis() + (activeView == WorkView.E_MANUEL ? 4000L : 1200L);
            return current;
        }
        if (activeView == WorkView.E_MANUEL && !latchedWarning.isEmpty()
                && System.currentTimeMillis() <= warningLatchUntilMs)
            return latchedWarning;
        // This is only reached when nothing was returned above. Inside the E_MANUEL window the
        // early return keeps the latch, and here it is dropped once the deadline has passed.
        if (System.currentTimeMillis() > warningLatchUntilMs)
            latchedWarning = "";
        return "";
    }

    /**
     * Builds one string from the mode, counts, masks, calibration, linked-controller and
     * pathfinder fields, plus every device, group, control and route entry, in list order. Two
     * snapshots give equal strings when all these fields are equal. Fields not appended, such as
     * lastWarning or availableSensors, never change the result.
     */
    private static String workbenchSignature(FccGuiSnapshot s)
    {
        StringBuilder b = new StringBuilder();
        b.append(s.mode()).append('|').append(s.deviceCount()).append('|').append(s.groupCount()).append('|');
        b.append(s.controlCount()).append('|').append(s.ungroupedDeviceCount()).append('|').append(s.calStateOrdinal()).append('|');
        b.append(s.calProgressPercent()).append('|').append(s.redstoneRowMask()).append('|').append(s.redstoneActiveRowMask()).append('|');
        b.append(s.redstonePoweredRowMask()).append('|').append(s.linkedControllerConfiguredMask()).append('|');
        b.append(s.linkedControllerInputMask()).append('|').append(s.linkedControllerSignalPack()).append('|');
        b.append(s.linkedControllerRampIntervalTicks()).append('|').append(s.pathfinderSystemsEnabled()).append('|');
        b.append(s.pathfinderComputerPos()).append('|');
        b.append(s.pathfinderRouteStatus()).append('|');
        b.append('|');
        // Entry fields are separated by ':' and entries end with ';'. Each list is closed by a '|'
        // so the four lists stay apart.
        for (FccGuiDeviceEntry d : s.deviceEntries())
            b.append(d.id()).append(':').append(d.label()).append(':').append(d.categoryLabel()).append(':').append(d.resolved()).append(':').append(d.grouped()).append(';');
        b.append('|');
        for (FccGuiGroupEntry g : s.groupEntries())
            b.append(g.id()).append(':').append(g.label()).append(':').append(g.deviceCount()).append(';');
        b.append('|');
        for (FccGuiControlEntry c : s.controlEntries())
            b.append(c.id()).append(':').append(c.label()).append(':').append(c.widgetType()).append(':').append(c.routeCount()).append(':').append(c.value()).append(':').append(c.inputMin()).append(':').append(c.inputMax()).append(':').append(c.neutralValue()).append(';');
        b.append('|');
        for (FccGuiRouteEntry r : s.routeEntries())
            b.append(r.id()).append(':').append(r.controlId()).append(':').append(r.targetLabel()).append(':').append(r.outputType()).append(':').append(r.scale()).append(':').append(r.invert()).append(';');
        return b.toString();
    }

    /**
     * Never returns null, so callers can read snapshot fields without checking.
     */
    private FccGuiSnapshot snapshotOrEmpty()
    {
        // The snapshot is looked up by this menu's containerId, so a snapshot for another open
        // container is never used here.
        FccGuiSnapshot snapshot = FccClientState.snapshotFor(menu.containerId);
        return snapshot != null ? snapshot : FccClientState.empty();
    }

    /**
     * Returns a new, independent EnumSet. Starting from noneOf and then calling addAll also works
     * when availableSensors is empty, a case where EnumSet.copyOf on a plain Collection would
     * throw.
     */
    private static EnumSet<SensorRequirement> sensorCopy(FccGuiSnapshot s)
    {
        EnumSet<SensorRequirement> out = EnumSet.noneOf(SensorRequirement.class);
        out.addAll(s.availableSensors());
        return out;
    }

    /**
     * Draws a 1-pixel outline inside the box x..x+w, y..y+h. Top and bottom rows span the full
     * width, and the side columns skip the corner rows, so no pixel is filled twice.
     */
    private static void border(GuiGraphics g, int x, int y, int w, int h, int color)
    {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * An empty override, so the default container title and inventory labels are not drawn.
     */
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY)
    {
    }

    /**
     * Draw order matters. Timers and the deferred rebuild run first, then widgets, the FE panel,
     * the help overlay, the item tooltip, and last the hotspot tooltip, so later layers paint over
     * earlier ones.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick)
    {
        // This runs before drawing, so a notice that expires this frame is already empty when
        // drawn.
        updateNoticeTimer();
        // Apply a deferred view rebuild once no edit field is focused and no slider is being dragged.
        if (pendingViewRebuild && !isWorkbenchEditFocused() && !isSliderDragActive())
            rebuildViewWidgets();
        super.render(g, mouseX, mouseY, partialTick);
        // The FE panel sits 6 px right of the container image and 6 px below its top, 110 px wide.
        // A null controller passes null to FeStatusWidget.draw.
        FeStatusWidget.draw(g, this.font,
                this.leftPos + this.imageWidth + 6, this.topPos + 6, 110,
                this.menu.getController() == null ? null : this.menu.getController().feConsumer());
        // Help overlay is drawn above the widgets and below the tooltip;
        // hotspot tooltips are skipped while it is open.
        if (helpOpen)
            renderHelpOverlay(g);
        renderTooltip(g, mouseX, mouseY);
        if (!helpOpen)
            renderHotspotTooltip(g, mouseX, mouseY);
    }

    /** Auto-expire the notice line after ~4 s so it doesn't linger forever. */
    private void updateNoticeTimer()
    {
        // Example: a notice set at t=0 is first seen here and timestamped. A frame at t=4001 with
        // the same text clears it. Replacing the text with a different string restarts the 4000 ms
        // count.
        if (!notice.equals(lastNoticeSeen))
        {
            lastNoticeSeen = notice;
            noticeSetAtMs = System.currentTimeMillis();
        }
        else if (!notice.isEmpty() && System.currentTimeMillis() - noticeSetAtMs > NOTICE_TTL_MS)
        {
            notice = "";
            // lastNoticeSeen is reset along with notice, so the next frame sees "" equal to "" and
            // does nothing.
            lastNoticeSeen = "";
        }
    }

    @Override
    public void onClose()
    {
        super.onClose();
    }

    /**
     * A flat toggle-style button whose selected state and colour are fixed at construction. A new
     * chip must be built to show a different selection.
     */
    private static final class StyleChipButton extends AbstractWidget
    {
        private final boolean selected;
        private final int chipColor;
        private final Runnable action;

        StyleChipButton(int x, int y, int w, int h, String label, boolean selected, int chipColor, Runnable action)
        {
            super(x, y, w, h, Component.literal(label));
            this.selected = selected;
            this.chipColor = chipColor;
            this.action = action;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick)
        {
            boolean hovered = this.isHoveredOrFocused();
            int fill = this.selected ? 0xFF0D1E2C : 0xFF070E17;
            // Border and text colour follow a priority: inactive first, then selected (using
            // chipColor), then hovered or focused, then idle.
            int border = !this.active ? 0xFF222F3A : this.selected ? this.chipColor : hovered ? 0xFF3A5570 : 0xFF1D2E3C;
            int text = !this.active ? 0xFF3A4A5A : this.selected ? this.chipColor : hovered ? 0xFFCCDFEF : 0xFF667A8C;
            g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, fill);
            g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + 1, border);
            g.fill(this.getX(), this.getY() + this.height - 1, this.getX() + this.width, this.getY() + this.height, border);
            g.fill(this.getX(), this.getY(), this.getX() + 1, this.getY() + this.height, border);
            g.fill(this.getX() + this.width - 1, this.getY(), this.getX() + this.width, this.getY() + this.height, border);
            // Text is centred horizontally. It is offset vertically by (height - 7) / 2, which is
            // 4 px for a 16 px chip.
            g.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), this.getX() + this.width / 2, this.getY() + (this.height - 7) / 2, text);
        }

        @Override
        public void onClick(double mouseX, double mouseY)
        {
            // The action runs only while the chip is active, so a disabled chip swallows clicks
            // without effect.
            if (this.active) this.action.run();
        }

        @Override
        protected boolean isValidClickButton(int button)
        {
            // Only button 0, the primary mouse button, counts as a click.
            return button == 0;
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput)
        {
            this.defaultButtonNarrationText(narrationElementOutput);
        }
    }

    /**
     * Maps the slider position 0..1 linearly onto a scale of 0.5..3.0 and sends it with
     * sendSetPathfinderLookaheadScale.
     */
    private static final class PathfinderSmoothnessSlider extends AbstractSliderButton
    {
        private static final float MIN_SCALE = 0.5f;
        private static final float MAX_SCALE = 3.0f;
        private final FlightControlComputerScreen screen;
        private float lastSent;

        PathfinderSmoothnessSlider(int x, int y, int w, int h, FlightControlComputerScreen screen, float initialScale)
        {
            // The initial scale is clamped to 0.5..3.0, then normalised. For example 1.0 gives
            // (1.0 - 0.5) / 2.5 = 0.2. lastSent keeps the unclamped initialScale.
            super(x, y, w, h, Component.empty(), Math.max(0.0, Math.min(1.0, (Math.max(MIN_SCALE, Math.min(MAX_SCALE, initialScale)) - MIN_SCALE) / (MAX_SCALE - MIN_SCALE))));
            this.screen = screen;
            this.lastSent = initialScale;
            this.updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick)
        {
            int x = this.getX();
            int y = this.getY();
            int w = this.width;
            int h = this.height;
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;

            // The 6 px track is vertically centred, and the filled part is inset 7 px on each
            // side.
            int trackY = y + h / 2 - 3;
            g.fill(x, y, x + w, y + h, 0xFF101923);
            border(g, x, y, w, h, hovered ? OK_GREEN : SOFT_BORDER);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            // Example: w=100 and value 0.2 give fillW = round(86 * 0.2) = 17, so the handle is
            // centred 24 px from the left edge.
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, OK_GREEN);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, OK_GREEN);
            g.drawCenteredString(this.screen.font, this.getMessage().getString(), x + w / 2, y + 6, TEXT);
        }

        @Override
        public void onClick(double mouseX, double mouseY)
        {
            // A click jumps the value straight to the mouse position instead of stepping.
            this.setFromMouse(mouseX);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
        {
            this.setFromMouse(mouseX);
        }

        @Override
        protected void updateMessage()
        {
            this.setMessage(Component.literal(String.format(java.util.Locale.ROOT, "Smoothness: %.2fx", this.curVal())));
        }

        @Override
        protected void applyValue()
        {
            float v = this.curVal();
            // Send while dragging once the value has moved far enough.
            if (Math.abs(v - this.lastSent) >= 0.02f)
            {
                this.lastSent = v;
                this.screen.sendSetPathfinderLookaheadScale(v);
            }
            this.updateMessage();
        }

        @Override
        public void onRelease(double mouseX, double mouseY)
        {
            // On release the final value is always sent, even inside the threshold, so the last
            // small movement is never dropped.
            super.onRelease(mouseX, mouseY);
            float v = this.curVal();
            this.lastSent = v;
            this.screen.sendSetPathfinderLookaheadScale(v);
            this.updateMessage();
        }

        private void setFromMouse(double mouseX)
        {
            // The usable width excludes the 7 px insets. The floor of 1 avoids dividing by zero or
            // a negative number on widgets narrower than 15 px. Example: width 100 with the mouse
            // 50 px in gives (50 - 7) / 86 = 0.5, so the scale is 1.75.
            double usable = Math.max(1.0, this.width - 14.0);
            this.value = Math.max(0.0, Math.min(1.0, (mouseX - this.getX() - 7.0) / usable));
            this.applyValue();
        }

        private float curVal()
        {
            return MIN_SCALE + (float) this.value * (MAX_SCALE - MIN_SCALE);
        }
    }

    /**
     * Same slider pattern as the smoothness slider, over 1..32 m/s with a 0.5 send threshold, sent
     * through sendSetNavTableSpeed.
     */
    private static final class NavTableSpeedSlider extends AbstractSliderButton
    {
        private static final float MIN_SPD = 1f;
        private static final float MAX_SPD = 32f;
        private final FlightControlComputerScreen screen;
        private float lastSent;

        NavTableSpeedSlider(int x, int y, int w, int h, FlightControlComputerScreen screen, float initialSpeed)
        {
            super(x, y, w, h, Component.empty(),
                    Math.max(0.0, Math.min(1.0, (Math.max(MIN_SPD, Math.min(MAX_SPD, initialSpeed)) - MIN_SPD) / (MAX_SPD - MIN_SPD))));
            this.screen = screen;
            this.lastSent = initialSpeed;
            this.updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick)
        {
            int x = this.getX();
            int y = this.getY();
            int w = this.width;
            int h = this.height;
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;

            int trackY = y + h / 2 - 3;
            g.fill(x, y, x + w, y + h, 0xFF101923);
            border(g, x, y, w, h, hovered ? ACCENT : SOFT_BORDER);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, ACCENT);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, ACCENT);
            g.drawCenteredString(this.screen.font, this.getMessage().getString(), x + w / 2, y + 6, TEXT);
        }

        @Override
        public void onClick(double mouseX, double mouseY) { this.setFromMouse(mouseX); }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
        {
            this.setFromMouse(mouseX);
        }

        @Override
        protected void updateMessage()
        {
            // The label shows no decimals, while the sent value keeps its fraction.
            this.setMessage(Component.literal(String.format(java.util.Locale.ROOT, "Nav Spd: %.0f m/s", this.curVal())));
        }

        @Override
        protected void applyValue()
        {
            float v = this.curVal();
            // While dragging, a send waits until the speed has moved at least 0.5 from the last
            // sent value. onRelease always sends the final speed.
            if (Math.abs(v - this.lastSent) >= 0.5f)
            {
                this.lastSent = v;
                this.screen.sendSetNavTableSpeed(v);
            }
            this.updateMessage();
        }

        @Override
        public void onRelease(double mouseX, double mouseY)
        {
            super.onRelease(mouseX, mouseY);
            float v = this.curVal();
            this.lastSent = v;
            this.screen.sendSetNavTableSpeed(v);
            this.updateMessage();
        }

        private void setFromMouse(double mouseX)
        {
            double usable = Math.max(1.0, this.width - 14.0);
            this.value = Math.max(0.0, Math.min(1.0, (mouseX - this.getX() - 7.0) / usable));
            this.applyValue();
        }

        private float curVal()
        {
            return MIN_SPD + (float) this.value * (MAX_SPD - MIN_SPD);
        }
    }

    /**
     * Edits one control's value between its inputMin and inputMax. With a null control it sits at
     * position 0.5, shows "No control", and never sends anything.
     */
    private static final class ControlValueSlider extends AbstractSliderButton
    {
        private final FlightControlComputerScreen screen;
        @Nullable
        private final FccGuiControlEntry control;
        private double lastSent;

        ControlValueSlider(int x, int y, int w, int h, FlightControlComputerScreen screen, @Nullable FccGuiControlEntry control)
        {
            // The message and position come from static helpers because the control field is not
            // yet assigned when super runs.
            super(x, y, w, h, Component.literal(sliderMessage(control)), sliderPosition(control));
            this.screen = screen;
            this.control = control;
            // lastSent comes from the clamped slider position. A control.value() outside its range
            // therefore starts out as the nearest bound.
            this.lastSent = this.rawValue();
            this.updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick)
        {
            int x = this.getX();
            int y = this.getY();
            int w = this.width;
            int h = this.height;
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;

            int trackY = y + h / 2 - 3;
            g.fill(x, y, x + w, y + h, this.active ? 0xFF101923 : 0xFF0A0E13);
            border(g, x, y, w, h, hovered ? CYAN : SOFT_BORDER);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, this.active ? OK_GREEN : MUTED);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, this.active ? ACCENT : MUTED);
            String label = this.getMessage().getString();
            g.drawCenteredString(this.screen.font, label, x + w / 2, y + 6, this.active ? TEXT : MUTED);
        }

        @Override
        public void onClick(double mouseX, double mouseY)
        {
            this.setValueFromMouse(mouseX);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
        {
            this.setValueFromMouse(mouseX);
        }

        @Override
        protected void updateMessage()
        {
            this.setMessage(Component.literal(sliderMessage(this.control, this.rawValue())));
        }

        @Override
        protected void applyValue()
        {
            if (this.control == null)
                return;
            double raw = this.rawValue();
            // While dragging, values closer than 0.02 to the last sent one are not sent.
            if (Math.abs(raw - this.lastSent) >= 0.02)
            {
                this.lastSent = raw;
                // Passes false here and true from onRelease, so the receiver can tell drag updates
                // from the final value.
                this.screen.sendSetControlValue(this.control.id(), raw, false);
            }
            this.updateMessage();
        }

        @Override
        public void onRelease(double mouseX, double mouseY)
        {
            super.onRelease(mouseX, mouseY);
            if (this.control == null)
                return;
            double raw = this.rawValue();
            this.lastSent = raw;
            this.screen.sendSetControlValue(this.control.id(), raw, true);
            this.updateMessage();
        }

        private void setValueFromMouse(double mouseX)
        {
            double usable = Math.max(1.0, this.width - 14.0);
            this.value = Math.max(0.0, Math.min(1.0, (mouseX - this.getX() - 7.0) / usable));
            this.applyValue();
        }

        private double rawValue()
        {
            if (this.control == null)
                return 0.0;
            // The range has a floor of 1e-6, so inputMax equal to inputMin yields inputMin instead
            // of dividing by zero. Example: min -1, max 1, value 0.75 gives raw 0.5.
            double range = Math.max(1.0e-6, this.control.inputMax() - this.control.inputMin());
            return this.control.inputMin() + this.value * range;
        }

        private static double sliderPosition(@Nullable FccGuiControlEntry control)
        {
            if (control == null)
                return 0.5;
            double range = Math.max(1.0e-6, control.inputMax() - control.inputMin());
            // The inverse of rawValue, clamped to 0..1. Example: value 0.5 with min -1 and max 1
            // gives (0.5 + 1) / 2 = 0.75.
            return Math.max(0.0, Math.min(1.0, (control.value() - control.inputMin()) / range));
        }

        private static String sliderMessage(@Nullable FccGuiControlEntry control)
        {
            return sliderMessage(control, control == null ? 0.0 : control.value());
        }

        private static String sliderMessage(@Nullable FccGuiControlEntry control, double value)
        {
            if (control == null)
                return "No control";
            // The label is the raw value with two decimals and Locale.ROOT, so the decimal mark
            // does not depend on the player's locale.
            return String.format(Locale.ROOT, "%.2f", value);
        }
    }

    /**
     * Picks a whole number of ticks from 1 to 60. Unlike the float sliders, it sends on every
     * change of the tick value while dragging, and again on release.
     */
    private static final class LinkedControllerIntervalSlider extends AbstractSliderButton
    {
        private final FlightControlComputerScreen screen;
        private int lastSent;

        LinkedControllerIntervalSlider(int x, int y, int w, int h, FlightControlComputerScreen screen, int ticks)
        {
            // clampTicks is applied to each super argument separately because no field can hold
            // the clamped value before super runs.
            super(x, y, w, h, Component.literal(intervalMessage(clampTicks(ticks))),
                    intervalPosition(clampTicks(ticks)));
            this.screen = screen;
            this.lastSent = clampTicks(ticks);
            this.updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick)
        {
            int x = this.getX();
            int y = this.getY();
            int w = this.width;
            int h = this.height;
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;

            int trackY = y + h / 2 - 3;
            g.fill(x, y, x + w, y + h, 0xFF101923);
            border(g, x, y, w, h, hovered ? ACCENT : SOFT_BORDER);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, CYAN);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, ACCENT);
            g.drawCenteredString(this.screen.font, this.getMessage().getString(), x + w / 2, y + 6, TEXT);
        }

        @Override
        public void onClick(double mouseX, double mouseY)
        {
            this.setValueFromMouse(mouseX);
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
        {
            this.setValueFromMouse(mouseX);
        }

        @Override
        protected void updateMessage()
        {
            this.setMessage(Component.literal(intervalMessage(this.currentTicks())));
        }

        @Override
        protected void applyValue()
        {
            int ticks = this.currentTicks();
            if (ticks != this.lastSent)
            {
                this.lastSent = ticks;
                this.screen.sendSetLinkedControllerInterval(ticks);
            }
            this.updateMessage();
        }

        @Override
        public void onRelease(double mouseX, double mouseY)
        {
            super.onRelease(mouseX, mouseY);
            int ticks = this.currentTicks();
            this.lastSent = ticks;
            this.screen.sendSetLinkedControllerInterval(ticks);
            this.updateMessage();
        }

        private void setValueFromMouse(double mouseX)
        {
            double usable = Math.max(1.0, this.width - 14.0);
            this.value = Math.max(0.0, Math.min(1.0, (mouseX - this.getX() - 7.0) / usable));
            this.applyValue();
        }

        private int currentTicks()
        {
            // Example: value 0.5 gives 1 + round(29.5) = 31. Value 0 gives 1 and value 1 gives 60,
            // so the clamp only guards the ends.
            return clampTicks(1 + (int) Math.round(this.value * 59.0));
        }

        private static double intervalPosition(int ticks)
        {
            // Inverse of currentTicks. Example: 31 ticks gives 30 / 59 ≈ 0.508, which maps back to
            // 31.
            return (clampTicks(ticks) - 1) / 59.0;
        }

        private static int clampTicks(int ticks)
        {
            return Math.max(1, Math.min(60, ticks));
        }

        private static String intervalMessage(int ticks)
        {
            // The singular "tick" is used only for exactly 1.
            return "Ramp: " + ticks + " tick" + (ticks == 1 ? "" : "s");
        }
    }

    /** Renders a warning banner in the drawer area listing the rows whose
     * E-Manuel override is active. Nothing is drawn when none is active. */
    private void renderEmanuelAlertBanner(GuiGraphics graphics)
    {
        // Collects the indexes of rows whose flag is set. The loop runs over the current array
        // length, so an array resized by other code is read as it stands.
        List<Integer> active = new ArrayList<>();
        for (int i = 0; i < emanuelOverrideActive.length; i++)
            if (emanuelOverrideActive[i]) active.add(i);
        if (active.isEmpty()) return;

        StringBuilder sb = new StringBuilder("\u26a0 MANUAL OVERRIDE ACTIVE: ");
        for (int i = 0; i < active.size(); i++)
        {
            if (i > 0) sb.append(", ");
            // Zero-based index 0 is shown as R1, so flags at indexes 0 and 2 read "R1, R3".
            sb.append("R").append(active.get(i) + 1);
        }
        int boxX = this.leftPos + 14;
        // Drawer area: the banner ends just above topPos + 398.
        int boxY = this.topPos + 398 - 22;
        // The width and height are fixed and do not follow imageWidth.
        int boxW = 886;
        int boxH = 18;
        // Solid dark background with a bright amber border and text so it stands out.
        graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF332200);
        border(graphics, boxX, boxY, boxW, boxH, WARN);
        // plainSubstrByWidth cuts the text to 14 px less than the box width, so a long row list is
        // truncated instead of running past the border. The trailing false disables the text
        // shadow.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(sb.toString(), boxW - 14),
                boxX + 8, boxY + 4, WARN, false);
    }
}
