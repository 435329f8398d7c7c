/*
 * Draws and drives the flight control computer's workbench screen on the client. Each frame it
 * reads the latest FccGuiSnapshot for this menu's containerId, falling back to an empty snapshot,
 * and draws the container widgets, an FE status panel, an optional help overlay and tooltips. The
 * screen also runs short timers for a notice line and a latched warning. The nested slider widgets
 * turn a 0..1 slider position into a value range and push it back through the screen's send
 * methods. While dragging they send only after the value has moved far enough, and they always
 * send the final value on release.
 */
package com.alsator.flight.screen;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.power.client.FeStatusWidget;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Holds screen state that only render-time code changes: the active view, the per-row override
 * flags used by the banner, and the notice and warning timers. That state is compared against
 * wall-clock milliseconds.
 */
public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu>
{
    /**
     * Each constant carries one fixed label string. Which constant is active also sets how long
     * effectiveWarning keeps a warning visible.
     */
    private enum WorkView
    {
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
        WorkView(String label)
        {
            this.label = label;
        }
    }

    /**
     * The screen opens on TEMPLATE. Only E_MANUEL changes warning behaviour in effectiveWarning.
     */
    private WorkView activeView = WorkView.TEMPLATE;
    /** Per-row E-Manuel override-active flags. */
    private boolean[] emanuelOverrideActive = new boolean[0];
    /**
     * An empty string means no notice. updateNoticeTimer clears a non-empty notice once it has
     * stayed unchanged for more than 4000 ms.
     */
    private String notice = "";
    /** Latest warning kept visible briefly so it is not a one-frame flicker. */
    private String latchedWarning = "";
    /**
     * Absolute System.currentTimeMillis deadline. It starts at 0, so no latch is active before the
     * first warning is seen.
     */
    private long warningLatchUntilMs;
    /** Notice last seen by {@link #updateNoticeTimer}; together with {@link #noticeSetAtMs} used to auto-fade notices. */
    private String lastNoticeSeen = "";
    /**
     * Time the current notice text was first seen. It is only reset when the text changes, so
     * setting the same text again does not extend its life.
     */
    private long noticeSetAtMs;
    /**
     * Checked on every render. The rebuild waits until no workbench edit field has focus and no
     * slider is being dragged, so widgets are not replaced mid-edit.
     */
    private boolean pendingViewRebuild;
    /**
     * While true, render draws the help overlay and skips hotspot tooltips.
     */
    private boolean helpOpen;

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
        else if (!notice.isEmpty() && System.currentTimeMillis() - noticeSetAtMs > 4_000L)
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
            border(g, x, y, w, h, hovered ? 0xFF6EE7A8 : 0x664A6278);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            // Example: w=100 and value 0.2 give fillW = round(86 * 0.2) = 17, so the handle is
            // centred 24 px from the left edge.
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, 0xFF6EE7A8);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, 0xFF6EE7A8);
            g.drawCenteredString(this.screen.font, this.getMessage().getString(), x + w / 2, y + 6, 0xFFE4EEF8);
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
            border(g, x, y, w, h, hovered ? 0xFFFFDD55 : 0x664A6278);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, 0xFFFFDD55);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, 0xFFFFDD55);
            g.drawCenteredString(this.screen.font, this.getMessage().getString(), x + w / 2, y + 6, 0xFFE4EEF8);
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
            border(g, x, y, w, h, hovered ? 0xFF62D5FF : 0x664A6278);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, this.active ? 0xFF6EE7A8 : 0xFF53677A);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, this.active ? 0xFFFFDD55 : 0xFF53677A);
            String label = this.getMessage().getString();
            g.drawCenteredString(this.screen.font, label, x + w / 2, y + 6, this.active ? 0xFFE4EEF8 : 0xFF53677A);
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
            border(g, x, y, w, h, hovered ? 0xFFFFDD55 : 0x664A6278);
            g.fill(x + 7, trackY, x + w - 7, trackY + 6, 0xFF071016);
            int fillW = (int) Math.round((w - 14) * this.value);
            g.fill(x + 7, trackY, x + 7 + fillW, trackY + 6, 0xFF62D5FF);
            int handleX = x + 7 + fillW;
            g.fill(handleX - 3, y + 3, handleX + 4, y + h - 3, 0xFFFFDD55);
            g.drawCenteredString(this.screen.font, this.getMessage().getString(), x + w / 2, y + 6, 0xFFE4EEF8);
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
        border(graphics, boxX, boxY, boxW, boxH, 0xFFFFB454);
        // plainSubstrByWidth cuts the text to 14 px less than the box width, so a long row list is
        // truncated instead of running past the border. The trailing false disables the text
        // shadow.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(sb.toString(), boxW - 14),
                boxX + 8, boxY + 4, 0xFFFFB454, false);
    }

}
