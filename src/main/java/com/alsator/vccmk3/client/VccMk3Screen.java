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

/**
 * The VCC Mk III console screen.
 */
public class VccMk3Screen extends AbstractContainerScreen<VccMk3Menu> {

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
     * RIG is the page the screen opens on.
     */
    private Page page = Page.RIG;
    /** Rebuilt every frame. */
    private final List<Hit> hits = new ArrayList<>();
    @Nullable private Drag drag;
    @Nullable private UUID selectedDevice;
    @Nullable private String selectedSlot;
    private HardwareFilter hardwareFilter = HardwareFilter.ALL;
    @Nullable private Map<String, RigShapes.SlotShape> rigSlotShapes;
    /** Whether the alert annunciator is showing the full list rather than the top condition. */
    private boolean alertsExpanded;
    /**
     * Phase for the annunciator pulse: it is fed into sin(frame * 0.18).
     */
    private int frame;
    private long lastDetentMs;
    private int lastDetentStep = Integer.MIN_VALUE;
    private final Set<ControlAxis> heldAxes = new HashSet<>();
    private final Map<ControlAxis, Double> keyboardValues = new HashMap<>();
    private int bootTicks;
    private static final int BOOT_TICKS = 14;
    /** The craft name being edited in place, while it is. */
    @Nullable private EditBox nameField;
    private final Map<ControlAxis, float[]> widgetDisplay = new HashMap<>();
    private long lastFrameNanos;
    private float animClock;
    private final Map<UUID, Float> rotorAngle = new HashMap<>();
    @Nullable private ControlAxis testAxis;
    private float testClock;
    private int rigDeviceScroll;
    private int ledgerScroll;
    /** Bounds of the scrolled regions, reset each frame. */
    @Nullable private int[] rigDeviceBounds;
    @Nullable private int[] ledgerBounds;
    private int rightInstrH = 138;
    private int rightSafetyH = 128;
    private int rightRemoteY;
    private int rightRemoteH;
    @Nullable private Drag pendingDrag;
    /** The alert list to draw after everything else this frame: x, y and width. */
    @Nullable private int[] pendingAlertList;
    /** Bounds of the open alert list, rebuilt each frame it is open. */
    @Nullable private int[] alertListBounds;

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
        ((VccMk3Menu) menu).setSlotsVisible(page == Page.HARDWARE && snapshot != null);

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

}
