/*
 * Draws the VCC Mk III console as one canvas, centred in the window and clamped between 640x400
 * and 1280x800, and records clickable regions as it draws. Each frame, renderBg calls
 * renderConsole, which resets per-frame state, then draws the header, the tabs and the active
 * page. After that it draws the deferred alert list, the frame around the name field and the boot
 * overlay, and render adds hit tooltips last. Every renderer reads the latest VccMk3ClientState
 * snapshot, which may be null, and user actions go out through send with a VccMk3ActionPacket
 * action.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.VccMk3Menu;
import com.alsator.vccmk3.alert.AlertLevel;
import com.alsator.vccmk3.avionics.SensorDiscovery;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.WidgetType;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.hardware.LinkHealth;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.SlotSpec;
import net.minecraft.core.Direction;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Container screen over VccMk3Menu; every render helper here takes absolute pixel coordinates and
 * draws with the inherited font, so moving a panel means changing what its caller passes in.
 */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {
    /*
     * Draws the VCC MK3 console as a container screen whose panels all read one snapshot packet: a
     * cockpit of per-axis control tiles, a primary flight display with an attitude ball and tapes,
     * status lines, and instrument lists keyed by avionics channel index. Axis tiles pass each demand
     * through smoothed, a per-axis spring kept in widgetDisplay that steps by frameDt, the clamped
     * frame time measured in advanceFrameClock. While drawing, panels hand clickable regions with
     * hover text to hit. The axis tile under the cursor records in pendingDrag the drag a mouse press
     * would begin.
     */

    /*
     * Draws the controller screen's autopilot panel, a set of cockpit control glyphs, two avionics
     * instruments and the hardware page. Every renderer reads a nullable snapshot packet; null means
     * nothing has arrived yet, and each part then falls back to a neutral or empty reading. Clickable
     * areas are registered through hit and smallButton with a callback and a tooltip, and the
     * callbacks send action packets and play a sound. renderHardware first lays out its panels,
     * keeping the right-hand stack geometry and the ledger bounds in fields for this frame, and then
     * fills them; the ledger scroll offset is clamped every frame before any row is drawn.
     */

    /*
     * Draws the panels of the vehicle controller console from one snapshot packet: the instrument
     * list, the card rack bays, the player inventory frames, ledger rows, bay help steps, the flip
     * guard, signal link counts, and the systems page with the craft views and the per-axis mix. Each
     * renderer reads byte states and per-row bitmasks from the snapshot, draws fills and text at pixel
     * positions its caller gives, and registers a hover region through hit with a tooltip and an
     * optional click action. Click actions send a VccMk3ActionPacket and then play a click sound. Bay
     * bitmasks are tested with 1 << row, so rows run 0 to 23.
     */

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

    /*
     * Draws the RIG page of a console screen from the latest snapshot packet and turns clicks on it
     * into action packets. On each call, renderRigBoard lays out the airframe tabs and builds a board
     * state from the snapshot. It then has the board renderer draw that state and registers click and
     * tooltip targets over the tabs, slot figures, device plots, function palette, centre-of-mass mark
     * and test chips. Selection lives only on the client: clicks set selectedSlot or selectedDevice,
     * and a later click on the other kind sends an ASSIGN_SLOT action. A local axis sweep (testAxis,
     * testClock) replaces one axis's input in the picture and sends nothing.
     */

    /*
     * Draws the RIG tab of the craft console and routes mouse input for the whole screen. Render
     * helpers lay out cards, the slot inspector, the axis authority meters and a status line, all fed
     * from a VccMk3SnapshotPacket and the Airframe's slot specs. While drawing, they register Hit
     * rectangles in the hits list, and mouseClicked later replays that list. The same list also
     * carries tooltip-only regions. Selection state is kept in fields shared across frames, and player
     * actions go out as VccMk3ActionPacket messages. Axis widgets use two-step drag state: a pending
     * drag region becomes the active drag on press and is cleared on release.
     */

    /*
     * Client-side console screen for the container menu: it draws paged panels, instruments and
     * scrollable lists, and turns mouse drags, the scroll wheel and held keys into action packets sent
     * to the server under the menu's container id. Drawing helpers register rectangles in the hit
     * list, and the tooltip pass reads that list, so tooltips follow what was drawn. Keyboard flight
     * keeps pressed keys, held axes, their directions and accumulated values in separate collections.
     * Each container tick nudges every held axis by 0.06 and sends it, and releasing a key centres its
     * axis. Closing the screen clears the shared client state.
     */

    /**
     * Largest canvas size. canvasW and canvasH clamp the window to at most this, and the
     * constructor reports it as the image size.
     */
    private static final int W = 1280;

    private static final int H = 800;

    private static final int HEADER_H = 36;

    private static final int TABS_H = 22;

    /**
     * Page bodies start 58 pixels below the canvas top, under the header and the tab strip.
     */
    private static final int BODY_TOP = HEADER_H + TABS_H;

    private static final int STATUS_H = 26;

    private static final int PAD = 8;

    /**
     * Full left column width. leftCol gives 21% of the canvas between the floor and this: a
     * 900-wide canvas gives 189, and a 640-wide one gives 134, which is raised to 168.
     */
    private static final int LEFT_W = 248;

    // The narrowest each outer column is allowed to get.
    private static final int LEFT_W_MIN = 168;

    /**
     * Full right column width. rightCol gives 24% of the canvas: at 1280 that is 307, capped to
     * 288, and at 640 it is 153, raised to 206.
     */
    private static final int RIGHT_W = 288;

    private static final int RIGHT_W_MIN = 206;

    private static final int RACK_COL_W = 396;

    /**
     * Colours are ARGB with full alpha, so fills overwrite what is beneath them.
     */
    private static final int PANEL = 0xFF141A22;

    private static final int PANEL_RAISED = 0xFF1D2530;

    private static final int PANEL_SUNK = 0xFF0E131A;

    private static final int PANEL_LIVE = 0xFF121A22;

    private static final int EDGE = 0xFF3D4C5C;

    private static final int EDGE_BRIGHT = 0xFF6E8398;

    private static final int TEXT = 0xFFE4EEF8;

    private static final int TEXT_DIM = 0xFF8CA1B4;

    private static final int TEXT_FAINT = 0xFF53677A;

    private static final int BRASS = 0xFFD4AF37;

    private static final int BRASS_DARK = 0xFF785C26;

    private static final int CYAN = 0xFF62D5FF;

    private static final int GOOD = 0xFF6EE7A8;

    private static final int WARN = 0xFFFFB454;

    private static final int BAD = 0xFFFF6B6B;

    private static final int HORIZON_SKY = 0xFF122E3A;

    private static final int HORIZON_GROUND = 0xFF3A281A;

    /**
     * The declaration order is the order renderTabs lays the tabs out, left to right.
     */
    private enum Page {
        RIG("RIG", "Fit your hardware onto the craft"),
        FLY("FLY", "Fly it"),
        HARDWARE("HARDWARE", "Cards, links and instruments"),
        SYSTEMS("SYSTEMS", "What the craft is actually doing");

        private final String label;
        private final String hint; // What the tab is for, shown as its tooltip.

        Page(String label, String hint) { this.label = label; this.hint = hint; }
    }

    /**
     * A clickable region. Hits are rebuilt every frame from the layout just drawn.
     */
    private record Hit(int x, int y, int w, int h, Runnable action, @Nullable String tooltip) {
        /**
         * The bounds are half-open, so a point on the shared edge of two adjacent regions falls
         * only in the right or lower one.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /** A control being dragged with the cursor, and the area it occupies. */
    private record Drag(ControlAxis axis, WidgetType widget, int x, int y, int w, int h) {}

    /** Which devices the rig shows. */
    private enum HardwareFilter {
        ALL("ALL"),
        SPARE("SPARE"),
        FAULT("FAULT");

        private final String label;

        HardwareFilter(String label) { this.label = label; }
    }

    /**
     * Current page; the screen opens on RIG, and advanceFrameClock clears testAxis whenever this
     * is anything other than RIG.
     */
    private Page page = Page.RIG;

    /**
     * Filled while rendering and read by mouseClicked from the end, so later-registered rectangles
     * take priority. Entries with a null action exist only to carry a tooltip and never consume a
     * click.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * The axis widget being dragged. It is set only when a left press lands inside pendingDrag,
     * and it is cleared on mouse release, which also sends the axis reset.
     */
    private @Nullable Drag drag;

    // -- rig -----------------------------------------------------------------
    /** The device picked by clicking its plot, waiting to be assigned to a slot. */
    @Nullable private UUID selectedDevice;

    /**
     * The key of the slot shown in the inspector; an unknown or null key makes air.slot return
     * null, and the inspector then shows its prompt.
     */
    private @Nullable String selectedSlot;

    /**
     * Chosen by the tabs at the bottom of BOUND HARDWARE; picking a tab also sets rigDeviceScroll
     * back to 0.
     */
    private HardwareFilter hardwareFilter = HardwareFilter.ALL;

    /**
     * Slot key to shape, searched by slotUnder; while null no slot is ever found.
     */
    @Nullable
    private Map<String, RigShapes.SlotShape> rigSlotShapes;

    /**
     * Cleared when a click lands inside alertListBounds, collapsing the alert list.
     */
    private boolean alertsExpanded;

    /**
     * Frame counter feeding the board's animation phase in buildBoardState: at frame 10 the phase
     * is 16, and at frame 12 it wraps to 1.2.
     */
    private int frame = 0;

    /**
     * Last detent time and step. MIN_VALUE and a zero timestamp mean the first detent always
     * plays.
     */
    private long lastDetentMs;

    private int lastDetentStep = Integer.MIN_VALUE;

    /**
     * Empty means the cockpit hint lists the keys; non-empty switches it to the flying-by-keyboard
     * text and colour.
     */
    private final Set<ControlAxis> heldAxes = new HashSet<>();

    /**
     * Per-axis value built up by ticks; absent after a press until the first tick seeds it.
     */
    private final java.util.Map<ControlAxis, Double> keyboardValues = new java.util.HashMap<>();

    // ── Animations ───────────────────────────────────────────────────────────

    /** Ticks elapsed since the screen opened, capped at the boot animation's length. */
    private int bootTicks;

    private static final int BOOT_TICKS = 14;

    /**
     * While non-null, a click anywhere outside it commits the rename before any other click
     * handling.
     */
    private @Nullable EditBox nameField;

    /** [value, velocity] per axis: what each widget is currently showing while it
     *  springs towards the commanded value. */
    private final Map<ControlAxis, float[]> widgetDisplay = new HashMap<>();

    /**
     * Zero until the first advanceFrameClock call, which treats that as the signal to keep the
     * default frameDt rather than measure an interval.
     */
    private long lastFrameNanos;

    // --- Animation ---------------------------------------------------------------------------

    /** Clock driving the signal pulse. */
    private float animClock;

    /** Displayed angle of every rotor listed in the packet, kept across frames. */
    private final Map<UUID, Float> rotorAngle = new HashMap<>();

    /** The axis being swept by the test strip, or null when no test runs. */
    @Nullable private ControlAxis testAxis;

    /**
     * Time fed to the sine in axisDrive; clicking a test chip resets it to 0, so every sweep
     * starts from zero deflection.
     */
    private float testClock;

    /**
     * Offsets of the two scrollable lists, held within 0 to contentHeight minus viewHeight by
     * clampScroll.
     */
    private int rigDeviceScroll;

    // ---- state -----------------------------------------------------------
    private int ledgerScroll;

    /**
     * Last laid-out bounds in the six-int layout described below; while null, that region neither
     * scrolls nor blocks tooltips.
     */
    @Nullable
    private int[] rigDeviceBounds;

    /** Bounds of the ledger list, for scrolling it. */
    @Nullable
    private int[] ledgerBounds;

    /** Where the right-hand stacks were laid out this frame. */
    private int rightInstrH = 138;

    /**
     * Like rightInstrH, this is recomputed on every wide-layout frame as at most a quarter of the
     * body height; the initial value only holds until the first such frame.
     */
    private int rightSafetyH = 128;

    /**
     * Set only in the wide layout, as the top of whatever is left below the instrument and safety
     * stacks.
     */
    private int rightRemoteY;

    /**
     * The remote panel is drawn, and filled, only when this is at least 60.
     */
    private int rightRemoteH;

    /**
     * The drag region offered to the next left press. The press test widens it by 8 pixels on each
     * side horizontally but not vertically.
     */
    private @Nullable Drag pendingDrag;

    /** The alert list to draw after everything else this frame: x, y and width. */
    @Nullable private int[] pendingAlertList;

    /** x, y, w, h of the expanded alert list, or null while it is not shown. */
    private @Nullable int[] alertListBounds;

    /**
     * Reporting the maximum size as the image size lets placeCanvas replace the base class's
     * centring with the clamped canvas.
     */
    public VccMk3Screen(VccMk3Menu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = W;
        imageHeight = H;
    }

    /** The area used by the console renderer: the whole pane. */
    public Rect2i consoleBounds() {
        // Clamped to at least 1 so the rectangle is never empty, even while width and height are
        // still zero.
        return new Rect2i(0, 0, Math.max(1, width), Math.max(1, height));
    }

    /**
     * For example, a 1920-wide window gives 1280, an 800-wide one gives 800, and a 500-wide one
     * gives 640, so the canvas is then wider than the window.
     */
    private int canvasW() { return Math.max(640, Math.min(W, width)); }

    private int canvasH() { return Math.max(400, Math.min(H, height)); }

    /** Outer columns take a share of the canvas, clamped between their floor and their full width. */
    private int leftCol() { return Math.max(LEFT_W_MIN, Math.min(LEFT_W, canvasW() * 21 / 100)); }

    private int rightCol() { return Math.max(RIGHT_W_MIN, Math.min(RIGHT_W, canvasW() * 24 / 100)); }

    /** Whether the canvas is too narrow for the HARDWARE page's wide layout. */
    private boolean hardwareNarrow() { return canvasW() < 866; }

    private int bodyTop() { return topPos + BODY_TOP; }

    /**
     * With an 800-high canvas the body is 800 - 58 - 26 = 716 pixels high.
     */
    private int bodyHeight() { return canvasH() - BODY_TOP - STATUS_H; }

    /** Centres the console canvas in the pane. */
    private void placeCanvas() {
        // With a 500-wide window, leftPos is (500 - 640) / 2 = -70, so an oversized canvas
        // overflows both sides equally.
        leftPos = (width - canvasW()) / 2;
        topPos = (height - canvasH()) / 2;
    }

    @Override
    protected void init() {
        super.init();
        // super.init centres the frame using imageWidth and imageHeight, the maxima. Re-centring
        // here uses the clamped canvas instead.
        placeCanvas();
        // Move the container's own title and inventory labels off screen.
        titleLabelX = -10000;
        inventoryLabelX = -10000;
    }

    // ---- craft name editing ----

    /** Opens the name field over the canvas, prefilled with what is there. */
    private void beginRename(String current) {
        // Any earlier field is removed first, so repeated clicks on the title never stack several
        // edit boxes.
        if (nameField != null) removeWidget(nameField);
        nameField = new EditBox(font, leftPos + 12, topPos + 6, 240, 14, Component.empty());
        nameField.setBordered(false);
        nameField.setMaxLength(32);
        nameField.setTextColor(BRASS);
        nameField.setValue(current);
        nameField.setResponder(value -> {});
        addRenderableWidget(nameField);
        // Both the screen and the box take focus, so typed keys reach the box.
        setFocused(nameField);
        nameField.setFocused(true);
        click(1.3f);
    }

    /** Sends the trimmed field contents to the controller and closes the field. */
    private void commitRename() {
        if (nameField == null) return;
        // The name is trimmed before sending. If it is all spaces it becomes empty, and the header
        // then falls back to "VCC MK III".
        send(VccMk3ActionPacket.Action.SET_CRAFT_NAME, null, 0, nameField.getValue().trim());
        removeWidget(nameField);
        nameField = null;
        click(0.9f);
    }

    /**
     * Discards the edit without sending anything and plays no sound.
     */
    private void cancelRename() {
        if (nameField == null) return;
        removeWidget(nameField);
        nameField = null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render, so they sit above the console, the widgets and
        // the slots.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        renderHitTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The whole console is drawn inside drawManaged, so its batched fills and text are flushed
        // together before the container draws its slots.
        graphics.drawManaged(() -> renderConsole(graphics, mouseX, mouseY));
    }

    private void renderConsole(GuiGraphics graphics, int mouseX, int mouseY) {
        // The canvas is re-centred every frame, so the layout always matches the current width and
        // height.
        placeCanvas();
        // The hit list, deferred list and region bounds are all cleared before drawing. Only
        // regions drawn this frame are then present, and a page left behind keeps no bounds.
        hits.clear();
        pendingAlertList = null;
        alertListBounds = null;
        rigDeviceBounds = null;
        ledgerBounds = null;
        pendingDrag = null;
        advanceFrameClock();
        int x = leftPos;
        int y = topPos;
        // The snapshot is null until controller data arrives. Every page renderer below takes that
        // case into account.
        VccMk3SnapshotPacket snapshot = VccMk3ClientState.snapshot();

        graphics.fill(x, y, x + canvasW(), y + canvasH(), PANEL);
        ConsoleDraw.outline(graphics, x, y, canvasW(), canvasH(), EDGE);

        renderHeader(graphics, x, y, snapshot, mouseX, mouseY);
        renderTabs(graphics, x, y + HEADER_H, mouseX, mouseY);

        // Menu slots are only shown on the HARDWARE page, and only with data from the controller.
        menu.setSlotsVisible(page == Page.HARDWARE && snapshot != null);

        switch (page) {
            case RIG -> renderRig(graphics, x, y, snapshot, mouseX, mouseY);
            case FLY -> renderFly(graphics, x, y, snapshot, mouseX, mouseY);
            case HARDWARE -> renderHardware(graphics, x, y, snapshot, mouseX, mouseY);
            case SYSTEMS -> renderSystems(graphics, x, y, snapshot, mouseX, mouseY);
        }
        // The open alert list goes down after the page, so nothing of the page can paint over it.
        if (pendingAlertList != null && snapshot != null) {
            renderAlertList(graphics, pendingAlertList[0], pendingAlertList[1], pendingAlertList[2], snapshot);
            // Cleared once drawn, so it cannot be drawn twice in one frame.
            pendingAlertList = null;
        }
        // Frame and hint around the open name field.
        if (nameField != null) {
            // The frame is three pixels larger than the field on each side, with a usage hint just
            // below it.
            int cfx = nameField.getX() - 3, cfy = nameField.getY() - 3;
            int fw = nameField.getWidth() + 6;
            graphics.fill(cfx, cfy, cfx + fw, cfy + 18, 0xFF0A0E13);
            ConsoleDraw.outline(graphics, cfx, cfy, fw, 18, BRASS);
            graphics.drawString(font, "enter to save, esc to cancel", cfx, cfy + 20, TEXT_FAINT, false);
        }
        // The boot overlay is drawn last, so it lies over the page, the alert list and the name
        // field.
        renderBoot(graphics, x, y);
    }

    // ---- chrome ----

    private void renderHeader(GuiGraphics graphics, int x, int y, @Nullable VccMk3SnapshotPacket snapshot, int mouseX, int mouseY) {
        int w = canvasW();
        graphics.fill(x + 1, y + 1, x + w - 1, y + HEADER_H - 1, PANEL_RAISED);
        graphics.fill(x + 1, y + HEADER_H - 1, x + w - 1, y + HEADER_H, EDGE);

        // An empty or missing name shows the default label instead.
        String title = snapshot != null && !snapshot.craftName().isEmpty() ? snapshot.craftName() : "VCC MK III";
        // While the name field is open, the title and its hit region are left out, so the field
        // takes their place.
        if (nameField == null) {
            graphics.pose().pushPose();
            graphics.pose().translate(x + 10, y + 5, 0);
            graphics.pose().scale(2f, 2f, 1f);
            graphics.drawString(font, title, 0, 0, BRASS, false);
            graphics.pose().popPose();
            // Clicking the title opens the name field.
            String current = snapshot != null ? snapshot.craftName() : "";
            // The title is drawn at scale 2, so its hit width is twice the text width plus 8, with
            // a floor of 80. A 40-pixel title gives 88.
            hit(x + 8, y + 4, Math.max(80, font.width(title) * 2 + 8), 16,
                () -> beginRename(current), "Click to name this craft. The name shows on the console and in the block's tooltip.");
        }
        graphics.drawString(font, subtitle(snapshot), x + 12, y + 24, TEXT_FAINT, false);

        // The sensor pips are only drawn when the canvas is at least 900 wide.
        boolean wideHeader = w >= 900;
        if (wideHeader) renderSensorPips(graphics, x + 330, y + 12, snapshot);

        boolean armed = snapshot != null && snapshot.armed();
        String label = armed ? "ARMED" : "SAFE";
        int buttonW = font.width(label) + 16;
        // The arm button is right-aligned 10 pixels from the canvas edge, and its width follows
        // its label.
        int bx = x + w - buttonW - 10;
        graphics.fill(bx, y + 11, bx + buttonW, y + 27, armed ? 0xFF401A1C : 0xFF142820);
        ConsoleDraw.outline(graphics, bx, y + 11, buttonW, 16, armed ? BAD : GOOD);
        graphics.drawString(font, label, bx + 8, y + 15, armed ? BAD : GOOD, false);
        // The HUD pin toggles the flight HUD for this controller.
        boolean pinned = snapshot != null && VccMk3HudState.isPinned(snapshot.controllerPos());
        String pinLabel = "HUD";
        int pinW = font.width(pinLabel) + 14;
        // The HUD pin sits 6 pixels to the left of the arm button.
        int pinX = bx - pinW - 6;
        graphics.fill(pinX, y + 11, pinX + pinW, y + 27, pinned ? 0xFF10303C : PANEL_SUNK);
        ConsoleDraw.outline(graphics, pinX, y + 11, pinW, 16, pinned ? CYAN : EDGE);
        graphics.drawString(font, pinLabel, pinX + 7, y + 15, pinned ? CYAN : TEXT_FAINT, false);
        // The pin toggle needs the controller position, so it has no hit region until a snapshot
        // exists.
        if (snapshot != null) {
            BlockPos pos = snapshot.controllerPos();
            hit(pinX, y + 11, pinW, 16, () -> {
                // Pinned state is read again at click time, not taken from the value captured when
                // the button was drawn.
                boolean next = !VccMk3HudState.isPinned(pos);
                VccMk3HudState.setPinned(next ? pos : null);
                // 1 means pinned and 0 means unpinned. The local HUD state is set before the
                // server is told.
                send(VccMk3ActionPacket.Action.SET_HUD_PIN, null, next ? 1 : 0, "");
                click(next ? 1.3f : 0.9f);
            }, pinned ? "Flight HUD is pinned. Click to remove it from your screen." :
                "Pin a compact flight HUD to your screen, so you keep the instruments after closing this console.");
        }
        // This region is registered even without a snapshot. armed is then false, so a click sends
        // SET_ARMED with 1.
        hit(bx, y + 11, buttonW, 16, () -> {
            send(VccMk3ActionPacket.Action.SET_ARMED, null, armed ? 0 : 1, "");
            armSound(!armed);
        }, armed ? "Disarm. Every governor goes to zero immediately." : "Arm. Your controls start commanding hardware.");

        // The annunciator takes whatever room is left. Its left edge follows the sensor pips when they are shown.
        int anx = x + (wideHeader ? 528 : 330);
        int anw = pinX - 12 - anx;
        renderAnnunciator(graphics, anx, y + 10, anw, snapshot);
    }

    private String subtitle(@Nullable VccMk3SnapshotPacket snapshot) {
        if (snapshot == null) return "NO SIGNAL";
        Airframe frame = Airframe.byOrdinal(snapshot.airframeOrdinal());
        int devices = snapshot.devices().size();
        // Spare devices are the bound devices minus the assignments, floored at 0 when there are
        // more assignments than devices.
        int spare = Math.max(0, devices - snapshot.assignments().size());
        StringBuilder sb = new StringBuilder(frame.label().toUpperCase(Locale.ROOT));
        // "device" is singular only for exactly one.
        sb.append("   ").append(devices).append(devices == 1 ? " device bound" : " devices bound");
        if (spare > 0) sb.append("   ").append(spare).append(" spare");
        return sb.toString();
    }

    private void renderSensorPips(GuiGraphics graphics, int x, int y, @Nullable VccMk3SnapshotPacket snapshot) {
        SensorDiscovery.Kind[] kinds = SensorDiscovery.Kind.values();
        for (int i = 0; i < kinds.length; i++) {
            SensorDiscovery.Kind kind = kinds[i];
            // The index is clamped to the last state when the state array is shorter than the Kind
            // list. As the messages show, 0 is absent, 1 found, 2 pinned by hand, and 3 pinned but
            // gone.
            byte state = snapshot == null ? 0 : snapshot.sensorStates()[Math.min(i, snapshot.sensorStates().length - 1)];
            // States 1 and 2 get a filled green pip, 3 a hollow red one, and anything else a
            // hollow faint one.
            boolean good = state == 1 || state == 2;
            int color = state == 3 ? BAD : good ? GOOD : TEXT_FAINT;
            // Pips are 30 pixels apart. Each hit region is 26 wide, which covers the box and its
            // letter.
            int px = x + i * 30;
            graphics.fill(px, y, px + 11, y + 11, PANEL_SUNK);
            ConsoleDraw.outline(graphics, px, y, 11, 11, color);
            if (good) graphics.fill(px + 3, y + 3, px + 8, y + 8, color);
            else ConsoleDraw.outline(graphics, px + 3, y + 3, 5, 5, color);
            graphics.drawString(font, kind.label().substring(0, 1), px + 14, y + 2, color, false);

            String message = switch (state) {
                case 1 -> kind.label() + " found automatically. Providing " + kind.provides() + ".";
                case 2 -> kind.label() + " pinned by hand. Providing " + kind.provides() + ".";
                case 3 -> kind.label() + " was pinned by hand but is no longer there.";
                default -> "No " + kind.label() + ". " + capitalise(kind.provides()) + " is estimated from physics.";
            };
            // The null action makes this a tooltip-only region.
            hit(px, y, 26, 11, null, message);
        }
    }

    // ---- tabs ----

    private void renderTabs(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int w = canvasW();
        graphics.fill(x + 1, y, x + w - 1, y + TABS_H, PANEL);
        graphics.fill(x + 1, y + TABS_H - 1, x + w - 1, y + TABS_H, EDGE);
        int tx = x + 8;
        for (Page p : Page.values()) {
            // Each tab is its label plus 26 pixels, leaving 13 pixels of padding on each side of
            // the text.
            int tw = font.width(p.label) + 26;
            boolean active = p == page;
            // Hover is tested directly against the same rectangle the tab's hit region uses,
            // because the hit list for this frame is still being built.
            boolean hot = mouseX >= tx && mouseX < tx + tw && mouseY >= y + 3 && mouseY < y + TABS_H - 1;
            graphics.fill(tx, y + 3, tx + tw, y + TABS_H - 1, active ? PANEL_SUNK : PANEL_RAISED);
            ConsoleDraw.outline(graphics, tx, y + 3, tw, 18, active ? EDGE_BRIGHT : (hot ? EDGE_BRIGHT : EDGE));
            if (active) graphics.fill(tx + 1, y + 3, tx + tw - 1, y + 5, CYAN);
            graphics.drawString(font, p.label, tx + 13, y + 9, active ? TEXT : (hot ? TEXT_DIM : TEXT_FAINT), false);
            // The new page is drawn from the next frame on.
            hit(tx, y + 3, tw, 18, () -> { page = p; click(1.1f); }, p.hint);
            tx += tw + 4;
        }
    }

    // ---- status bar ----

    private void renderStatus(GuiGraphics graphics, int x, int y, String message, int color, String note) {
        // The status bar occupies the last STATUS_H pixels of the canvas.
        int sy = y + canvasH() - STATUS_H;
        int w = canvasW();
        graphics.fill(x + 1, sy, x + w - 1, y + canvasH() - 1, PANEL_RAISED);
        graphics.fill(x + 1, sy, x + w - 1, sy + 1, EDGE);
        graphics.fill(x + PAD, sy + 6, x + PAD + 3, sy + STATUS_H - 6, color);
        // Room for the note plus 24 pixels is reserved. With no note on a 1280 canvas, the message
        // may use 1280 - 16 - 12 = 1252 pixels.
        int noteW = note.isEmpty() ? 0 : font.width(note) + 24;
        graphics.drawString(font, trim(message, w - PAD * 2 - 12 - noteW), x + PAD + 10, sy + 9, color, false);
        if (!note.isEmpty()) graphics.drawString(font, note, x + w - PAD - font.width(note), sy + 9, TEXT_FAINT, false);
    }

    // ---- annunciator ----

    private void renderAnnunciator(GuiGraphics graphics, int x, int y, int w, @Nullable VccMk3SnapshotPacket snapshot) {
        // Below 60 pixels there is no room for a code and a message, so nothing is drawn and no
        // hit region is added.
        if (w < 60) return;
        // Without a snapshot, a made-up CAUTION entry with code LINK is shown instead of a real
        // alert.
        VccMk3SnapshotPacket.AlertEntry top = snapshot == null
            ? new VccMk3SnapshotPacket.AlertEntry((byte) AlertLevel.CAUTION.ordinal(), "LINK", "No console data")
            : snapshot.topAlert();
        AlertLevel level = AlertLevel.byOrdinal(top.level());
        int color = level.color();
        if (level.shouldPulse()) {
            // pulse runs from 0 to 1, so the blend factor swings between 0.45 and 0, completing a
            // cycle about every 35 frames.
            float pulse = (float) ((Math.sin(frame * 0.18) + 1.0) * 0.5);
            color = ConsoleDraw.blend(level.color(), PANEL_SUNK, 0.45f * (1f - pulse));
        }
        graphics.fill(x, y, x + w, y + 16, PANEL_SUNK);
        ConsoleDraw.outline(graphics, x, y, w, 16, color);
        graphics.fill(x + 1, y + 1, x + 5, y + 15, color);
        graphics.drawString(font, top.code(), x + 10, y + 4, color, false);
        int messageX = x + 10 + font.width(top.code()) + 8;
        // This counts the conditions beyond the top one, and they are shown as "+n" at the right.
        int extra = snapshot == null ? 0 : Math.max(0, snapshot.alerts().size() - 1);
        // 34 pixels are held back for the count when there is one, and 12 otherwise.
        int messageWidth = w - (messageX - x) - (extra > 0 ? 34 : 12);
        graphics.drawString(font, trim(top.message(), messageWidth), messageX, y + 4,
            level == AlertLevel.OK ? TEXT_FAINT : TEXT, false);
        if (extra > 0) {
            String count = "+" + extra;
            graphics.drawString(font, count, x + w - font.width(count) - 8, y + 4, color, false);
        }
        hit(x, y, w, 16, () -> { alertsExpanded = !alertsExpanded; click(1.4f); },
            extra > 0 ? "Click to see all " + (extra + 1) + " active conditions." : top.message());

        // The list is only queued with a snapshot that has alerts, but alertsExpanded itself stays
        // set, so the list returns once alerts do.
        if (alertsExpanded && snapshot != null && !snapshot.alerts().isEmpty()) {
            // Drawn after the page so it sits above everything else this frame.
            pendingAlertList = new int[]{x, y + 18, w};
        }
    }

    private void renderAlertList(GuiGraphics graphics, int x, int y, int w, VccMk3SnapshotPacket snapshot) {
        // Each row is 20 pixels high. Three alerts give a list 6 + 3 * 20 = 66 high.
        int row = 20;
        int h = 6 + snapshot.alerts().size() * row;
        // These bounds cover only the frame the list is drawn in, because renderConsole clears
        // them at the start of each frame.
        alertListBounds = new int[]{x, y, w, h};
        graphics.fill(x, y, x + w, y + h, 0xF0080C11);
        ConsoleDraw.outline(graphics, x, y, w, h, EDGE_BRIGHT);
        int oy = y + 4;
        for (VccMk3SnapshotPacket.AlertEntry entry : snapshot.alerts()) {
            AlertLevel level = AlertLevel.byOrdinal(entry.level());
            graphics.fill(x + 3, oy, x + 6, oy + row - 4, level.color());
            graphics.drawString(font, entry.code(), x + 11, oy + 1, level.color(), false);
            // The message starts 50 pixels in and is trimmed to the width minus 60, leaving room
            // for the code column.
            graphics.drawString(font, trim(entry.message(), w - 60), x + 50, oy + 1, TEXT_DIM, false);
            oy += row;
        }
        // Clicking the list closes it.
        hit(x, y, w, h, () -> { alertsExpanded = false; click(1.0f); }, null);
    }

    // ---- FLY ----

    private void renderFly(GuiGraphics graphics, int x, int y, @Nullable VccMk3SnapshotPacket snapshot, int mouseX, int mouseY) {
        int bodyTop = bodyTop();
        int bodyH = bodyHeight();
        int w = canvasW();

        // The cockpit takes 27% of the canvas, clamped between 232 and 348. At 1280 that is 345,
        // and at 640 it is 172, raised to 232.
        int instrW = Math.max(232, Math.min(348, w * 27 / 100));
        panel(graphics, x + PAD, bodyTop + PAD, instrW - PAD, bodyH - PAD * 2, "COCKPIT", CYAN);
        int safetyW = rightCol();
        int safetyX = x + w - safetyW;
        int safetyPanelX = safetyX + PAD;
        int safetyPanelW = safetyW - PAD * 2;
        int safetyTop = bodyTop + PAD;
        // The atmosphere panel takes half the space left after three paddings, capped at 232. A
        // body of 716 gives (716 - 24) / 2 = 346, so 232.
        int safetyH = Math.min(232, (bodyH - PAD * 3) / 2);
        panel(graphics, safetyPanelX, safetyTop, safetyPanelW, safetyH, "ATMOSPHERE", GOOD);
        // The autopilot panel takes whatever height the atmosphere panel leaves.
        panel(graphics, safetyPanelX, safetyTop + safetyH + PAD,
            safetyPanelW, bodyH - safetyH - PAD * 3, "AUTOPILOT", BRASS);
        int pfdX = x + instrW + PAD;
        // The primary flight display fills the gap between the cockpit and the right column.
        int pfdRight = safetyX - PAD;
        int pfdW = pfdRight - pfdX;
        int dataH = 132;
        // Flight data keeps a fixed 132 pixels. With a 716 body, the PFD gets 716 - 16 - 132 - 8 =
        // 560.
        int pfdH = bodyH - PAD * 2 - dataH - PAD;
        panel(graphics, pfdX, bodyTop + PAD, pfdW, pfdH, "PRIMARY FLIGHT DISPLAY", CYAN);
        panel(graphics, pfdX, bodyTop + PAD + pfdH + PAD,
            pfdW, dataH, "FLIGHT DATA");

        // The panel frames are drawn before this check, so the layout looks the same whether or
        // not controller data has arrived.
        if (snapshot == null) {
            graphics.drawString(font, "Waiting for the controller.", x + PAD + 12, bodyTop + 40, TEXT_FAINT, false);
            renderStatus(graphics, x, y, "No signal from the controller.", WARN, "");
            return;
        }

        // Page contents go inside the panel frames drawn above, at the same positions and sizes.
        renderCockpit(graphics, x + PAD, bodyTop + PAD, instrW - PAD, bodyH - PAD * 2, snapshot, mouseX, mouseY);
        renderPfd(graphics, pfdX, bodyTop + PAD, pfdW, pfdH, snapshot);
        renderFlightData(graphics, pfdX, bodyTop + PAD + pfdH + PAD, pfdW, dataH, snapshot);
        renderAtmosphere(graphics, safetyPanelX, safetyTop, safetyPanelW, snapshot);
        renderAutoPilot(graphics, safetyPanelX, safetyTop + safetyH + PAD,
            safetyPanelW, bodyH - safetyH - PAD * 3, snapshot);

        renderFlyStatus(graphics, x, y, snapshot);
    }

    /**
     * Top-to-bottom order of cockpit tiles; unserved axes are dropped, and ROLL is dropped when
     * PITCH is served because the PITCH tile shows both.
     */
    private static final ControlAxis[] COCKPIT_ORDER = {
            ControlAxis.FORWARD, ControlAxis.UP, ControlAxis.YAW,
            ControlAxis.PITCH, ControlAxis.ROLL, ControlAxis.AUX
    };

    /**
     * Builds the tile list from COCKPIT_ORDER, then stacks the tiles below a 20-pixel header row.
     */
    private void renderCockpit(GuiGraphics g, int x, int y, int w, int h,
                               VccMk3SnapshotPacket snap, int mouseX, int mouseY) {
        var airframe = Airframe.byOrdinal(snap.airframeOrdinal());
        var axes = new java.util.ArrayList<ControlAxis>();
        for (var axis : COCKPIT_ORDER) {
            if (!hasSlotFor(airframe, axis)) continue;
            // PITCH and ROLL share one stick.
            if (axis == ControlAxis.ROLL && hasSlotFor(airframe, ControlAxis.PITCH)) continue;
            axes.add(axis);
        }
        // With no served axis, a message replaces the tiles and nothing is registered for clicks
        // or drags.
        if (axes.isEmpty()) {
            g.drawString(this.font, "This airframe has no controls.",
                    x + 10, y + 28, TEXT_DIM, false);
            return;
        }

        // The keyboard hint appears only if at least one listed axis is usable in the snapshot.
        boolean any = false;
        for (var axis : axes) if (snap.axisUsable(axis)) { any = true; break; }
        if (any) {
            String k = heldAxes.isEmpty() ? "WASD, space, shift" : "flying by keyboard";
            g.drawString(this.font, k, x + w - this.font.width(k) - 8, y + 5,
                    heldAxes.isEmpty() ? TEXT_FAINT : CYAN, false);
            // A hover region around the hint carries the key bindings as its text and is
            // registered with a null action.
            hit(x + w - this.font.width(k) - 10, y + 4, this.font.width(k) + 6, 10, null,
                    "W and S for forward, A and D for yaw, space and shift for lift, "
                            + "arrow keys for pitch and roll. Hold a key; releasing it centres the axis.");
        }

        int rowY = y + 20;
        // Shares the height left after the header and the 4-pixel gaps equally, clamped to
        // 74..150; for h = 300 and three axes, (300 - 26 - 8) / 3 = 88.
        int tileH = Math.max(74, Math.min(150, (h - 26 - 4 * (axes.size() - 1)) / axes.size()));
        for (var axis : axes) {
            renderAxisTile(g, x + 6, rowY, w - 12, tileH, axis, snap, mouseX, mouseY);
            rowY += tileH + 4;
        }
    }

    /**
     * One axis of the cockpit: authority bar, the axis widget showing the smoothed
     * demand, and the axis note.
     */
    private void renderAxisTile(GuiGraphics g, int x, int y, int w, int h,
                                ControlAxis axis, VccMk3SnapshotPacket snap, int mouseX, int mouseY) {
        var airframe = Airframe.byOrdinal(snap.airframeOrdinal());
        // On a PITCH tile whose airframe also serves ROLL, the tile becomes the combined stick and
        // ROLL is smoothed here; since the cockpit skips the ROLL tile in that case, ROLL still
        // gets one spring step per frame.
        boolean combinedPitch = axis == ControlAxis.PITCH && hasSlotFor(airframe, ControlAxis.ROLL);
        float auth = snap.authority(axis);
        // NaN authority means unknown and 0 or less means nothing fitted; both count as not
        // fitted, but the two are told apart below.
        boolean fitted = !Float.isNaN(auth) && auth > 0f;
        double value = smoothed(axis, snap.demand(axis));
        double aux = combinedPitch ? smoothed(ControlAxis.ROLL, snap.demand(ControlAxis.ROLL)) : 0;
        // Movement is judged on the smoothed values, so a tile stays highlighted while its widget
        // springs back to centre.
        boolean moving = fitted && (Math.abs(value) > 1e-3 || Math.abs(aux) > 1e-3);
        int accent = fitted ? axis.color() : EDGE;

        g.fill(x, y, x + w, y + h, moving ? PANEL_LIVE : PANEL_SUNK);
        ConsoleDraw.outline(g, x, y, w, h, moving ? accent : EDGE);

        String lbl = combinedPitch ? "PITCH / ROLL" : axis.label().toUpperCase(java.util.Locale.ROOT);
        g.drawString(this.font, lbl, x + 7, y + 5,
                fitted ? TEXT : TEXT_FAINT, false);

        // The authority bar is anchored 78 pixels from the tile's right edge.
        int barX = x + w - 78;
        // Unknown authority draws a dashed empty track instead of a filled bar.
        if (Float.isNaN(auth)) {
            g.fill(barX, y + 5, x + w - 8, y + 12, -16118253);
            for (int sx = barX + 2; sx < x + w - 10; sx += 6) {
                g.fill(sx, y + 8, sx + 3, y + 9, -14405568);
            }
        } else {
            // The width expression reduces to x + w - 8 - barX, which is 70, so the bar ends 8
            // pixels from the right edge.
            ConsoleDraw.bar(g, barX, y + 5, w - 78 - 8 + (x + w - 8 - barX) - (w - 78 - 8), 7,
                    auth, -16118253, EDGE,
                    fitted ? axis.color() : BAD);
        }

        if (!fitted) {
            // Unknown authority shows the report note as it is; known-zero authority falls back to
            // a fixed text when the note is empty.
            String note = Float.isNaN(auth)
                    ? snap.axisReport(axis).note()
                    : snap.axisReport(axis).note().isEmpty()
                            ? "nothing fitted to this axis yet" : snap.axisReport(axis).note();
            drawWrapped(g, capitalise(note) + ".", x + 7, y + 20, w - 14, 2, TEXT_FAINT);
            String go = Float.isNaN(auth) ? "" : "Fit hardware on RIG";
            // The RIG shortcut is offered only for known-zero authority and only on tiles taller
            // than 52 pixels; its action switches to RIG with the first matching slot selected,
            // which may be null.
            if (!go.isEmpty() && h > 52) {
                g.drawString(this.font, go, x + 7, y + h - 13, WARN, false);
                hit(x, y, w, h, () -> {
                    page = Page.RIG;
                    selectedSlot = firstSlotFor(Airframe.byOrdinal(snap.airframeOrdinal()), axis);
                    click(1.1f);
                }, "Nothing on this axis. Click to open RIG and fit something.");
            }
            return;
        }

        // The widget follows the axis default; lever and dial take (value + 1) / 2, mapping -1..1
        // onto 0..1, so a centred axis at 0 draws at 0.5.
        WidgetType widget = WidgetType.defaultFor(axis);
        int wy = y + 20;
        int wh = h - 34;
        switch (widget) {
            case LEVER -> drawLever(g, x + 7, wy, w - 14, wh, (value + 1) / 2);
            case WHEEL -> drawWheel(g, x + 7, wy, w - 14, wh, value, axis.color());
            // The stick gets smoothed roll as its first value and pitch as its second; on a lone
            // PITCH tile aux stays 0.
            case STICK -> drawStick(g, x + 7, wy, w - 14, wh, aux, value);
            case TOGGLE -> drawGuarded(g, x + 7, wy, w - 14, wh, value > 0.5, false);
            default -> drawDial(g, x + 7, wy, w - 14, wh, (value + 1) / 2, axis.color());
        }

        // Readouts are signed whole percentages: 0.42 and -0.3 give "+42%  -30%" on the combined
        // tile.
        String out = combinedPitch
                ? String.format(java.util.Locale.ROOT, "%+.0f%%  %+.0f%%", value * 100, aux * 100)
                : String.format(java.util.Locale.ROOT, "%+.0f%%", value * 100);
        g.drawString(this.font, out, x + w - this.font.width(out) - 7, y + h - 12,
                moving ? accent : TEXT_FAINT, false);
        boolean genuine = snap.armed();
        // The note is trimmed to the width left of the percentage readout, with a 22-pixel margin.
        g.drawString(this.font, trim(snap.axisReport(axis).note(), w - 22 - this.font.width(out)),
                x + 7, y + h - 12, TEXT_FAINT, false);

        // Only toggle tiles act on click, sending SET_AXIS with the opposite of the shown state (0
        // when above 0.5, else 1); for other widgets the action does nothing and pendingDrag
        // carries the interaction.
        hit(x, y, w, h, () -> {
            if (widget == WidgetType.TOGGLE) {
                send(VccMk3ActionPacket.Action.SET_AXIS, null, value > 0.5 ? 0 : 1, axis.name());
                click(1.2f);
            }
        }, lbl + ". " + (genuine ? "Drag to command." : "Arm the console to command hardware."));

        // Remember which widget is under the cursor so a press can start dragging it.
        if (widget != WidgetType.TOGGLE
                && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            // The stored rectangle is the widget's own area, inset 7 pixels from the tile edges,
            // rather than the whole tile.
            pendingDrag = new Drag(axis, widget, x + 7, wy, w - 14, wh);
        }
    }

    @Nullable
    private static String firstSlotFor(Airframe airframe, ControlAxis axis) {
        // Returns the key of the first slot in list order bound to the axis, or null when none is.
        for (var slot : airframe.slotList()) if (slot.axis() == axis) return slot.key();
        return null;
    }

    private static boolean hasSlotFor(Airframe airframe, ControlAxis axis) {
        return airframe.serves(axis);
    }

    private void renderPfd(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket snap) {
        // Channel indices here match the flight data table: 3 pitch, 4 roll, 5 heading, 6 speed, 0
        // altitude.
        var pitch = snap.channel(VccMk3SnapshotPacket.CH_PITCH);
        var roll = snap.channel(VccMk3SnapshotPacket.CH_ROLL);
        var heading = snap.channel(VccMk3SnapshotPacket.CH_HEADING);
        var spd = snap.channel(VccMk3SnapshotPacket.CH_GROUND_SPEED);
        var alt = snap.channel(VccMk3SnapshotPacket.CH_ALTITUDE);

        boolean wide = w >= 300;
        int cx = x + w / 2;
        int cy = y + 18 + (h - 40) / 2;
        // The radius is capped by height and by the width left for the tapes on a wide panel; for
        // w = 400 and h = 200, min(70, 100) = 70, and it never drops below 36.
        int radius = Math.max(36, Math.min((h - 60) / 2, (w - (wide ? 200 : 40)) / 2));

        drawAttitudeBall(g, cx, cy, radius, pitch, roll);

        // The speed and altitude tapes only fit beside the ball on a wide panel.
        if (wide) {
            drawTape(g, x + 10, cy - radius, 62, radius * 2, "SPD", spd, 1, "m/s", true);
            drawTape(g, x + w - 72, cy - radius, 62, radius * 2, "ALT", alt, 0, "m", false);
        }

        int hW = Math.min(radius * 2, w - 20);
        // The heading strip matches the ball's diameter but stays 10 pixels inside each panel
        // edge.
        drawHeadingTape(g, cx - hW / 2, y + 20, hW, heading);

        // If either attitude channel is missing, the ball is labelled and its hover text explains
        // that the level horizon is only a default.
        if (!pitch.present() || !roll.present()) {
            String note = "NO ATTITUDE";
            g.drawString(this.font, note, cx - this.font.width(note) / 2, cy + radius + 8,
                    BAD, false);
            hit(cx - radius, cy - radius, radius * 2, radius * 2, null,
                    "No Gimbal Sensor on this craft, so pitch and roll are unknown. "
                            + "The horizon is showing level because it has nothing else to show, "
                            + "not because you are level.");
        }
    }

    /** A vertical scale centred on the channel's value, with the readout boxed in the middle. */
    private void drawTape(GuiGraphics g, int x, int y, int w, int h, String title, AvionicsChannel ch,
                          int decimals, String unit, boolean rightSide) {
        g.fill(x, y, x + w, y + h, -16118253);
        ConsoleDraw.outline(g, x, y, w, h, EDGE);
        g.drawString(this.font, title, x + 4, y + 3, TEXT_FAINT, false);
        // Ticks are placed relative to mid, where the live value sits under the readout box.
        int mid = y + h / 2;
        if (ch.present()) {
            double v = ch.value();
            // Tick spacing scales with the magnitude of the value.
            double step = Math.max(1.0,
                    Math.pow(10.0, Math.floor(Math.log10(Math.max(1.0, Math.abs(v)))) - 1.0) * 5.0);
            // For v = 260, floor(log10 260) = 2 gives step 10 * 5 = 50; magnitudes from 10 to 99
            // give step 5, and anything below 10 gives step 1 through the max.
            for (int n = -4; n <= 4; n++) {
                // Nine marks surround the value rounded to a step; for v = 260 that is 250, so
                // marks run 50 to 450, each step h / 11 pixels apart, and marks under the title or
                // past the bottom margin are skipped.
                double mark = Math.round(v / step) * step + n * step;
                int my = mid - (int) Math.round((mark - v) / step * (h / 11.0));
                if (my >= y + 14 && my <= y + h - 6) {
                    g.fill(rightSide ? x + w - 6 : x, my, rightSide ? x + w : x + 6, my + 1, EDGE);
                    String label = String.format(Locale.ROOT, "%.0f", mark);
                    g.drawString(this.font, label, rightSide ? x + w - 9 - this.font.width(label) : x + 9,
                            my - 3, TEXT_FAINT, false);
                }
            }
        }
        String readout = ch.present() ? ch.format(decimals) : "---";
        // The box grows with the text but is at least 40 pixels wide, and sits on the same side as
        // the tick marks.
        int boxW = Math.max(this.font.width(readout) + 10, 40);
        int boxX = rightSide ? x + w - boxW : x;
        g.fill(boxX, mid - 8, boxX + boxW, mid + 8, PANEL_RAISED);
        ConsoleDraw.outline(g, boxX, mid - 8, boxW, 16, ch.present() ? CYAN : EDGE);
        g.drawString(this.font, readout, boxX + 5, mid - 4, ch.present() ? TEXT : TEXT_FAINT, false);
        g.drawString(this.font, unit, x + 4, y + h - 11, TEXT_FAINT, false);
        hit(x, y, w, h, null, title + ": " + ch.source().description());
    }

    /** A horizontal heading strip spanning 120 degrees, with the heading boxed below it. */
    private void drawHeadingTape(GuiGraphics g, int x, int y, int w, AvionicsChannel heading) {
        g.fill(x, y, x + w, y + 18, -16118253);
        ConsoleDraw.outline(g, x, y, w, 18, EDGE);
        int cx = x + w / 2;
        if (heading.present()) {
            double hdg = heading.value();
            // 120 degrees span the width, so each degree is w / 120 pixels.
            double pxPerDeg = w / 120.0;
            for (int deg = 0; deg < 360; deg += 10) {
                // Adding 540 before the modulo keeps it positive, and subtracting 180 gives an
                // offset in -180..180; at heading 350 the 10-degree tick lands 20 degrees right of
                // centre.
                int tx = cx + (int) Math.round(((deg - hdg + 540.0) % 360.0 - 180.0) * pxPerDeg);
                if (tx >= x + 2 && tx <= x + w - 2) {
                    // Ticks at multiples of 90 are longer and lettered.
                    boolean cardinal = deg % 90 == 0;
                    g.fill(tx, y + 1, tx + 1, y + (cardinal ? 8 : 5), cardinal ? TEXT_DIM : EDGE);
                    if (cardinal) {
                        String c = switch (deg) {
                            case 0 -> "N";
                            case 90 -> "E";
                            case 180 -> "S";
                            default -> "W";
                        };
                        g.drawString(this.font, c, tx - this.font.width(c) / 2, y + 9, TEXT_DIM, false);
                    }
                }
            }
        }
        // A small pointer marks the centre, where the current heading sits.
        ConsoleDraw.polygon(g, new int[]{cx - 5, cx + 5, cx}, new int[]{y + 18, y + 18, y + 12}, CYAN);
        String readout = heading.present()
                ? String.format(Locale.ROOT, "%03.0f", heading.value()) : "---";
        g.fill(cx - 16, y + 19, cx + 17, y + 32, PANEL_RAISED);
        ConsoleDraw.outline(g, cx - 16, y + 19, 33, 13, heading.present() ? CYAN : EDGE);
        g.drawString(this.font, readout, cx - this.font.width(readout) / 2, y + 22,
                heading.present() ? TEXT : TEXT_FAINT, false);
        hit(x, y, w, 32, null, "Heading: " + heading.source().description());
    }

    private void renderFlyStatus(GuiGraphics g, int x, int y, VccMk3SnapshotPacket snap) {
        var airframe = Airframe.byOrdinal(snap.airframeOrdinal());
        String msg;
        int color;
        // Priority runs flip guard, then disarmed, then the first dead axis; the all-clear message
        // needs armed, no guard and no dead axis.
        if (snap.flipGuardActive()) {
            msg = "Flip guard engaged. Lift is at full and everything else is cut until the craft rights itself.";
            color = BAD;
        } else if (!snap.armed()) {
            boolean any = false;
            // Checks every ControlAxis value, not only the cockpit's, when choosing between the
            // ready and nothing-rigged wording.
            for (var axis : ControlAxis.values()) if (snap.axisUsable(axis)) { any = true; break; }
            msg = any ? "Ready. Click SAFE in the header to arm, then use the controls on the left."
                    : "Nothing is rigged yet. Open RIG and fit your hardware onto the craft.";
            color = any ? GOOD : WARN;
        } else {
            // First served axis (other than AUX) with a known but zero authority.
            ControlAxis dead = null;
            for (var axis : ControlAxis.values()) {
                if (axis == ControlAxis.AUX || !hasSlotFor(airframe, axis)) continue;
                float auth = snap.authority(axis);
                // NaN is skipped, so unknown authority never counts as dead.
                if (!Float.isNaN(auth) && auth <= 0f) { dead = axis; break; }
            }
            if (dead != null) {
                msg = "Armed, but " + dead.label().toLowerCase(Locale.ROOT) + " has no authority. "
                        + capitalise(snap.axisReport(dead).note()) + ".";
                color = WARN;
            } else {
                msg = "Armed. Every axis has authority.";
                color = GOOD;
            }
        }
        renderStatus(g, x, y, msg, color, "drag a control   or hold WASD, space, shift");
    }

    /** Time covered by the frame being drawn, so spin speed does not depend on frame rate. */
    private float frameDt = 1f / 60f;

    private void advanceFrameClock() {
        long now = System.nanoTime();
        if (lastFrameNanos != 0L) {
            // The interval is clamped between 1/240 and 0.1 seconds, so one long pause moves
            // animations by at most 0.1 s.
            frameDt = Math.max(0.004166667f, Math.min(0.1f, (now - lastFrameNanos) / 1e9f));
        }
        lastFrameNanos = now;
        animClock += frameDt;
        // testClock runs only during a test on RIG; leaving RIG clears testAxis, while RIG with no
        // test leaves both untouched.
        if (testAxis != null && page == Page.RIG) {
            testClock += frameDt;
        } else if (page != Page.RIG) {
            testAxis = null;
        }
        frame++;
    }

    /** Critically damped spring from the shown value towards the target; a dragged axis follows exactly. */
    private double smoothed(ControlAxis axis, double target) {
        // Non-finite demand is treated as centred.
        if (!Double.isFinite(target)) target = 0;
        // State starts at [0, 0] on first use, so a newly shown axis springs in from centre.
        float[] s = widgetDisplay.computeIfAbsent(axis, a -> new float[2]);
        if (drag != null && drag.axis() == axis) {
            s[0] = (float) target;
            s[1] = 0f;
            return target;
        }
        // Stiffness k = 18 with damping 2k is critical damping; velocity is updated first and
        // position then uses the new velocity.
        float k = 18f;
        // Caps the step at 0.05 s even though frameDt can reach 0.1 s.
        float step = Math.min(0.05f, frameDt);
        float err = (float) target - s[0];
        // From rest towards target 1 at 1/60 s, velocity becomes 324 / 60 = 5.4 and the value 5.4
        // / 60 = 0.09.
        s[1] += (k * k * err - 2f * k * s[1]) * step;
        s[0] += s[1] * step;
        // Once error and velocity are both tiny, it snaps to the target and stops, so a settled
        // widget shows the exact value.
        if (Math.abs(err) < 0.0001f && Math.abs(s[1]) < 0.001f) {
            s[0] = (float) target;
            s[1] = 0f;
        }
        return s[0];
    }

    private void renderFlightData(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket snap) {
        // One to three columns of at least 200 pixels; for w = 436, (436 - 16) / 200 = 2 columns
        // of (420 - 10) / 2 = 205 pixels.
        int cols = Math.max(1, Math.min(3, (w - 16) / 200));
        int colW = (w - 16 - (cols - 1) * 10) / cols;
        // {channel, decimals}
        int[][] rows = {{VccMk3SnapshotPacket.CH_ALTITUDE, 1}, {VccMk3SnapshotPacket.CH_CLIMB, 2}, {VccMk3SnapshotPacket.CH_TERRAIN, 1}, {VccMk3SnapshotPacket.CH_GROUND_SPEED, 1}, {VccMk3SnapshotPacket.CH_AIRSPEED, 1}, {VccMk3SnapshotPacket.CH_HEADING, 0}, {VccMk3SnapshotPacket.CH_PITCH, 1}, {VccMk3SnapshotPacket.CH_ROLL, 1}, {VccMk3SnapshotPacket.CH_PRESSURE, 2}};
        // Names and units match rows by index, so the three arrays must keep the same length and
        // order.
        String[] names = {"ALTITUDE", "CLIMB", "TERRAIN", "GROUND SPD", "AIRSPEED", "HEADING", "PITCH", "ROLL", "PRESSURE"};
        String[] units = {" m", " m/s", " m", " m/s", " m/s", " deg", " deg", " deg", ""};
        // Rows fill each column top to bottom; with 2 columns perCol = ceil(9 / 2) = 5, so entry
        // 5, HEADING, starts column two.
        int perCol = (int) Math.ceil((double) rows.length / cols);
        for (int n = 0; n < rows.length; n++) {
            int col = n / perCol;
            int row = n % perCol;
            int rx = x + 8 + col * (colW + 10);
            int ry = y + 22 + row * 13;
            // Rows that would pass the panel bottom are skipped, not clipped.
            if (ry <= y + h - 12) {
                instrument(g, rx, ry, colW, names[n], snap.channel(rows[n][0]), rows[n][1], units[n]);
            }
        }
    }

    private void renderAtmosphere(GuiGraphics g, int x, int y, int w, @Nullable VccMk3SnapshotPacket snap) {
        int rowY = y + 22;
        // snap may be null here, so every reading goes through channel(snap, n) rather than the
        // snapshot directly.
        AvionicsChannel ground = channel(snap, VccMk3SnapshotPacket.CH_GROUND_SPEED);
        AvionicsChannel air = channel(snap, VccMk3SnapshotPacket.CH_AIRSPEED);
        // instrument returns the next row's y, which the panel chains downwards.
        rowY = instrument(g, x + 8, rowY, w - 16, "GND SPD", ground, 2, " m/s");
        rowY = instrument(g, x + 8, rowY, w - 16, "AIRSPD", air, 2, " m/s");
        if (ground.present() && air.present()) {
            // Wind is ground speed minus airspeed: positive is tailwind, negative headwind, within
            // 0.05 either way still air; ground 12.0 and air 10.5 give "+1.50 tailwind".
            double wind = ground.value() - air.value();
            String kind = Math.abs(wind) < 0.05 ? "still air" : wind > 0.0 ? "tailwind" : "headwind";
            String line = String.format(Locale.ROOT, "%+.2f %s", wind, kind);
            g.drawString(this.font, line, x + 8, rowY, Math.abs(wind) < 0.05 ? TEXT_FAINT : CYAN, false);
        } else {
            g.drawString(this.font, "wind unavailable", x + 8, rowY, TEXT_FAINT, false);
        }
        rowY += 14;

        AvionicsChannel pressure = channel(snap, VccMk3SnapshotPacket.CH_PRESSURE);
        rowY = instrument(g, x + 8, rowY, w - 16, "AIR PRESS", pressure, 3, "");
        if (pressure.present()) {
            String verdict;
            int color;
            // Bands: above 0.75 dense, above 0.45 thinning, otherwise thin.
            if (pressure.value() > 0.75) {
                verdict = "dense, full thrust";
                color = GOOD;
            } else if (pressure.value() > 0.45) {
                verdict = "thinning, thrust down";
                color = WARN;
            } else {
                verdict = "thin, near ceiling";
                color = BAD;
            }
            g.drawString(this.font, verdict, x + 8, rowY, color, false);
        } else {
            g.drawString(this.font, "no altimeter fitted", x + 8, rowY, TEXT_FAINT, false);
        }
        rowY += 14;

        g.fill(x + 8, rowY, x + w - 8, rowY + 1, EDGE);
        AvionicsChannel windSpeed = channel(snap, VccMk3SnapshotPacket.CH_WIND_SPEED);
        AvionicsChannel windFrom = channel(snap, VccMk3SnapshotPacket.CH_WIND_FROM);
        AvionicsChannel heading = channel(snap, VccMk3SnapshotPacket.CH_HEADING);
        // The rose sits 42 pixels below the divider with radius 30, and the wind direction and speed
        // readouts go 77 pixels down, below it.
        drawWindRose(g, x + w / 2, rowY + 42, 30, windFrom, heading);
        g.drawString(this.font, "WND " + (windFrom.present() ? windFrom.format(0) : "---"), x + 8, rowY + 77,
                windFrom.present() ? CYAN : TEXT_FAINT, false);
        String speedText = windSpeed.present() ? windSpeed.format(2) : "---";
        g.drawString(this.font, speedText, x + w - 8 - this.font.width(speedText), rowY + 77, TEXT_DIM, false);
    }

    /**
     * A null packet is read as AutoState.OFF, so the panel keeps its full layout. Its rows are:
     * status at y+20, range and bearing at y+32, route progress at y+44, the controls line at
     * y+53, and the two buttons 24 px above the bottom.
     */
    private void renderAutoPilot(GuiGraphics graphics, int x, int y, int width, int height, @Nullable VccMk3SnapshotPacket packet) {
        VccMk3SnapshotPacket.AutoState auto = packet == null ? VccMk3SnapshotPacket.AutoState.OFF : packet.auto();

        // There are three cases. Disengaged is dim. Engaged with a fix uses the accent colour.
        // Engaged without a fix uses the warning colour.
        int statusColor = !auto.engaged() ? TEXT_FAINT
                : auto.hasFix() ? CYAN : WARN;
        graphics.drawString(this.font,
                trim(auto.status(), width - 16), x + 8, y + 20, statusColor, false);

        // Range and bearing describe a destination, and a route has none; there it
        // reads progress and leg length instead, so the row is never full of dashes.
        String range;
        String bearing;
        // In route mode the two fields show distance run and waypoint index over count. A route
        // with no waypoints shows dashes rather than 0/0.
        if (auto.routeSource()) {
            range = auto.hasFix()
                    ? String.format(Locale.ROOT, "RUN %.0f m", auto.distance()) : "RUN ---";
            bearing = auto.waypointCount() > 0
                    ? "WPT " + auto.waypointIndex() + "/" + auto.waypointCount() : "WPT ---";
        } else {
            range = auto.hasFix()
                    ? String.format(Locale.ROOT, "RNG %.0f m", auto.distance()) : "RNG ---";
            // The bearing needs both a fix and a finite value, so a NaN or infinite bearing shows
            // dashes. The %+ flag forces a sign: 30.4 prints "BRG +30" and -12.6 prints "BRG -13".
            bearing = auto.hasFix() && Float.isFinite(auto.bearingDeg())
                    ? String.format(Locale.ROOT, "BRG %+.0f", auto.bearingDeg()) : "BRG ---";
        }
        graphics.drawString(this.font, range, x + 8, y + 32,
                auto.hasFix() ? TEXT_DIM : TEXT_FAINT, false);
        // The second column starts 78 px right of the first, at x+86.
        int col1 = x + 8 + 78;
        graphics.drawString(this.font, bearing, col1, y + 32,
                auto.hasFix() ? TEXT_DIM : TEXT_FAINT, false);

        // The waypointCount > 0 guard keeps the division below from dividing by zero. Math.min
        // caps the fill: index 3 of 4 gives 0.75, and index 5 of 4 gives 1.
        if (auto.routeSource() && auto.waypointCount() > 0) {
            ConsoleDraw.bar(graphics, x + 8, y + 44, width - 16, 5,
                    Math.min(1f, (float) auto.waypointIndex() / auto.waypointCount()),
                    PANEL, EDGE,
                    auto.engaged() ? CYAN : EDGE_BRIGHT);
        }

        // What it can actually use, named. A craft with forward but no yaw is the
        // common first mistake, and saying so beats a weak status banner.
        String hands = autoPilotHands(packet);
        graphics.drawString(this.font, trim(hands, width - 16),
                x + 8, y + 53,
                auto.engaged() ? CYAN : TEXT_FAINT, false);
        // A null callback makes this a tooltip-only region. It spans y+51 to y+61, which covers
        // the controls line drawn at y+53.
        hit(x + 8, y + 51, width - 16, 10, null, auto.engaged()
                ? "The autopilot is moving these controls. Grab one to take over."
                : "When engaged, the autopilot will move these controls rather than "
                + "commanding the hardware behind them, so every route and curve you "
                + "authored still applies.");

        // Route or Nav, then Engage, on one bottom row.
        int ctrlY = y + height - 24;
        String source = auto.routeSource() ? "ROUTE" : "NAV";
        int sourceW = 52;
        graphics.fill(x + 8, ctrlY, x + 8 + sourceW, ctrlY + 16, PANEL_SUNK);
        ConsoleDraw.outline(graphics, x + 8, ctrlY, sourceW, 16, CYAN);
        graphics.drawString(this.font, source,
                x + 8 + (sourceW - this.font.width(source)) / 2, ctrlY + 4, CYAN, false);
        // The label above is read from the packet, so it changes only when a later snapshot
        // reports the new source.
        hit(x + 8, ctrlY, sourceW, 16, () -> {
            send(VccMk3ActionPacket.Action.CYCLE_AUTO_SOURCE, null, 0, "");
            click(1.1f);
        }, auto.routeSource()
                ? "Following a Pathfinder Computer's planned route. Click to steer "
                + "to a Nav Table target instead."
                : "Steering to a Nav Table target. Click to follow a Pathfinder "
                + "Computer's planned route instead.");

        boolean engaged = auto.engaged();
        String label = engaged ? "DISENGAGE" : "ENGAGE";
        int labelColor = engaged ? WARN : GOOD;
        // The engage button starts 4 px right of the 52-px source button and stretches to 8 px
        // from the panel's right edge. With width 200, bx is x+64 and bw is 200-8-64 = 128.
        int bx = x + 8 + sourceW + 4;
        int bw = width - 8 - (bx - x);
        graphics.fill(bx, ctrlY, bx + bw, ctrlY + 16, engaged ? -13358574 : PANEL_SUNK);
        ConsoleDraw.outline(graphics, bx, ctrlY, bw, 16, labelColor);
        graphics.drawString(this.font, label,
                bx + (bw - this.font.width(label)) / 2, ctrlY + 4, labelColor, false);
        hit(bx, ctrlY, bw, 16, () -> {
            // The lambda captures engaged as it was when drawn, so a click asks for the opposite
            // of what the player saw: 0 to disengage, 1 to engage.
            send(VccMk3ActionPacket.Action.SET_AUTOPILOT, null, engaged ? 0 : 1, "");
            armSound(!engaged);
        }, engaged ? "Hand the levers back. Thrust and yaw return to neutral."
                : "Let the autopilot steer. It moves the cockpit levers rather than the "
                + "hardware, so you can watch what it is asking for and take over by "
                + "grabbing them.");
    }

    /** What autopilot has to work with, in plain words. */
    private String autoPilotHands(@Nullable VccMk3SnapshotPacket packet) {
        // The null packet is handled first, so axisUsable is only ever called on a real snapshot.
        // The checks then go in order: both axes, forward alone, yaw alone, neither.
        if (packet == null) return "no controller";
        boolean forward = packet.axisUsable(ControlAxis.FORWARD);
        boolean yaw = packet.axisUsable(ControlAxis.YAW);
        if (forward && yaw) return "hands on forward and yaw";
        if (forward) return "forward only, nothing can turn the craft";
        if (yaw) return "yaw only, nothing can drive the craft";
        return "neither forward nor yaw has authority";
    }

    // ---- the drawn cockpit -----------------------------------------------

    private void drawLever(GuiGraphics graphics, int x, int y, int w, int h, double value) {
        // The 12-px track is centred in the cell. Its six ticks are spread over h-2 px, and the
        // end ticks (i = 0 and 5) are drawn longer.
        int cx = x + w / 2;
        graphics.fill(cx - 6, y, cx + 6, y + h, PANEL);
        ConsoleDraw.outline(graphics, cx - 6, y, 12, h, EDGE);
        for (int i = 0; i <= 5; i++) {
            // The division by 5.0 is done in floating point before rounding. For h = 52 the ticks
            // land at 1, 11, 21, 31, 41 and 51 px below y.
            int ty = y + (int) Math.round((h - 2) * i / 5.0) + 1;
            graphics.fill(cx + 7, ty, cx + (i % 5 == 0 ? 14 : 11), ty + 1, TEXT_FAINT);
        }
        // The value is clamped to 0..1, with 1 at the top. With h = 100 and value 0.25, knobY is y
        // + round(0.75 × 88) = y + 66; the 12-px knob never leaves the track.
        int knobY = y + (int) Math.round((1.0 - clamp01(value)) * (h - 12));
        graphics.fill(cx - 10, knobY, cx + 10, knobY + 12, BRASS);
        ConsoleDraw.outline(graphics, cx - 10, knobY, 20, 12, BRASS_DARK);
        graphics.fill(cx - 8, knobY + 3, cx + 8, knobY + 4, -11517926);
        graphics.fill(cx - 8, knobY + 7, cx + 8, knobY + 8, -11517926);
    }

    private void drawWheel(GuiGraphics graphics, int x, int y, int w, int h, double value, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // The radius is half the shorter side less 3. A cell too small for r of at least 6 gets
        // nothing drawn.
        int r = Math.min(w, h) / 2 - 3;
        if (r < 6) return;
        ConsoleDraw.ring(graphics, cx, cy, r, 3, EDGE_BRIGHT);
        ConsoleDraw.circle(graphics, cx, cy, r - 7, EDGE);
        // Six spokes turn as one, so the wheel reads as rolled away from home.
        double rotation = clampSigned(value) * 42.0;
        for (int i = 0; i < 6; i++) {
            ConsoleDraw.tick(graphics, cx, cy, 8, r - 3, i * 60.0 + rotation, EDGE_BRIGHT);
        }
        ConsoleDraw.disc(graphics, cx, cy, 7, BRASS);
        ConsoleDraw.circle(graphics, cx, cy, 7, BRASS_DARK);
        // The coloured rim dot sits at the same rotation as the spokes, so the turn still reads
        // when the spokes are hard to tell apart.
        int[] mark = ConsoleDraw.onCircle(cx, cy, r, rotation);
        ConsoleDraw.disc(graphics, mark[0], mark[1], 3, color);
    }

    /** A needle swept through 270 degrees, starting at -135. */
    private void drawDial(GuiGraphics graphics, int x, int y, int w, int h, double value, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.min(w, h) / 2 - 3;
        if (r < 6) return;
        ConsoleDraw.disc(graphics, cx, cy, r, PANEL);
        ConsoleDraw.ring(graphics, cx, cy, r, 2, EDGE_BRIGHT);
        // Eleven ticks 27 degrees apart cover exactly -135 to +135, the needle's full sweep.
        for (int i = 0; i <= 10; i++) {
            ConsoleDraw.tick(graphics, cx, cy, r - 7, r - 2, -135.0 + i * 27.0, TEXT_FAINT);
        }
        // Value 0 points to -135, 0.5 points straight at 0, and 1 points to +135.
        ConsoleDraw.needle(graphics, cx, cy, r - 5, -135.0 + clamp01(value) * 270.0, 2, color);
        ConsoleDraw.disc(graphics, cx, cy, 3, BRASS);
    }

    private void drawStick(GuiGraphics graphics, int x, int y, int w, int h, double dx, double dy) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // The box is square, sized from the shorter side less 4. Below 6 px it is skipped.
        int half = Math.min(w, h) / 2 - 4;
        if (half < 6) return;
        graphics.fill(cx - half, cy - half, cx + half, cy + half, PANEL);
        ConsoleDraw.outline(graphics, cx - half, cy - half, half * 2, half * 2, EDGE);
        graphics.fill(cx - half + 2, cy, cx + half - 2, cy + 1, EDGE);
        graphics.fill(cx, cy - half + 2, cx + 1, cy + half - 2, EDGE);
        // The marker travels at most half-6 px, so its 5-px knob stays inside the box. With half =
        // 30 and dx = 1, mx is cx+24.
        int mx = cx + (int) Math.round(clampSigned(dx) * (half - 6));
        int my = cy + (int) Math.round(clampSigned(dy) * (half - 6));
        ConsoleDraw.thickLine(graphics, cx, cy, mx, my, 2, EDGE_BRIGHT);
        ConsoleDraw.disc(graphics, mx, my, 5, BRASS);
        ConsoleDraw.circle(graphics, mx, my, 5, BRASS_DARK);
    }

    /**
     * The 44×30 housing is fixed in size and centred in the cell. The top band is drawn only when
     * alarm is set, coloured by on.
     */
    private void drawGuarded(GuiGraphics graphics, int x, int y, int w, int h, boolean on, boolean alarm) {
        int bx = x + w / 2 - 22;
        int by = y + h / 2 - 15;
        graphics.fill(bx, by, bx + 44, by + 30, PANEL);
        ConsoleDraw.outline(graphics, bx, by, 44, 30, EDGE);
        if (alarm) {
            graphics.fill(bx + 3, by + 3, bx + 41, by + 12, on ? -14137808 : -10737624);
            ConsoleDraw.outline(graphics, bx + 3, by + 3, 38, 9,
                    on ? GOOD : BAD);
        }
        // The switch sits 4 px higher when on (by+15) than when off (by+19).
        int sy = on ? by + 15 : by + 19;
        graphics.fill(bx + 15, sy, bx + 29, sy + 9, on ? GOOD : EDGE_BRIGHT);
        ConsoleDraw.outline(graphics, bx + 15, sy, 14, 9, EDGE);
    }

    private void drawSelector(GuiGraphics graphics, int x, int y, int w, int h, double value, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.min(w, h) / 2 - 3;
        if (r < 6) return;
        ConsoleDraw.disc(graphics, cx, cy, r, PANEL);
        ConsoleDraw.ring(graphics, cx, cy, r, 2, EDGE_BRIGHT);
        // Five detents, 45 degrees apart; the needle snaps to the nearest one.
        for (int i = 0; i < 5; i++) {
            // The five detents run from -90 to +90 in 45-degree steps.
            ConsoleDraw.tick(graphics, cx, cy, r - 8, r - 2, -90.0 + i * 45.0, TEXT_FAINT);
        }
        // The clamped value is scaled to 0..4 and rounded, so the needle only rests on a detent.
        // For example, 0.6 gives 2.4, which rounds to 2, pointing at 0 degrees.
        ConsoleDraw.needle(graphics, cx, cy, r - 6,
                -90.0 + Math.round(clamp01(value) * 4.0) * 45.0, 3, color);
        ConsoleDraw.disc(graphics, cx, cy, 4, BRASS);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean lit, int color) {
        // The face is a square 12 px smaller than the shorter side, centred in the cell.
        int size = Math.min(w, h) - 12;
        int bx = x + (w - size) / 2;
        int by = y + (h - size) / 2;
        graphics.fill(bx, by, bx + size, by + size, PANEL);
        ConsoleDraw.outline(graphics, bx, by, size, size, EDGE);
        // A lit face uses the full colour with a wider inset. An unlit one uses a larger face
        // blended 0.55 toward the dark base.
        int inset = lit ? 5 : 3;
        graphics.fill(bx + inset, by + inset, bx + size - inset, by + size - inset,
                lit ? color : ConsoleDraw.blend(color, PANEL_SUNK, 0.55f));
    }

    // ---- the avionics set, drawn ---------------------------------------

    /**
     * A flight horizon drawn behind a fixed aircraft symbol.
     */
    private void drawAttitudeBall(GuiGraphics graphics, int cx, int cy, int r,
                                  AvionicsChannel pitch, AvionicsChannel roll) {
        // When both channels are absent only a plain disc is drawn. When either is present, the
        // other reads as zero.
        if (!pitch.present() && !roll.present()) {
            ConsoleDraw.disc(graphics, cx, cy, r, HORIZON_SKY);
        } else {
            // A missing channel reads as level.
            ConsoleDraw.horizonDisc(graphics, cx, cy, r,
                    pitch.orElse(0.0) * (r / 45.0), Math.tan(Math.toRadians(roll.orElse(0.0))),
                    HORIZON_SKY, HORIZON_GROUND, CYAN);
        }
        ConsoleDraw.ring(graphics, cx, cy, r, 2, EDGE_BRIGHT);

        // The aircraft symbol. Fixed, which is the whole point.
        graphics.fill(cx - 20, cy, cx - 7, cy + 2, BRASS);
        graphics.fill(cx + 8, cy, cx + 21, cy + 2, BRASS);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, BRASS);
    }

    /** Wind direction as a needle on a compass rose, turned by the second channel. */
    private void drawWindRose(GuiGraphics graphics, int cx, int cy, int r,
                              AvionicsChannel direction, AvionicsChannel heading) {
        ConsoleDraw.circle(graphics, cx, cy, r, EDGE);
        // Eight ticks mark every 45 degrees. The short bar below them marks the top of the rose.
        for (int i = 0; i < 8; i++) {
            ConsoleDraw.tick(graphics, cx, cy, r - 5, r, i * 45.0, TEXT_FAINT);
        }
        graphics.fill(cx - 1, cy - r + 2, cx + 2, cy - r + 10, BRASS);

        // With no direction, the rose is drawn with "--" and no needle.
        if (!direction.present()) {
            graphics.drawString(this.font, "--", cx - this.font.width("--") / 2, cy - 4, TEXT_FAINT, false);
            return;
        }
        // The needle angle is direction less heading, so it reads relative to the craft; a missing
        // heading counts as 0. Direction 90 with heading 30 points the needle at 60.
        int[] tip = ConsoleDraw.onCircle(cx, cy, r - 6, direction.value() - heading.orElse(0.0));
        ConsoleDraw.thickLine(graphics, cx, cy, tip[0], tip[1], 3, CYAN);
        ConsoleDraw.disc(graphics, cx, cy, 2, BRASS);
    }

    // =======================================================================
    //  Hardware: the link ledger, the card rack, and the three bays
    // =======================================================================

    private void renderHardware(GuiGraphics graphics, int x, int y,
                                @Nullable VccMk3SnapshotPacket packet, int mouseX, int mouseY) {
        int top = bodyTop();
        int bodyH = bodyHeight();
        int canvasW = canvasW();
        boolean narrow = hardwareNarrow();
        // The left column is a fixed 396 px wide. The ledger starts 8 px past it and is never
        // narrower than 200 px.
        int bay = RACK_COL_W;
        int leftX = x + 8;
        // On a narrow window there is no right-hand column; the ledger runs to the edge.
        int rightColW = narrow ? 0 : rightCol();
        int rightX = x + canvasW - rightColW + 8;
        int rightW = rightColW - 16;
        int ledgerX = x + 8 + bay + 8;
        int ledgerW = Math.max(200, (narrow ? x + canvasW - 8 : rightX - 8) - ledgerX);
        // The space left under the card rack and the player's cards.
        int leftStackY = top + 8 + 326;
        int leftStackH = bodyH - 16 - 326;
        boolean leftStack = leftStackH >= 76;
        // In the narrow layout that leftover height is split into two panels. For example, with
        // bodyH 442 it is 100 px, giving instruments 46 px and safety 46 px.
        int stackH = (leftStackH - 8) / 2;

        // The card rack and the operator's own inventory share one column.
        panel(graphics, leftX, top + 8, bay, 194, "CARD RACK", BRASS);
        panel(graphics, leftX, top + 8 + 202, bay, 116, "YOUR CARDS");
        panel(graphics, ledgerX, top + 8, ledgerW, bodyH - 16, "LINK LEDGER", CYAN);

        if (narrow) {
            if (leftStack) {
                panel(graphics, leftX, leftStackY, bay, stackH, "INSTRUMENTS", GOOD);
                panel(graphics, leftX, leftStackY + stackH + 8, bay, leftStackH - stackH - 8,
                        "SAFETY", WARN);
            }
        } else {
            if (leftStack) panel(graphics, leftX, leftStackY, bay, leftStackH, "HOW A BAY WORKS");
            // Each stack takes at most a quarter of the body height; remote control gets the rest.
            rightInstrH = Math.min(138, (bodyH - 16) / 4);
            rightSafetyH = Math.min(128, (bodyH - 16) / 4);
            rightRemoteY = top + 8 + rightInstrH + rightSafetyH + 16;
            rightRemoteH = top + bodyH - 8 - rightRemoteY;
            panel(graphics, rightX, top + 8, rightW, rightInstrH, "INSTRUMENTS", GOOD);
            panel(graphics, rightX, top + 8 + rightInstrH + 8, rightW, rightSafetyH, "SAFETY", WARN);
            if (rightRemoteH >= 60) {
                panel(graphics, rightX, rightRemoteY, rightW, rightRemoteH, "REMOTE CONTROL", CYAN);
            }
        }

        // The panels above are already drawn, so the layout stays visible while waiting. The
        // return comes before counting, the ledger and the bay contents.
        if (packet == null) {
            graphics.drawString(this.font, "Waiting for the controller.",
                    ledgerX + 12, top + 40, TEXT_FAINT, false);
            renderStatus(graphics, x, y, "No signal from the controller.", WARN, "");
            return;
        }

        // Ready, need setup, broken.
        int[] counts = new int[3];
        for (VccMk3SnapshotPacket.SlotEntry entry : packet.slots()) {
            LinkHealth h = VccMk3SnapshotPacket.healthOf(entry);
            if (h == LinkHealth.OK) counts[0]++;
            else if (h.severity() == LinkHealth.Severity.WARN) counts[1]++;
            else if (h.severity() == LinkHealth.Severity.BAD) counts[2]++;
        }
        int fy = top + 8 + 20;
        graphics.fill(ledgerX + 6, fy, ledgerX + ledgerW - 6, fy + 18, PANEL);
        graphics.drawString(this.font, counts[0] + " ready",
                ledgerX + 12, fy + 5, GOOD, false);
        graphics.drawString(this.font, counts[1] + " need setup",
                ledgerX + 92, fy + 5, counts[1] > 0 ? WARN : TEXT_FAINT, false);
        graphics.drawString(this.font, counts[2] + " broken",
                ledgerX + 196, fy + 5, counts[2] > 0 ? BAD : TEXT_FAINT, false);
        smallButton(graphics, ledgerX + ledgerW - 76, fy + 1, 66, 16, "RESCAN", CYAN, () -> {
            send(VccMk3ActionPacket.Action.RESCAN, null, 0, "");
            click(1.2f);
        }, "Sweep the craft for hardware and instruments again, without touching "
                + "your rig. Press it after adding or moving a bearing.");
        // When no safety panel fits, the flip guard moves up here so it can still be reached.
        if (narrow && !leftStack) {
            // This button sits left of RESCAN: RESCAN starts at ledgerW-76 and this one at
            // ledgerW-150 with width 68, leaving a 6-px gap. A non-positive angle reads OFF; any
            // other is rounded.
            smallButton(graphics, ledgerX + ledgerW - 150, fy + 1, 68, 16,
                    "GUARD " + (packet.flipGuardDegrees() <= 0 ? "OFF"
                            : String.valueOf(Math.round(packet.flipGuardDegrees()))),
                    packet.flipGuardActive() ? BAD : WARN, () -> {
                        send(VccMk3ActionPacket.Action.SET_FLIP_GUARD, null, nextFlipGuard(packet), "");
                        click(1.1f);
                    }, "Flip guard. Tilt past this angle and everything except lift is "
                            + "cut until the craft rights itself. Click to cycle: off, "
                            + "45, 62, 75 degrees.");
        }

        int listY = fy + 24;
        int listH = top + 8 + bodyH - 16 - listY - 4;
        // The row height is listH/24 clamped to 13..26, and the capacity is listH divided by it,
        // at least 4. A list 300 px tall gives 12, raised to rows of 13 px, with capacity 23. A
        // list 600 px tall gives rows of 25 px, with capacity 24.
        int rowCap = Math.max(13, Math.min(26, listH / 24));
        int capacity = Math.max(4, listH / rowCap);
        int entries = packet.slots().size();
        // The scroll is clamped to 0..entries-capacity before the bounds and rows use it, so a
        // shrinking list never starts past its end. For example, 30 entries with capacity 23 allow
        // at most 7; fewer entries than capacity force 0.
        ledgerScroll = Math.max(0, Math.min(ledgerScroll, Math.max(0, entries - capacity)));
        ledgerBounds = listBounds(ledgerX, listY, ledgerW, listH, entries, capacity);
        // At most capacity rows are drawn, starting at the scroll offset, each rowCap tall.
        for (int i = ledgerScroll; i < entries && (i - ledgerScroll) < capacity; i++) {
            renderLedgerRow(graphics, ledgerX + 6, listY + (i - ledgerScroll) * rowCap,
                    ledgerW - 12, rowCap, packet.slots().get(i), packet, mouseX, mouseY);
        }
        // The scrollbar appears only when rows overflow. Its track is exactly as tall as the
        // visible rows.
        if (entries > capacity) {
            scrollbar(graphics, ledgerX + ledgerW - 7, listY, 3, capacity * rowCap,
                    entries, ledgerScroll, capacity, EDGE_BRIGHT);
        }

        // The bay contents are filled into the panels laid out earlier. Bay help replaces the left
        // stack only in the wide layout.
        renderCardRack(graphics, x, y, packet);
        renderPlayerInventory(graphics, x, y);
        if (narrow) {
            if (leftStack) {
                renderInstruments(graphics, leftX, leftStackY, bay, stackH, packet);
                renderSafety(graphics, leftX, leftStackY + stackH + 8, bay, leftStackH - stackH - 8, packet);
            }
        } else {
            if (leftStack) renderBayHelp(graphics, leftX, leftStackY, bay, leftStackH);
            renderInstruments(graphics, rightX, top + 8, rightW, rightInstrH, packet);
            renderSafety(graphics, rightX, top + 8 + rightInstrH + 8, rightW, rightSafetyH, packet);
            if (rightRemoteH >= 60) renderRemote(graphics, rightX, rightRemoteY, rightW, rightRemoteH, packet);
        }

        String message;
        int colour;
        // The message goes by priority: broken beats half-finished, which beats empty, which beats
        // ready. One broken bay with three ready still shows the broken message, in the alarm
        // colour.
        if (counts[2] > 0) {
            message = counts[2] + (counts[2] == 1 ? " bay is broken." : " bays are broken.")
                    + " Each row says what to do about it.";
            colour = BAD;
        } else if (counts[1] > 0) {
            message = counts[1] + (counts[1] == 1 ? " bay is half-finished." : " bays are half-finished.")
                    + " A bay needs the card that names the hardware and a Governor Card "
                    + "beside it.";
            colour = WARN;
        } else if (counts[0] == 0) {
            message = "No hardware yet. Put a Propeller Card in a bay's left slot and a "
                    + "Governor Card beside it.";
            colour = WARN;
        } else {
            message = counts[0] + (counts[0] == 1 ? " bay is" : " bays are") + " ready. "
                    + "Fit them onto the craft on RIG.";
            colour = GOOD;
        }
        // Unlike the no-signal status, this one carries a hint about clicking ledger rows.
        renderStatus(graphics, x, y, message, colour, "click a row to switch it to a signal link");
    }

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
                        x + 10, ry, TEXT_FAINT, false);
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
            int tagColor = st == 3 ? BAD : present ? GOOD : TEXT_FAINT;
            String label = kinds[i].label().replace(" Sensor", "").replace(" Computer", "");
            // The label is trimmed to w - 34 minus the tag's width, which keeps it clear of the
            // right-aligned tag.
            g.drawString(font, trim(label, w - 34 - font.width(tag)), x + 10, ry,
                    present ? TEXT_DIM : TEXT_FAINT, false);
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
            int hc = signalLinked ? CYAN : h.color();
            // The bay number is dimmed only when the bay is empty and also not a signal link.
            g.drawString(font, String.format(Locale.ROOT, "%02d", row + 1), rx, ry + 5, h == LinkHealth.EMPTY && !signalLinked ? TEXT_FAINT : hc, false);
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
            for (int c = 0; c < 9; c++) slotBackdrop(g, x + 125 + c * 18, y + 288 + r * 18, EDGE, false);
        }
        for (int c = 0; c < 9; c++) slotBackdrop(g, x + 125 + c * 18, y + 346, EDGE_BRIGHT, false);
    }

    /**
     * The signal flag selects the lighter fill, but every caller here passes false.
     */
    private void slotBackdrop(GuiGraphics g, int x, int y, int accent, boolean signal) {
        g.fill(x, y, x + 18, y + 18, signal ? PANEL_RAISED : PANEL_SUNK);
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

        g.fill(x, y, x + w, y + rowH, hover ? PANEL_RAISED : PANEL_SUNK);
        // A three-pixel strip on the left edge carries the link health colour.
        g.fill(x, y, x + 3, y + rowH, color);

        // Top-aligned when two lines fit, vertically centred otherwise.
        int line1 = rowH >= 19 ? y + 2 : y + (rowH - 8) / 2;

        g.drawString(font, String.format(Locale.ROOT, "%02d", s.row() + 1), x + 9, line1, TEXT_FAINT, false);
        String codeTag = cat == null ? "-" : cat.shortLabel();
        g.drawString(font, codeTag, x + 30, line1, cat == null ? TEXT_FAINT : cat.color() | 0xFF000000, false);
        g.drawString(font, statusWord(h), x + 72, line1, color, false);

        int textRight = x + 128;
        boolean twoLine = rowH >= 19;
        int line2 = twoLine ? y + 2 : y + (rowH - 8) / 2;
        // A faulty row shows the problem text plus any detail in brackets, and adds the suggested
        // fix on a second line only when the row is tall enough.
        if (h != LinkHealth.OK && h != LinkHealth.EMPTY) {
            String msg = h.problem();
            if (!s.detail().isEmpty()) msg += " (" + s.detail() + ")";
            g.drawString(font, trim(msg, w - 136), textRight, line2, TEXT, false);
            if (twoLine) g.drawString(font, trim(h.fix(), w - 136), textRight, y + 11, TEXT_FAINT, false);
        } else if (h == LinkHealth.OK && cat != null) {
            g.drawString(font, cat.label() + " linked and ready", textRight, twoLine ? y + 6 : line2, TEXT_DIM, false);
        } else if (signalLinked) {
            boolean listening = (p.linkRxMask() & (1 << s.row())) != 0;
            g.drawString(font, listening ? "Signal link, RECEIVING" : "Signal link, transmitting", textRight, twoLine ? y + 6 : line2, listening ? CYAN : TEXT_FAINT, false);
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
            g.fill(x + 8, ty, x + 20, ty + 12, PANEL_SUNK);
            ConsoleDraw.outline(g, x + 8, ty, 12, 12, BRASS);
            g.drawString(font, step[0], x + 12, ty + 3, BRASS, false);
            // The advance is the line count from drawWrapped times 10, plus 8, with a floor of 18;
            // two lines give 28, one line gives 18.
            ty += Math.max(18, drawWrapped(g, step[1], x + 26, ty + 2, w - 36, 2, TEXT_DIM) * 10 + 8);
        }
        // The divider and the control surface note appear only when at least 24 pixels remain
        // below the last step.
        if (ty < y + h - 24) {
            g.fill(x + 8, ty, x + w - 8, ty + 1, EDGE);
            drawWrapped(g, "A control surface needs a governor too. It is turned by its own cogwheel, so the console drives that cogwheel to hold an angle.", x + 8, ty + 6, w - 16, 3, TEXT_FAINT);
        }
    }

    private void renderSafety(GuiGraphics g, int x, int y, int w, int h, VccMk3SnapshotPacket p) {
        if (h < 46) return;
        int ty = y + 22;
        g.drawString(font, "FLIP GUARD", x + 8, ty, TEXT_DIM, false);
        ty += 12;
        g.fill(x + 8, ty, x + w - 8, ty + 16, PANEL_SUNK);
        ConsoleDraw.outline(g, x + 8, ty, w - 16, 16, p.flipGuardActive() ? BAD : EDGE);
        String label = flipGuardLabel(p);
        g.drawString(font, label, x + 14, ty + 4, p.flipGuardActive() ? BAD : TEXT_DIM, false);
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
                x + 8, ty, w - 16, Math.min(4, room), TEXT_FAINT);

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
                    x + 8, y + h - 16, WARN, false);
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
        g.drawString(font, "listening", x + 8, ty, listening > 0 ? CYAN : TEXT_FAINT, false);
        String s1 = String.valueOf(listening);
        g.drawString(font, s1, x + w - 8 - font.width(s1), ty, listening > 0 ? CYAN : TEXT_FAINT, false);
        ty += 12;
        g.drawString(font, "transmitting", x + 8, ty, talking > 0 ? TEXT_DIM : TEXT_FAINT, false);
        String s2 = String.valueOf(talking);
        g.drawString(font, s2, x + w - 8 - font.width(s2), ty, talking > 0 ? TEXT_DIM : TEXT_FAINT, false);
        ty += 16;
        // Wrapped to at most five lines, with no check against the panel's remaining height.
        drawWrapped(g, "Click a ledger row to make it a signal link. Shift-click a link to make it listen, and a Linked Controller can then fly the craft from outside this console.", x + 8, ty, w - 16, 5, TEXT_FAINT);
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
        panel(g, rx, top + 8, rightW, bodyH - 16, "AXIS MIX", CYAN);
        // Without a snapshot both panel frames still draw, with a waiting message and an amber
        // status line.
        if (p == null) {
            g.drawString(font, "Waiting for the controller.", x + 8 + 12, top + 40, TEXT_FAINT, false);
            renderStatus(g, x, y, "No signal from the controller.", WARN, "");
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
        renderStatus(g, x, y, "Everything on this page is measured from the craft, not authored. If it disagrees with RIG, the craft has changed since you rigged it.", TEXT_DIM, "hover a device for its offset");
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
            g.fill(x + 6, ty, x + w - 6, ty + 15, PANEL_SUNK);
            g.fill(x + 6, ty, x + 9, ty + 15, unknownAuth ? EDGE : ax.color());
            g.drawString(font, ax.label().toUpperCase(Locale.ROOT), x + 14, ty + 4,
                    unknownAuth ? TEXT_FAINT : ax.color(), false);
            // Demand is shown as a signed whole percent; e.g. -0.42 prints "asking -42%".
            String demandStr = String.format(Locale.ROOT, "asking %+.0f%%", demand * 100.0f);
            g.drawString(font, demandStr, x + w - 12 - font.width(demandStr), ty + 4,
                    Math.abs(demand) > 0.001 ? TEXT : TEXT_FAINT, false);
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
                g.drawString(font, trim(occupant, w - 150), x + 16, ty, unrigged ? BAD : TEXT_DIM, false);
                // The slot's gain scaled by the current demand, or the bare gain when nothing is asked.
                ConsoleDraw.signedBar(g, x + w - 136, ty - 1, 92, 9,
                        sr.gain() * (Math.abs(demand) > 0.001 ? demand : 1), 0xFF0A0E13, EDGE,
                        unrigged ? BAD : ax.color());
                String gainStr = unrigged ? "none" : String.format(Locale.ROOT, "%+.2f", sr.gain());
                g.drawString(font, gainStr, x + w - 38, ty, unrigged ? BAD : TEXT_FAINT, false);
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
                g.drawString(font, trim(why, w - 28), x + 16, ty, TEXT_FAINT, false);
                ty += 11;
            }
            ty += 6;
        }

        // The coupling verdict box needs 44 free pixels at the bottom; it is green when coupling
        // is clean and amber otherwise.
        if (ty < y + h - 44) {
            VccMk3SnapshotPacket.Coupling cp = p.coupling();
            int col = cp.clean() ? GOOD : WARN;
            g.fill(x + 6, y + h - 44, x + w - 6, y + h - 43, EDGE);
            g.fill(x + 6, y + h - 36, x + w - 6, y + h - 8, ConsoleDraw.blend(0xFF0A0E13, col, 0.10f));
            ConsoleDraw.outline(g, x + 6, y + h - 36, w - 12, 28, col);
            g.drawString(font, cp.title(), x + 12, y + h - 31, col, false);
            g.drawString(font, trim(cp.detail(), w - 24), x + 12, y + h - 20, TEXT_DIM, false);
        }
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
        ConsoleDraw.outline(g, px, py, pw, ph, EDGE);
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
                    + "craft will draw itself here.", px + 10, py + ph / 2 - 10, pw - 20, 3, TEXT_FAINT);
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
        ConsoleDraw.thickLine(g, px + pw / 2, py + 6, px + pw / 2, py + 15, 2, BRASS);
        g.fill(px + pw / 2 - 4, py + 13, px + pw / 2 + 5, py + 15, BRASS);
        g.drawString(font, "FWD", px + pw / 2 + 9, py + 7, TEXT_FAINT, false);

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
        g.fill(cx - 5, cz - 4, cx + 6, cz + 5, PANEL_RAISED);
        // The cockpit box is drawn after the devices, so it stays visible when a device sits at
        // offset zero.
        ConsoleDraw.outline(g, cx - 5, cz - 4, 11, 9, BRASS);

        // Scale bar, bottom left: five blocks.
        int five = (int) Math.round(5 * s.scale());
        g.fill(px + 8, py + ph - 12, px + 8 + five, py + ph - 11, TEXT_FAINT);
        g.drawString(font, "5 m", px + 12 + five, py + ph - 16, TEXT_FAINT, false);

        // Count, top right.
        int spinning = 0;
        // Only the measured rpm counts towards "driven"; a device pinned by an override but
        // measuring 0 is not included.
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) if (d.actualRpm() != 0) spinning++;
        String count = devices.size() + " device" + (devices.size() == 1 ? "" : "s")
                + ", " + spinning + " driven";
        g.drawString(font, count, px + pw - 8 - font.width(count), py + 5, TEXT_FAINT, false);
        if (offView > 0) {
            String lost = offView + " off view, craft too large to fit";
            g.drawString(font, lost, px + 8, py + 5, WARN, false);
        }
    }

    private void renderPlanDevice(GuiGraphics g, int x, int y,
                                  VccMk3SnapshotPacket.DeviceEntry d,
                                  VccMk3SnapshotPacket pkt, boolean armed) {
        DeviceCategory cat = categoryOfDevice(d);
        // OR-ing 0xFF000000 makes the category colour fully opaque. A slot's axis colour, when the
        // device has one, replaces it.
        int colour = slotColourOf(pkt, d.id(), cat == null ? EDGE : cat.color() | 0xFF000000);
        // A pinned rpm wins over the measured one.
        int live = d.overrideRpm() >= 0 ? d.overrideRpm() : d.actualRpm();
        // 256 rpm counts as full throttle and the value is clamped to ±1. For example, 128 rpm
        // gives 0.5, and 600 rpm gives 1.
        float throttle = live / 256f;
        throttle = Math.max(-1f, Math.min(1f, throttle));

        if (!d.enabled()) {
            // Off: a boxed cross and nothing implied.
            ConsoleDraw.outline(g, x - 6, y - 6, 12, 12, BAD);
            ConsoleDraw.line(g, x - 4, y - 4, x + 3, y + 3, BAD);
            ConsoleDraw.line(g, x + 3, y - 4, x - 4, y + 3, BAD);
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
                ConsoleDraw.line(g, x - 7 - 1, y, x + 7 + 1, y, EDGE_BRIGHT);
                // The surface's deflection is shown as an angle: full throttle swings the pointer
                // 55 degrees off the grey reference bar.
                float aim = throttle * 55f;
                int[] tip = ConsoleDraw.onCircle(x, y, 10, aim);
                ConsoleDraw.thickLine(g, x, y, tip[0], tip[1], 2, colour);
                ConsoleDraw.disc(g, x, y, 2, BRASS);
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
                ConsoleDraw.circle(g, x, y - 7, r, armed ? colour : EDGE);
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
        ConsoleDraw.outline(g, px, py, pw, ph, EDGE);
        g.drawString(font, "ELEVATION", px + 6, py + 4, TEXT_FAINT, false);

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
                    ? slotColourOf(pkt, d.id(), cat == null ? EDGE : cat.color() | 0xFF000000)
                    : BAD;
            ConsoleDraw.disc(g, x, y, 2, colour);
        }
        g.drawString(font, "deck", px + pw - 8 - font.width("deck"), baseY - 10, TEXT_FAINT, false);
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
                    "AIRFRAME", BRASS);
            g.drawString(font, "No signal from the controller.", x + 8 * 3, py + 40,
                    TEXT_FAINT, false);
            renderStatus(g, x, y, "No signal from the controller.", WARN, "");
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
        panel(g, px, py, pw, ph, "BOUND HARDWARE", CYAN);

        List<VccMk3SnapshotPacket.DeviceEntry> devices = pkt.devices();
        String count = String.valueOf(devices.size());
        g.drawString(font, count, px + pw - 8 - font.width(count), py + 5, TEXT_FAINT, false);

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
        g.fill(px + 4, by + 3, px + pw - 4, by + 19, PANEL);
        String summary = claimed + " on the craft";
        g.drawString(font, summary, px + 8 + 1, by + 7, GOOD, false);
        String spareText = spare + " spare";
        g.drawString(font, spareText, px + pw - 8 - 1 - font.width(spareText),
                by + 7, spare > 0 ? WARN : TEXT_FAINT, false);

        // Rows passing the current filter.
        List<VccMk3SnapshotPacket.DeviceEntry> rows = new ArrayList<>();
        for (VccMk3SnapshotPacket.DeviceEntry d : devices) {
            boolean isBound = bound.containsKey(d.id());
            boolean isBroken = !d.note().isEmpty() && isBound;
            switch (hardwareFilter) {
                case ALL -> rows.add(d);
                case SPARE -> { if (!isBound) rows.add(d); }
                // The FAULT filter matches the tab's count: only fitted devices carrying a note.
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
                    sel ? PANEL_RAISED : hov ? PANEL_LIVE : 0xFF0A0E13);
            if (sel) ConsoleDraw.outline(g, px + 4, ry, pw - 8, rowH - 3, CYAN);

            // Here an out-of-range category is clamped rather than mapped to null: -1 gives the
            // first category and a too-large index gives the last.
            DeviceCategory cat = DeviceCategory.values()[Math.max(0,
                    Math.min(DeviceCategory.values().length - 1, d.category()))];
            g.fill(px + 8 + 1, ry + 6, px + 8 + 13, ry + 18,
                    ConsoleDraw.blend(0xFF0A0E13, cat.color(), 0.35f));
            ConsoleDraw.outline(g, px + 8 + 1, ry + 6, 12, 12, cat.color());

            // Name on the left, block offset on the right, assignment beneath.
            g.drawString(font, trim(d.label(), 92), px + 8 + 19, ry + 5,
                    sel ? TEXT : TEXT_DIM, false);
            String wiring = d.relX() + ", " + d.relY() + ", " + d.relZ();
            g.drawString(font, wiring, px + pw - 8 - 2 - font.width(wiring), ry + 5, TEXT_FAINT, false);
            String slot = bound.get(d.id());
            if (slot == null) {
                // An unfitted device shows its note when it has one, otherwise the prompt to
                // assign it.
                String prompt = d.note().isEmpty() ? "spare, click a part of the craft" : d.note();
                g.drawString(font, trim(prompt, pw - 8 * 4 - 4),
                        px + 8 + 19, ry + 18, WARN, false);
            } else if (!d.note().isEmpty()) {
                // Fitted but faulty: the slot it fills cannot act.
                var spec = frame.slot(slot);
                g.fill(px + 8 + 19, ry + 19, px + 8 + 25, ry + 25, BAD);
                // The slot's label comes from the airframe when the key is known, otherwise the
                // raw key is shown.
                g.drawString(font, trim((spec == null ? slot : spec.label()) + ", cannot act",
                        pw - 8 * 4 - 20), px + 8 + 30, ry + 18, BAD, false);
            } else {
                var spec = frame.slot(slot);
                g.fill(px + 8 + 19, ry + 19, px + 8 + 25, ry + 25, GOOD);
                g.drawString(font, trim(spec == null ? slot : spec.label(),
                        pw - 8 * 4 - 20), px + 8 + 30, ry + 18, TEXT_FAINT, false);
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
                    hardwareFilter == HardwareFilter.ALL ? WARN : GOOD, false);
        }
        // The scrollbar is drawn only when the rows do not all fit.
        if (rows.size() > shown) {
            scrollbar(g, px + pw - 7, listTop, 3, shown * rowH,
                    rows.size(), rigDeviceScroll, shown, EDGE_BRIGHT);
        }

        // Filter tabs along the bottom.
        int tabY = py + ph - 26;
        g.fill(px + 4, tabY, px + pw - 4, tabY + 22, PANEL);
        ConsoleDraw.outline(g, px + 4, tabY, pw - 8, 22, EDGE);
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
            int tint = f == HardwareFilter.FAULT && n > 0 ? BAD
                    : f == HardwareFilter.SPARE && n > 0 ? WARN : CYAN;
            g.fill(tx, tabY + 4, tx + bw, tabY + 18, on ? PANEL_SUNK : PANEL_RAISED);
            ConsoleDraw.outline(g, tx, tabY + 4, bw, 14, on ? tint : EDGE);
            g.drawString(font, label, tx + 6, tabY + 8, on ? tint : TEXT_FAINT, false);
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

    /**
     * The RIG page: the airframe selector, the board with its slots or device
     * plots, the kinetic cards, the axis test strip and the legend.
     */
    private void renderRigBoard(GuiGraphics gfx, int x, int y, int w, int h,
                                VccMk3SnapshotPacket snap, Airframe af, int mx, int my) {
        panel(gfx, x, y, w, h, "AIRFRAME", BRASS);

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
            gfx.fill(tx, y + 2, tx + tw, y + 14, on ? PANEL_SUNK : PANEL_RAISED);
            ConsoleDraw.outline(gfx, tx, y + 2, tw, 12, on ? BRASS : EDGE);
            gfx.drawString(font, lab, tx + 6, y + 5, on ? BRASS : TEXT_FAINT, false);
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
                testAxis == null ? TEXT_FAINT : CYAN, false);
        int cx = sx + font.width(lead) + 10;
        for (ControlAxis a : axes) {
            boolean active = a == testAxis;
            // Axes the snapshot reports as unusable still get a chip, only dimmer, and their
            // tooltip explains why nothing would move.
            boolean wired = snap.axisUsable(a);
            int tw = font.width(a.shortLabel()) + 12;
            gfx.fill(cx, y, cx + tw, y + 15, active ? PANEL_RAISED : PANEL_SUNK);
            ConsoleDraw.outline(gfx, cx, y, tw, 15, active ? a.color()
                    : wired ? EDGE : -14011328);
            gfx.drawString(font, a.shortLabel(), cx + 6, y + 4,
                    active ? a.color() : wired ? TEXT_FAINT : -12957865, false);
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
        ConsoleDraw.disc(gfx, comX, comY, 7, ConsoleDraw.blend(-16118253, BRASS, 0.25f));
        for (int d = -7; d <= 7; d++) {
            // Row d of a radius-7 disc reaches floor(sqrt(49 - d*d)) px from the centre; at d = 3
            // that is floor(6.32) = 6. Rows at or below the centre fill the right half and rows
            // above fill the left, so two opposite quarters come out solid.
            int halfChord = (int) Math.floor(Math.sqrt(49 - d * d));
            if (halfChord < 0) continue;
            if (d >= 0) gfx.fill(comX, comY + d, comX + halfChord + 1, comY + d + 1, BRASS);
            else gfx.fill(comX - halfChord, comY + d, comX + 1, comY + d + 1, BRASS);
        }
        ConsoleDraw.circle(gfx, comX, comY, 8, BRASS);
        gfx.drawString(font, "CoM", comX + 12, comY - 3, BRASS, false);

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
        ConsoleDraw.dashedLine(gfx, comX, comY, sx, sy, ConsoleDraw.blend(BRASS, -16118253, 0.45f), 4, 4);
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
            gfx.drawString(font, arm, lx, ly, ConsoleDraw.blend(BRASS, TEXT_DIM, 0.4f), false);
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
        ConsoleDraw.outline(gfx, x, y, pw, ph, EDGE);
        gfx.fill(x + 1, y + 1, x + pw - 1, y + 13, -15459548);
        gfx.fill(x + 1, y + 13, x + pw - 1, y + 14, CYAN);
        gfx.drawString(font, "FUNCTION", x + 6, y + 4, TEXT_DIM, false);
        int ry = y + 18;
        for (SlotSpec sl : af.slotList()) {
            boolean sel = sl.key().equals(selectedSlot);
            int holstered = counts.getOrDefault(sl.key(), 0);
            int color = sl.axis().color();
            // Each row box is 19 px tall, leaving a 3 px gap before the next row.
            gfx.fill(x + 4, ry, x + pw - 4, ry + rowH - 3, sel ? PANEL_RAISED : PANEL_SUNK);
            ConsoleDraw.outline(gfx, x + 4, ry, pw - 8, rowH - 3, sel ? color : EDGE);
            // axis swatch
            gfx.fill(x + 7, ry + 5, x + 13, ry + 11, color);
            gfx.drawString(font, sl.label(), x + 18, ry + 5, sel ? TEXT : TEXT_DIM, false);
            // assigned count, right-aligned; a dash when none
            String cnt = holstered == 0 ? "-" : String.valueOf(holstered);
            gfx.drawString(font, cnt, x + pw - 10 - font.width(cnt), ry + 5,
                    holstered == 0 ? TEXT_FAINT : color, false);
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
        card(gfx, leftX + gap, topY + gap, cardW, "KINETICS", bal, CYAN);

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
        card(gfx, rightX - gap - cardW, topY + gap, cardW, "MASS & BALANCE", inertia, BRASS);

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
        card(gfx, leftX + gap, rpmBottom, cardW, "RPM BUS", rpm, BRASS);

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
                GOOD);
    }

    /** Height of a card whose rows match {@link #card}'s layout. */
    private int cardHeight(List<String[]> rows) {
        // 26 px of fixed height, plus 12 px per bar row and 11 px per other row; the network
        // card's four rows come to 26 + 11 + 11 + 12 + 11 = 71.
        int hh = 26;
        for (String[] row : rows) hh += "bar".equals(row[0]) ? 12 : 11;
        return hh;
    }

    /**
     * Draws a titled card: a 13-pixel header band with a one-pixel accent line under it, then rows
     * from y + 19. Row kinds are chosen by r[0]. "rule" is a divider and takes 11 pixels. "bar" is
     * a meter whose fill fraction is parsed from r[1], with r[2] as its tone, and takes 12 pixels.
     * Any other r[0] is a label with a right-aligned value and takes 11 pixels. For example, rows
     * rule, bar, text place rows at ry 19, 30 and 42.
     */
    private void card(GuiGraphics g, int x, int y, int w, String title, List<String[]> rows, int accent) {
        int h = cardHeight(rows);
        g.fill(x, y, x + w, y + h, 0xFF0C1117);
        ConsoleDraw.outline(g, x, y, w, h, EDGE);
        g.fill(x + 1, y + 1, x + w - 1, y + 13, 0xFF141B24);
        g.fill(x + 1, y + 13, x + w - 1, y + 14, accent);
        g.drawString(font, title, x + 6, y + 4, TEXT_DIM, false);

        int ry = y + 19;
        for (String[] r : rows) {
            if ("rule".equals(r[0])) {
                g.fill(x + 6, ry + 4, x + w - 6, ry + 5, EDGE);
                ry += 11;
            } else if ("bar".equals(r[0])) {
                float f = 0;
                // A value that does not parse as a float draws an empty bar rather than failing
                // the frame.
                try { f = Float.parseFloat(r[1]); } catch (NumberFormatException ignored) {}
                ConsoleDraw.bar(g, x + 6, ry, w - 12, 8, f, 0xFF0A0E13, EDGE, toneColour(r[2], accent));
                ry += 12;
            } else {
                g.drawString(font, r[0], x + 6, ry, TEXT_FAINT, false);
                // A null value draws nothing but still reserves the row.
                String v = r[1] == null ? "" : r[1];
                g.drawString(font, v, x + w - 6 - font.width(v), ry, toneColour(r[2], TEXT_DIM), false);
                ry += 11;
            }
        }
    }

    /**
     * Maps a tone word to a colour. Null is treated like an empty string, so null, empty and
     * unrecognised tones all return the fallback.
     */
    private static int toneColour(@Nullable String t, int fallback) {
        return switch (t == null ? "" : t) {
            case "good" -> GOOD;
            case "warn" -> WARN;
            case "bad"  -> BAD;
            default -> fallback;
        };
    }

    /** Colour legend for the control axes, centred in the given width. */
    private void drawRigLegend(GuiGraphics g, int x, int y, int w, Airframe air) {
        // Two passes are needed: the first sums each entry's width (label width plus 26 for the
        // swatch, gap and spacing) so the second can start at the centring offset.
        int ly = y + 1;
        int lw = 0;
        for (ControlAxis a : ControlAxis.values()) lw += font.width(a.label().toLowerCase(java.util.Locale.ROOT)) + 26;
        int lx = x + (w - lw) / 2;
        for (ControlAxis a : ControlAxis.values()) {
            String s = a.label().toLowerCase(java.util.Locale.ROOT);
            g.fill(lx, ly + 1, lx + 8, ly + 7, a.color());
            g.drawString(font, s, lx + 12, ly, TEXT_FAINT, false);
            lx += font.width(s) + 26;
        }
    }

    /** The right-hand inspector: everything knowable about the one selected slot. */
    private void renderRigInspector(GuiGraphics g, int px, int py, int w, int h,
                                    VccMk3SnapshotPacket pkt, Airframe air) {
        // Everything below reads this spec; with no valid selected slot, only the guidance text is
        // drawn.
        SlotSpec spec = air.slot(selectedSlot);
        int accent = spec == null ? EDGE : spec.axis().color();
        panel(g, px, py, w, h, spec == null ? "SLOT" : "SLOT   " + spec.label().toUpperCase(java.util.Locale.ROOT), accent);

        if (spec == null) {
            g.drawString(font, "Click a part of the craft.", px + 8, py + 26, TEXT_DIM, false);
            drawWrapped(g, "Or pick a device on the left first, then click where it goes. Either order works.",
                    px + 8, py + 40, w - 16, 3, TEXT_FAINT);
            g.fill(px + 8, py + 78, px + w - 8, py + 79, EDGE);
            drawWrapped(g, "Right-click a part to empty it. Nothing here is destructive: putting a device back is one click.",
                    px + 8, py + 86, w - 16, 3, TEXT_FAINT);
            return;
        }

        // Devices are matched to this slot through the assignment map keyed by device id, so
        // several devices can land in here.
        var slotAssign = assignmentMap(pkt);
        java.util.List<VccMk3SnapshotPacket.DeviceEntry> here = new java.util.ArrayList<>();
        for (VccMk3SnapshotPacket.DeviceEntry d : pkt.devices())
            if (spec.key().equals(slotAssign.get(d.id()))) here.add(d);

        VccMk3SnapshotPacket.SlotReport report = pkt.slotReport(spec.key());

        // Device occupying it, or the emptiness itself.
        int y = py + 24;
        if (here.isEmpty()) {
            g.drawString(font, "empty", px + 8, y, TEXT_FAINT, false);
            String none = "nothing assigned";
            g.drawString(font, none, px + w - 8 - font.width(none), y, TEXT_FAINT, false);
        } else {
            // Extra occupants are counted rather than listed: three devices show as the first
            // label followed by " +2".
            String name = here.get(0).label() + (here.size() > 1 ? " +" + (here.size() - 1) : "");
            g.drawString(font, trim(name, w - 96), px + 8, y, TEXT, false);
            VccMk3SnapshotPacket.DeviceEntry d0 = here.get(0);
            // The position is relative to the controller; it is the same offset that SHOW adds to
            // controllerPos below.
            String loc = d0.relX() + ", " + d0.relY() + ", " + d0.relZ();
            g.drawString(font, loc, px + w - 8 - font.width(loc), y, TEXT_FAINT, false);
        }
        y += 15;
        g.fill(px + 8, y, px + w - 8, y + 1, EDGE);
        y += 7;

        y = inspectorField(g, px, w, y, "serves", spec.axis().label(), spec.axis().color());
        String sym = switch (spec.symmetry()) {
            case ANTISYMMETRIC -> "opposes its partner";
            case SYMMETRIC     -> "moves with its partner";
            case SINGLE        -> "on its own";
        };
        y = inspectorField(g, px, w, y, "pairing", sym, TEXT_DIM);
        StringBuilder acc = new StringBuilder();
        for (DeviceCategory cat : DeviceCategory.values())
            if (spec.accepts(cat)) {
                if (acc.length() > 0) acc.append(", ");
                acc.append(cat.shortLabel());
            }
        y = inspectorField(g, px, w, y, "accepts", acc.toString(), TEXT_DIM);

        // Report state 0 is an empty slot, 2 is a slot that cannot act.
        if (report != null && report.state() != 0) {
            // A NaN arm shows as "unknown" in the muted colour instead of printing NaN.
            y = inspectorField(g, px, w, y, "arm from CoM",
                    Float.isNaN(report.arm()) ? "unknown" : String.format(java.util.Locale.ROOT, "%.1f blocks", report.arm()),
                    Float.isNaN(report.arm()) ? TEXT_FAINT : TEXT_DIM);
            // A gain within 1e-6 of zero is drawn in the bad tone, since the slot would have no
            // effect on its axis. For example, 0.000 shows as +0.00 in that colour.
            y = inspectorField(g, px, w, y, "gain on " + spec.axis().shortLabel(),
                    String.format(java.util.Locale.ROOT, "%+.2f", report.gain()),
                    Math.abs(report.gain()) > 1e-6 ? spec.axis().color() : BAD);
            // The angle row is skipped for NaN or infinite values rather than showing a
            // placeholder.
            if (Float.isFinite(report.angleDeg()))
                y = inspectorField(g, px, w, y, "actual angle",
                        String.format(java.util.Locale.ROOT, "%+.0f deg", report.angleDeg()), TEXT_DIM);
        }
        y += 5;
        g.fill(px + 8, y, px + w - 8, y + 1, EDGE);
        y += 7;

        // The note boxes must stop above this line so they do not overlap the button row, which
        // starts at py + h - 26.
        int limit = py + h - 32;
        // The diagnosis: why this device is not doing anything, said in a box.
        if (report != null && report.state() == 2
                && !report.note().isEmpty() && y < limit) {
            // The note is wrapped to the box's inner width, but noteBox draws at most four lines,
            // so a longer diagnosis is cut off.
            String[] body = wrap(report.note(), w - 28).toArray(new String[0]);
            y = noteBox(g, px, w, y, "This cannot act", body, BAD);
        }

        // Guidance boxes for lifting parts and drag surfaces.
        if (y < limit - 20) {
            // Only one guidance box is drawn; a part wanting lift takes precedence over a drag
            // surface. The return value is dropped because nothing is drawn below it.
            if (spec.wantsLift()) {
                noteBox(g, px, w, y, "Needs lifting sails",
                        new String[]{ "Create Sails lift. Simulated's", "Symmetric Sails do not, they only", "drag, so this part needs Create Sails." }, WARN);
            } else if (spec.isSurface()) {
                noteBox(g, px, w, y, "Drag surface",
                        new String[]{ "This works on drag, so Simulated's", "Symmetric Sails suit it well." }, TEXT_DIM);
            }
        }

        // Actions.
        int btnY = py + h - 26;
        int bx = px + 8;
        // Each inspectorButton call returns its width plus a 6-pixel gap, so bx walks the buttons
        // left to right. A disabled CLEAR is drawn but registers no hit.
        bx += inspectorButton(g, bx, btnY, "CLEAR", !here.isEmpty(), BAD, () -> {
            send(VccMk3ActionPacket.Action.CLEAR_SLOT, null, 0, spec.key());
            click(0.9f);
        });
        if (selectedDevice != null)
            bx += inspectorButton(g, bx, btnY, "FIT HERE", true, GOOD, () -> onSlotClicked(spec.key()));
        if (!here.isEmpty()) {
            // Highlight the part in the world and close the screen so it can be seen.
            VccMk3SnapshotPacket.DeviceEntry d0 = here.get(0);
            // The world position is the controller position plus the device's relative offset
            // shown at the top of the inspector.
            BlockPos part = pkt.controllerPos().offset(d0.relX(), d0.relY(), d0.relZ());
            boolean ready = VccMk3Highlight.canShow(part);
            inspectorButton(g, bx, btnY, "SHOW", ready, CYAN, () -> {
                VccMk3Highlight.show(part);
                click(1.2f);
                onClose();
            });
            // When SHOW is disabled it has no click hit, so a tooltip-only hit is laid over the
            // same rectangle; its width repeats inspectorButton's label width plus 18.
            if (!ready)
                hit(bx, btnY,
                        font.width("SHOW") + 18, 18, null,
                        "The craft is assembled, so this block is inside its own sub level and a box drawn in the world would land somewhere arbitrary. Disassemble to be shown where it is.");
        }
    }

    /**
     * Draws a key on the left and a right-aligned value trimmed to the room left after the key and
     * margins, then returns the y for the next field, 13 pixels lower.
     */
    private int inspectorField(GuiGraphics g, int px, int w, int y, String k, String v, int col) {
        g.drawString(font, k, px + 8, y, TEXT_FAINT, false);
        String t = trim(v, w - 24 - font.width(k));
        g.drawString(font, t, px + w - 8 - font.width(t), y, col, false);
        return y + 13;
    }

    /**
     * Height grows 11 pixels per line, capped at four lines: three lines give 17 + 33 = 50. The
     * returned y adds a 7-pixel gap, so here it is y + 57.
     */
    private int noteBox(GuiGraphics g, int px, int w, int y, String title, String[] lines, int col) {
        int n = Math.min(4, lines.length);
        int h = 17 + n * 11;
        g.fill(px + 8, y, px + w - 8, y + h, ConsoleDraw.blend(0xFF0A0E13, col, 0.13f));
        ConsoleDraw.outline(g, px + 8, y, w - 16, h, col);
        g.drawString(font, title, px + 14, y + 5, col, false);
        for (int i = 0; i < n; i++)
            g.drawString(font, lines[i], px + 14, y + 18 + i * 11, TEXT_DIM, false);
        return y + h + 7;
    }

    /**
     * A disabled button still draws and takes up space but registers no hit, so clicks on it fall
     * through to whatever lies underneath.
     */
    private int inspectorButton(GuiGraphics g, int x, int y, String label, boolean on, int tone, Runnable action) {
        int bw = font.width(label) + 18;
        g.fill(x, y, x + bw, y + 18, on ? PANEL_RAISED : PANEL_SUNK);
        ConsoleDraw.outline(g, x, y, bw, 18, on ? tone : EDGE);
        g.drawString(font, label, x + 9, y + 6, on ? tone : TEXT_FAINT, false);
        if (on) hit(x, y, bw, 18, action, null);
        return bw + 6;
    }

    private void renderRigAuthority(GuiGraphics g, int px, int py, int w, int h,
                                    VccMk3SnapshotPacket pkt, Airframe air) {
        // Draws one meter per control axis, except AUX, and then a cross-coupling box if there is
        // room left below.
        panel(g, px, py, w, h, "AXIS AUTHORITY", CYAN);

        // Every channel the same width, so bar length means one thing.
        int y = py + 22;
        for (ControlAxis a : ControlAxis.values()) {
            if (a == ControlAxis.AUX) continue;
            // Stops adding channels once the next one would reach into the bottom 70 pixels, which
            // keeps the coupling box's space clear.
            if (y > py + h - 70) break;
            float auth = pkt.authority(a);
            boolean none = Float.isNaN(auth);
            VccMk3SnapshotPacket.AxisEntry e = pkt.axisReport(a);

            g.drawString(font, a.shortLabel(), px + 8, y, none ? TEXT_FAINT : a.color(), false);
            // NaN means no figure ("n/a"), zero or less reads "none", and anything else is rounded
            // to a percentage: 0.456 shows as 46%.
            String pct = none ? "n/a" : auth <= 0 ? "none" : Math.round(auth * 100) + "%";
            g.drawString(font, pct, px + w - 8 - font.width(pct), y,
                    none ? TEXT_FAINT : auth > 0 ? a.color() : BAD, false);
            y += 11;
            // An axis with no authority figure gets a dashed track instead of a meter.
            if (none) {
                g.fill(px + 8, y, px + w - 8, y + 9, 0xFF0A0E13);
                ConsoleDraw.outline(g, px + 8, y, w - 16, 9, EDGE);
                for (int sx = px + 10; sx < px + w - 10; sx += 6)
                    g.fill(sx, y + 4, sx + 3, y + 5, 0xFF243040);
            } else {
                ConsoleDraw.bar(g, px + 8, y, w - 16, 9, auth, 0xFF0A0E13, EDGE, auth > 0 ? a.color() : BAD);
            }
            y += 12;
            // The note is trimmed to leave room for the right-aligned flag on the same line.
            g.drawString(font, trim(e.note(), w - 24 - font.width(e.flag())), px + 8, y, TEXT_FAINT, false);
            if (!e.flag().isEmpty())
                g.drawString(font, e.flag(), px + w - 8 - font.width(e.flag()), y,
                        none ? TEXT_FAINT : auth > 0 ? WARN : BAD, false);

            // The tooltip region starts 23 pixels up, back at the channel's label line, and spans
            // label, meter and note; each channel takes 38 pixels in all.
            hit(px + 8, y - 23, w - 16, 32, null,
                    none ? capitalise(e.note()) + "."
                         : a.label() + ": " + capitalise(e.note())
                         + (e.flag().isEmpty() ? "." : ", " + e.flag() + "."));
            y += 15;
        }

        // Cross coupling summary below the bars, when there is room.
        int cy = py + h - 50;
        // The box sits at a fixed distance from the panel bottom and is skipped whenever the bars
        // have run past that point.
        if (cy > y) {
            g.drawString(font, "CROSS COUPLING", px + 8, cy - 14, TEXT_FAINT, false);
            VccMk3SnapshotPacket.Coupling c = pkt.coupling();
            int col = c.clean() ? GOOD : WARN;
            g.fill(px + 8, cy, px + w - 8, cy + 34, ConsoleDraw.blend(0xFF0A0E13, col, 0.1f));
            ConsoleDraw.outline(g, px + 8, cy, w - 16, 34, col);
            g.drawString(font, trim(c.title(), w - 24), px + 14, cy + 6, col, false);
            drawWrapped(g, c.detail(), px + 14, cy + 18, w - 28, 1, TEXT_DIM);
            hit(px + 8, cy, w - 16, 34, null,
                    c.clean() ? "No axis pushes another. Asking for one thing gets you one thing."
                              : c.title() + ". " + c.detail());
        }
    }

    // ----------------------------------------------------------------------------
    // Status line
    // ----------------------------------------------------------------------------

    private void renderRigStatus(GuiGraphics g, int px, int py, VccMk3SnapshotPacket pkt, Airframe air) {
        String text;
        int col;
        // A server notice, when present, replaces the computed status entirely.
        String notice = pkt.notice();
        if (notice != null && !notice.isEmpty()) {
            text = notice;
            col = TEXT_DIM;
        } else {
            int empty = 0, bad = 0;
            String firstBad = null, badNote = "";
            // Counts empty (state 0) and non-acting (state 2) slots, and keeps the label and note
            // of the first failing slot, falling back to its raw key when the airframe has no spec
            // for it.
            for (VccMk3SnapshotPacket.SlotReport r : pkt.slotReports()) {
                if (r.state() == 0) empty++;
                else if (r.state() == 2) {
                    bad++;
                    if (firstBad == null) {
                        SlotSpec s = air.slot(r.slotKey());
                        firstBad = s == null ? r.slotKey() : s.label();
                        badNote = r.note();
                    }
                }
            }
            // Spare devices are the device count minus the assignment count: five devices with
            // three assignments give "2 devices are spare."
            int unfit = pkt.devices().size() - pkt.assignments().size();
            // The checks are in priority order: an active selection prompt, then the first failing
            // slot, then spare devices, then empty parts, and only then the all-clear.
            if (selectedDevice != null) {
                text = "Now click the part of the craft this device is.";
                col = GOOD;
            } else if (bad > 0) {
                text = firstBad + ": " + badNote;
                col = BAD;
            } else if (unfit > 0) {
                text = unfit + (unfit == 1 ? " device is spare." : " devices are spare.")
                        + " Click one on the left, then click where it goes on the craft.";
                col = WARN;
            } else if (empty > 0) {
                text = empty + (empty == 1 ? " part is empty." : " parts are empty.")
                        + " Amber outlines are waiting for hardware you have not bound yet.";
                col = WARN;
            } else {
                text = "Every part is filled and working.";
                col = GOOD;
            }
        }
        renderStatus(g, px, py, text, col, "LMB fit   RMB clear   scroll the list");
    }

    // Bounding box of a slot shape: a disc by its radius, a polygon by its vertices.

    private static int boundsMinX(RigShapes.SlotShape shape) {
        // A disc's bounds are its anchor plus or minus the radius. A polygon's bounds come from
        // its vertex lists, and an empty list returns the starting Integer extreme unchanged.
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorX() - shape.radius();
        int min = Integer.MAX_VALUE;
        for (int v : shape.xs()) min = Math.min(min, v);
        return min;
    }

    private static int boundsMaxX(RigShapes.SlotShape shape) {
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorX() + shape.radius();
        int max = Integer.MIN_VALUE;
        for (int v : shape.xs()) max = Math.max(max, v);
        return max;
    }

    private static int boundsMinY(RigShapes.SlotShape shape) {
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorY() - shape.radius();
        int min = Integer.MAX_VALUE;
        for (int v : shape.ys()) min = Math.min(min, v);
        return min;
    }

    private static int boundsMaxY(RigShapes.SlotShape shape) {
        if (shape.kind() == RigShapes.Kind.DISC) return shape.anchorY() + shape.radius();
        int max = Integer.MIN_VALUE;
        for (int v : shape.ys()) max = Math.max(max, v);
        return max;
    }

    /**
     * NaN prints as "---". Otherwise the decimal count is spliced into the format pattern, so
     * fmt(3.14159f, 1, " m") gives "3.1 m" regardless of locale.
     */
    private String fmt(float v, int decimals, String unit) {
        if (Float.isNaN(v)) return "---";
        return String.format(Locale.ROOT, "%." + decimals + "f", v) + unit;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (nameField != null) {
            // Clicks inside the rename box go to it; anywhere else commits the rename.
            if (nameField.isMouseOver(mx, my)) return super.mouseClicked(mx, my, button);
            commitRename();
        }
        // A click inside the expanded alert list collapses it and is consumed, so nothing beneath
        // the list reacts.
        if (alertListBounds != null && mx >= alertListBounds[0] && mx < alertListBounds[0] + alertListBounds[2]
                && my >= alertListBounds[1] && my < alertListBounds[1] + alertListBounds[3]) {
            alertsExpanded = false;
            click(1.0f);
            return true;
        }
        // Container slots under the cursor go to the inherited handler before any console hit is
        // considered.
        if (hoveredSlot != null && hoveredSlot.isActive()) return super.mouseClicked(mx, my, button);
        // A left press in the pending drag region starts the drag and applies the press position
        // at once, so the axis jumps to where it was clicked.
        if (pendingDrag != null && button == 0
                && mx >= pendingDrag.x() - 8 && mx < pendingDrag.x() + pendingDrag.w() + 8
                && my >= pendingDrag.y() && my < pendingDrag.y() + pendingDrag.h()) {
            drag = pendingDrag;
            applyDrag(mx, my);
            return true;
        }
        // A right-click on a craft part clears that slot straight away, before the hit list is
        // consulted.
        if (button == 1 && page == Page.RIG) {
            String key = slotUnder(mx, my);
            if (key != null) {
                send(VccMk3ActionPacket.Action.CLEAR_SLOT, null, 0, key);
                click(0.8f);
                return true;
            }
        }
        // Latest registered hit first, so whatever was drawn on top wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my) && hit.action() != null) {
                hit.action().run();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While a drag is active, every move re-applies the cursor position and the event is
        // consumed.
        if (drag != null) {
            applyDrag(mx, my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (drag != null) {
            // Every dragged axis except forward and up returns to zero on release;
            // a stick also returns roll.
            if (drag.axis() != ControlAxis.FORWARD && drag.axis() != ControlAxis.UP) {
                send(VccMk3ActionPacket.Action.SET_AXIS, null, 0, drag.axis().name());
                if (drag.widget() == WidgetType.STICK)
                    send(VccMk3ActionPacket.Action.SET_AXIS, null, 0, ControlAxis.ROLL.name());
            }
            // The drag ends on release of any button, and the release is consumed even when no
            // reset was sent.
            drag = null;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Maps the pointer's place in the widget rectangle to a fraction t, then sends 2t-1 clamped to
     * -1..1. Levers read the vertical position inverted, so the top gives +1: on a lever with
     * h=40, a pointer 10 pixels below drag.y gives t=0.75 and sends 0.5. Math.max(1, ...) keeps a
     * zero-sized rectangle from dividing by zero.
     */
    private void applyDrag(double mouseX, double mouseY) {
        if (drag == null) return;
        switch (drag.widget) {
            case LEVER -> {
                double t = 1 - (mouseY - drag.y) / Math.max(1, drag.h);
                double v = clampSigned(t * 2 - 1);
                detent(clamp01(t));
                send(VccMk3ActionPacket.Action.SET_AXIS, null, v, drag.axis.name());
            }
            case WHEEL, DIAL, SELECTOR -> {
                double t = (mouseX - drag.x) / Math.max(1, drag.w);
                double v = clampSigned(t * 2 - 1);
                detent(clamp01(t));
                send(VccMk3ActionPacket.Action.SET_AXIS, null, v, drag.axis.name());
            }
            // The stick sends two axes, vertical to PITCH with downward positive and horizontal to
            // ROLL; only the horizontal position drives the detent clicks.
            case STICK -> {
                double px = clampSigned((mouseX - drag.x) / Math.max(1, drag.w) * 2 - 1);
                double py = clampSigned((mouseY - drag.y) / Math.max(1, drag.h) * 2 - 1);
                detent(clamp01((px + 1) / 2));
                send(VccMk3ActionPacket.Action.SET_AXIS, null, py, ControlAxis.PITCH.name());
                send(VccMk3ActionPacket.Action.SET_AXIS, null, px, ControlAxis.ROLL.name());
            }
            default -> {}
        }
    }

    /**
     * Returns the key of the first shape containing the point, so where shapes overlap the map's
     * iteration order decides.
     */
    @Nullable
    private String slotUnder(double mouseX, double mouseY) {
        if (rigSlotShapes == null) return null;
        for (var entry : rigSlotShapes.entrySet())
            if (entry.getValue().contains(mouseX, mouseY)) return entry.getKey();
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the sign of the wheel counts, so each notch moves a list by one unit whatever the
        // delta; scrolling up lowers the offset.
        int step = (int) Math.signum(scrollY);
        if (page == Page.RIG && withinColumn(rigDeviceBounds, mouseX, mouseY)) {
            rigDeviceScroll = clampScroll(rigDeviceScroll - step, rigDeviceBounds);
            return true;
        }
        if (page == Page.HARDWARE && withinColumn(ledgerBounds, mouseX, mouseY)) {
            ledgerScroll = clampScroll(ledgerScroll - step, ledgerBounds);
            return true;
        }
        // Outside both lists, or on the other pages, the event goes to the base screen.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // The shared client state is cleared before the base class closes the screen.
        VccMk3ClientState.clear();
        super.onClose();
    }

    /**
     * Appends in draw order, which matters because renderHitTooltip lets the last matching entry
     * win.
     */
    private void hit(int x, int y, int w, int h, @Nullable Runnable action, @Nullable String tooltip) {
        hits.add(new Hit(x, y, w, h, action, tooltip));
    }

    /**
     * Shows the last-registered hit under the pointer that has a tooltip, wrapped to 220 pixels.
     */
    private void renderHitTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Over the alert list, its own rows own the tooltips.
        if (alertListBounds != null && mouseX >= alertListBounds[0] && mouseX < alertListBounds[0] + alertListBounds[2]
                && mouseY >= alertListBounds[1] && mouseY < alertListBounds[1] + alertListBounds[3]) return;
        Hit best = null;
        for (Hit hit : hits) {
            if (hit.tooltip == null || !hit.contains(mouseX, mouseY)) continue;
            best = hit; // later hits sit on top
        }
        if (best == null) return;
        List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        for (String line : wrap(best.tooltip, 220)) lines.add(net.minecraft.network.chat.Component.literal(line));
        graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    // ── Instrument block ─────────────────────────────────────────────────────
    private int instrument(GuiGraphics graphics, int x, int y, int w,
                           String label, AvionicsChannel channel, int rawValue, String unit) {
        // Draws the label, the formatted value right-aligned 32 pixels from the edge (or a dimmed
        // "---" when the channel is absent), and the source tag in the last 28 pixels. It
        // registers an 11-pixel tooltip row and returns the next row's y, 13 pixels lower.
        graphics.drawString(font, label, x, y, TEXT_DIM, false);
        String value = channel.present() ? (channel.format(rawValue) + unit) : "---";
        graphics.drawString(font, value, x + w - font.width(value) - 32, y,
            channel.present() ? TEXT : TEXT_FAINT, false);
        // The source's tag, in the source's colour.
        graphics.drawString(font, channel.source().tag(), x + w - 28, y, channel.source().color(), false);
        hit(x, y, w, 11, null, label + ": " + channel.source().description());
        return y + 13;
    }

    // ── Scrollable lists ─────────────────────────────────────────────────────
    // bounds = {x, y, w, h, contentHeight, viewHeight}

    private static int[] listBounds(int x, int y, int w, int h, int contentHeight, int viewHeight) {
        // Indices 4 and 5, content and view height, are what clampScroll reads.
        return new int[]{x, y, w, h, contentHeight, viewHeight};
    }

    /**
     * Null bounds mean the list has not been laid out, so no point is inside it.
     */
    private static boolean withinColumn(@Nullable int[] bounds, double mouseX, double mouseY) {
        return bounds != null && mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2]
            && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3];
    }

    private static int clampScroll(int scroll, @Nullable int[] bounds) {
        if (bounds == null) return Math.max(0, scroll);
        // The upper limit is content minus view height, floored at zero: content 30 in a view of
        // 12 allows 0..18, while content 8 in a view of 12 allows only 0.
        return Math.max(0, Math.min(scroll, Math.max(0, bounds[4] - bounds[5])));
    }

    /** The scrollbar of a list; no-op when the list fits or the bar is too short. */
    private void scrollbar(GuiGraphics graphics, int x, int y, int w, int h,
                           int total, int scroll, int visible, int accent) {
        if (total <= visible || h <= 4) return;
        graphics.fill(x, y, x + w, y + h, PANEL_SUNK);
        // Thumb length follows the visible share, at least 6 pixels: h=60, visible=20 and total=80
        // give 15.
        int thumb = Math.max(6, h * visible / total);
        // The thumb travels h-thumb pixels; with those numbers, scroll 30 of a maximum 60 puts it
        // 23 pixels down, since 22.5 rounds up.
        int at = y + (int) Math.round((h - thumb) * ((double) scroll / Math.max(1, total - visible)));
        graphics.fill(x, at, x + w, at + thumb, accent);
    }

    private void smallButton(GuiGraphics graphics, int x, int y, int w, int h,
                             String label, int color, Runnable action, String tooltip) {
        graphics.fill(x, y, x + w, y + h, PANEL_SUNK);
        ConsoleDraw.outline(graphics, x, y, w, h, color);
        // Centres the label, taking 8 pixels as the text height.
        graphics.drawString(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, color, false);
        hit(x, y, w, h, action, tooltip);
    }

    /**
     * Same as the plain panel, plus a one-pixel coloured rule under its 15-pixel title bar.
     */
    private void panel(GuiGraphics graphics, int x, int y, int w, int h, String title, int titleColor) {
        panel(graphics, x, y, w, h, title);
        graphics.fill(x + 1, y + 15, x + w - 1, y + 16, titleColor);
    }

    private void panel(GuiGraphics graphics, int x, int y, int w, int h, String title) {
        graphics.fill(x, y, x + w, y + h, PANEL_SUNK);
        ConsoleDraw.outline(graphics, x, y, w, h, EDGE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 15, PANEL_RAISED);
        graphics.drawString(font, title, x + 8, y + 4, TEXT_DIM, false);
    }

    /**
     * Word-wrapped text.
     *
     * @return the number of lines actually drawn (capped at {@code maxLines})
     */
    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int wrapWidth, int maxLines, int color) {
        // Lines are 10 pixels apart, and lines past maxLines are dropped without any marker.
        List<String> lines = wrap(text, wrapWidth);
        int drawn = Math.min(maxLines, lines.size());
        for (int i = 0; i < drawn; i++) {
            graphics.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return drawn;
    }

    /**
     * Greedy word wrap: words join the line until it would exceed maxWidth, then a new line
     * starts. A single word wider than maxWidth stays whole on its own line, because a break only
     * happens when the current line already holds something.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (font.width(candidate) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Drops one character at a time until the text plus "..." fits; it stops at three characters,
     * so a very narrow maxWidth can still be exceeded.
     */
    private String trim(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String trimmed = text;
        while (font.width(trimmed + "...") > maxWidth && trimmed.length() > 3) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "...";
    }

    // ── State helpers ────────────────────────────────────────────────────────

    /** Flip guard settings in degrees, cycled in order; 0 means off. */
    private static final double[] FLIP_GUARD_STEPS = {0.0, 45.0, 62.0, 75.0};

    /**
     * Snaps the current setting to the nearest step, then returns the following step, wrapping to
     * 0: 60 snaps to 62 and yields 75, and 75 yields 0. Ties go to the earlier step, because only
     * a strictly smaller distance replaces the best.
     */
    private double nextFlipGuard(VccMk3SnapshotPacket s) {
        double current = s.flipGuardDegrees();
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < FLIP_GUARD_STEPS.length; i++) {
            double d = Math.abs(FLIP_GUARD_STEPS[i] - current);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return FLIP_GUARD_STEPS[(best + 1) % FLIP_GUARD_STEPS.length];
    }

    private String flipGuardLabel(VccMk3SnapshotPacket s) {
        // An active recovery is reported ahead of the configured angle.
        if (s.flipGuardActive()) return "ENGAGED, recovering";
        double degrees = s.flipGuardDegrees();
        if (degrees <= 0) return "Off";
        return Math.round(degrees) + " degrees";
    }

    /** The short status word for a link's health. */
    private static String statusWord(LinkHealth health) {
        // A switch expression over an enum must cover every constant, so a new LinkHealth constant
        // without a case here stops compiling.
        return switch (health) {
            case OK -> "READY";
            case EMPTY -> "EMPTY";
            case DISABLED -> "OFF";
            case MISSING_ACTUATOR_CARD, MISSING_GOVERNOR_CARD, CARD_BLANK -> "SETUP";
            case CROSS_DIMENSION, WRONG_TARGET_TYPE -> "WRONG";
            case ACTUATOR_MISSING, GOVERNOR_MISSING -> "GONE";
            case GOVERNOR_CLAIMED -> "TAKEN";
            case OFFLINE -> "OFFLINE";
        };
    }

    private AvionicsChannel channel(@Nullable VccMk3SnapshotPacket s, int channel) {
        // Without a snapshot, every channel reads as NONE.
        return s == null ? AvionicsChannel.NONE : s.channel(channel);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }

    private static double clampSigned(double v) {
        return v < -1 ? -1 : Math.min(v, 1);
    }

    private static String capitalise(String s) {
        // An empty string is returned as is, so charAt is never called on it.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void send(VccMk3ActionPacket.Action action, @Nullable UUID device, double amount, String detail) {
        // Every action is tagged with this menu's container id; device may be null, as the axis
        // drags and keys send it.
        PacketDistributor.sendToServer(
            new VccMk3ActionPacket(menu.containerId, action, device, amount, detail));
    }

    private void click(float pitch) {
        // Returns quietly when no client instance is available.
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft == null) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.35F));
    }

    /** A soft mechanical detent as a fader crosses its travel. Rate-limited so a sweep does not buzz. */
    private void detent(double fraction) {
        // Travel is split into 12 steps, so fraction 0.5 is step 6. A click plays only when the
        // step changes and at least 35 ms have passed; a blocked call leaves the stored step
        // alone, so the click comes on a later call.
        int step = (int) Math.round(fraction * 12);
        long now = System.currentTimeMillis();
        if (step == lastDetentStep || now - lastDetentMs < 35) return;
        lastDetentStep = step;
        lastDetentMs = now;
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft == null) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            SoundEvents.LEVER_CLICK, 1.6F, 0.18F));
    }

    /**
     * The arming safety's tone: a high bell on arming, a low bass on disarming, so the two are told apart by ear.
     */
    private void armSound(boolean armed) {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft == null) return;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            armed ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
            armed ? 1.5F : 0.7F, 0.5F));
    }

    /** Which way each held axis is being driven by its key. */
    private final java.util.Map<ControlAxis, Double> axisDirections = new java.util.HashMap<>();

    /**
     * Key code to the axis it holds, so a release can find its axis.
     */
    private final java.util.Map<Integer, ControlAxis> heldKeyAxes = new java.util.HashMap<>();

    @Nullable
    private static ControlAxis axisForKey(int key) {
        // Both keys of a pair map to the same axis; axisDirection says which end each one drives.
        return switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_S -> ControlAxis.FORWARD;
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D -> ControlAxis.YAW;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> ControlAxis.PITCH;
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> ControlAxis.ROLL;
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT -> ControlAxis.UP;
            default -> null;
        };
    }

    /** Which end of the axis a key drives: the same axis can be held from either of its keys. */
    private static double axisDirection(int key) {
        // Unmapped keys give 0, which containerTick treats as no movement.
        return switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT,
                 GLFW.GLFW_KEY_SPACE -> 1;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_LEFT,
                 GLFW.GLFW_KEY_LEFT_SHIFT -> -1;
            default -> 0;
        };
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // The rename box owns the keyboard, so a letter meant as a name must not fly the craft.
        if (nameField != null) {
            // Enter and Escape are handled before the box sees them, so Escape cancels the rename
            // instead of reaching the base screen and closing it.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commitRename();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
            // A key the box consumes, or any key while it accepts input, stops here, so typed
            // letters never reach flight handling or the base screen.
            if (nameField.keyPressed(key, scanCode, modifiers) || nameField.canConsumeInput()) return true;
            return super.keyPressed(key, scanCode, modifiers);
        }
        if (page == Page.FLY) {
            var axis = axisForKey(key);
            var s = VccMk3ClientState.snapshot();
            // A key is taken only on FLY, with a snapshot present and the axis usable; otherwise
            // it falls through to the base screen.
            if (axis != null && s != null && s.axisUsable(axis)) {
                heldAxes.add(axis);
                heldKeyAxes.put(key, axis);
                // Pressing the other key of a held pair overwrites the direction, so the last key
                // pressed wins.
                axisDirections.put(axis, axisDirection(key));
                return true;
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        // Only keys recorded by keyPressed are handled here; any other release goes to the base
        // screen.
        var axis = heldKeyAxes.remove(key);
        if (axis != null) {
            // The other key of the pair is still held, so it keeps driving the axis.
            for (var e : heldKeyAxes.entrySet()) {
                if (e.getValue() == axis) {
                    axisDirections.put(axis, axisDirection(e.getKey()));
                    return true;
                }
            }
        }
        if (axis != null && heldAxes.remove(axis)) {
            axisDirections.remove(axis);
            releaseAxis(axis);
            return true;
        }
        return super.keyReleased(key, scanCode, modifiers);
    }

    /** Let go of an axis: forget its keyboard value and centre it, except FORWARD, which keeps its value. */
    private void releaseAxis(ControlAxis axis) {
        keyboardValues.remove(axis);
        // FORWARD keeps its last value; every other axis is sent back to 0.
        if (axis != ControlAxis.FORWARD) send(VccMk3ActionPacket.Action.SET_AXIS, null, 0.0, axis.name());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Counts up the boot animation and stops at its 14-tick length.
        if (bootTicks < BOOT_TICKS) bootTicks++;
        // Outside FLY, held keys stay recorded but nothing is sent.
        if (page != Page.FLY || heldAxes.isEmpty()) return;
        var s = VccMk3ClientState.snapshot();
        if (s == null) return;
        for (var axis : heldAxes) {
            double direction = axisDirections.getOrDefault(axis, 0.0);
            if (direction == 0) continue; // no direction recorded for this axis
            // The first step starts from the craft's current demand.
            double current = keyboardValues.computeIfAbsent(axis, a -> (double) s.demand(a));
            // Each tick moves 0.06 in the key's direction, clamped to -1..1, or to 0..1 for UP:
            // from 0.5, holding W reaches 1 on the ninth tick.
            double next = Math.max(axis == ControlAxis.UP ? 0.0 : -1.0,
                Math.min(1.0, current + direction * 0.06));
            keyboardValues.put(axis, next);
            send(VccMk3ActionPacket.Action.SET_AXIS, null, next, axis.name());
        }
    }

    /** Opening animation: a cover that a bright scanline sweeps down off the canvas. */
    private void renderBoot(GuiGraphics graphics, int x, int y) {
        // Over 14 ticks p runs from 0 to 1 and the cover's top edge moves from the canvas top to
        // its bottom, so the covered area shrinks to nothing.
        int duration = BOOT_TICKS;
        if (bootTicks >= duration) return;
        float p = bootTicks / (float) duration;
        int top = y + (int) (p * canvasH());
        // The cover uses the panel colour at alpha 0xEB, so it is almost opaque.
        int color = ConsoleDraw.withAlpha(PANEL_SUNK, 0xEB);
        graphics.fill(x + 1, top, x + canvasW() - 1, y + canvasH() - 1, color);
        // The bright scanline riding the sweep plus a fainter line just below it.
        graphics.fill(x + 1, top, x + canvasW() - 1, top + 1, CYAN);
        graphics.fill(x + 1, top + 1, x + canvasW() - 1, top + 2,
            ConsoleDraw.withAlpha(CYAN, 90));
        // Label the sweep during its first three quarters.
        if (p < 0.75f) {
            // The text rides 14 pixels below the scanline and stays centred on the canvas.
            String msg = "VCC MK III  SELF TEST";
            graphics.drawString(font, msg, x + (canvasW() - font.width(msg)) / 2, top + 14,
                ConsoleDraw.withAlpha(CYAN, 200), false);
        }
    }
}
