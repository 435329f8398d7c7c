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
package com.alsator.flight.screen;

import com.alsator.client.hud.HudAnim;
import com.alsator.client.hud.HudEffects;
import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiSnapshot;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * All geometry is an offset from leftPos and topPos, so moving the screen origin moves every
 * panel, button and hotspot together.
 */
public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Top-level tabs of the console. The order of the views array sets both the left-to-right
     * order of the sub-navigation buttons and which view counts as the default.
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
         * Always returns the first listed view. Every constant passes at least one view, so index
         * 0 always exists; a station declared with no views would throw here.
         */
        private WorkView defaultView() {
            return this.views[0];
        }

        /**
         * Linear scan using identity comparison, which is enough because enum constants are
         * singletons.
         */
        private boolean contains(WorkView view) {
            for (WorkView candidate : this.views) {
                if (candidate == view) return true;
            }
            return false;
        }
    }

    /**
     * The label is what the sub-navigation bar and the work panel title show; it can differ from
     * the constant name, for example OTOMOBIL is shown as "Ground Layout".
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
     * The starting pair is consistent because TEMPLATE is SETUP's first view. activeView is
     * expected to be one of activeStation's views.
     */
    private WorkStation activeStation = WorkStation.SETUP;
    private WorkView activeView = WorkView.TEMPLATE;
    /**
     * Tracks widgets built for the current view. Each one is also registered with the screen
     * through addRenderableWidget, so it is drawn and receives input.
     */
    private final List<AbstractWidget> viewWidgets = new ArrayList<>();

    /**
     * Hover rectangle with half-open bounds, meaning x to x+w exclusive, plus the tooltip lines to
     * show when the mouse is inside it.
     */
    private record TooltipHotspot(int x, int y, int w, int h, List<Component> lines) {
    }

    /**
     * Rebuilt every frame: renderConsole clears the list before the header and pips add to it, so
     * entries never pile up across frames.
     */
    private final List<TooltipHotspot> tooltipHotspots = new ArrayList<>();
    /**
     * Within this code it only switches the help button's fill, border and glyph colors.
     */
    private boolean helpOpen = false;

    /**
     * Declaration order is the left-to-right order of the chips in the auto-drive view, and the
     * label is the chip text.
     */
    private enum AutoDriveMode {
        OFF("Off"),
        FALLBACK("All"),
        NAV_TABLE("Nav"),
        PATHFINDER("PF");

        private final String label;

        AutoDriveMode(String label) {
            this.label = label;
        }
    }

    private enum OperateProfile {
        AIRSHIP("Zeplin/Balloon"),
        GROUND("Ground Vehicle");

        private final String label;

        OperateProfile(String label) {
            this.label = label;
        }
    }

    /**
     * The profile may be null. Callers here treat any non-GROUND profile, null included, as the
     * airship case in their labels.
     */
    private record OperateProfileState(@Nullable OperateProfile profile, boolean manual, boolean hybrid,
                                       int airshipDevices, int groundDevices, String reason) {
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
                case OFF -> 0xFF53677A;
                case FALLBACK -> 0xFF6EE7A8;
                case NAV_TABLE -> 0xFFFFDD55;
                case PATHFINDER -> 0xFF62D5FF;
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
        g.fill(x, y, right, bottom, 0xE60B0F14);
        g.fill(x + 2, y + 2, right - 2, bottom - 2, 0xF0111720);
        border(g, x, y, 920, 520, 0xFF53718A);
        g.fill(x + 4, y + 2, right - 4, y + 3, 0x33FFFFFF);
        renderHeader(g);
        renderNavBar(g, mouseX, mouseY);

        // The work panel spans x+198 to x+756 and the inspector spans x+766 to x+906. The
        // bottom-right output panel starts at x+212 and is 694 px wide, so it ends at x+906 as
        // well.
        renderPanel(g, x + 14, y + 56, 174, 276, "Card Rack");
        renderPanel(g, x + 198, y + 56, 558, 336, this.activeStation.label + " / " + this.activeView.label);
        renderPanel(g, x + 766, y + 56, 140, 336, "Inspector");
        renderPanel(g, x + 14, y + 398, 188, 108, "Player Deck");
        renderPanel(g, x + 198 + 14, y + 398, 694, 108, "Selected Output");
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
                0xFFFFB454);
    }

    private void renderHeader(GuiGraphics g) {
        FccGuiSnapshot s = snapshotOrEmpty();
        int x = this.leftPos + 14;
        int y = this.topPos + 9;
        g.drawString(this.font, "FCC", x, y, 0xFFFFDD55, false);
        g.drawString(this.font, "Flight Control Computer", x + 28, y, 0xFFE4EEF8, false);

        boolean armed = s.mode() != FlightMode.OFF;
        String armLabel = armed ? "ARMED" : "DISARMED";
        // The alpha is 200 plus 55 scaled by the pulse value. A pulse of 1 gives 255, fully
        // opaque, and a pulse of 0 gives 200.
        int armColor = armed
                ? withAlpha(0xFF6EE7A8, 200 + (int) (55.0F * HudAnim.pulse(System.currentTimeMillis(), 1600L)))
                : 0xFF8CA1B4;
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
            g.drawString(this.font, this.font.plainSubstrByWidth(warning, 390), x + 245, y, 0xFFFFB454, false);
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
        int x = this.leftPos + 888;
        int y = this.topPos + 6;
        g.fill(x, y, x + 18, y + 18, this.helpOpen ? 0xF02B4054 : 0xF0182430);
        border(g, x, y, 18, 18, this.helpOpen ? 0xFFFFDD55 : 0x664A6278);
        g.drawCenteredString(this.font, "?", x + 9, y + 5, this.helpOpen ? 0xFFFFDD55 : 0xFFE4EEF8);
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
            g.fill(x, y, x + 7, y + 7, 0xFF6EE7A8);
        } else {
            border(g, x, y, 7, 7, 0xFFFF6B6B);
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
        int x = this.leftPos + 14;
        int y = this.topPos + 28;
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
            boolean hovered = mouseX >= bx && mouseX < bx + width && mouseY >= y && mouseY < y + 20;
            int bg = active ? 0xF02B4054 : (hovered ? 0xF0233342 : 0xF0182430);
            int edge = active ? 0xFFFFDD55 : 0x664A6278;
            g.fill(bx, y, bx + width, y + 20, bg);
            border(g, bx, y, width, 20, edge);
            g.fill(bx + 4, y + 8, bx + 10, y + 13, navColor(station));

            String status = stationStatusLabel(s, station);
            int statusColor = stationStatusColor(s, station);
            // A label such as "1  Setup" is cut to width minus 72, which is 103 px, leaving room
            // for the status light at width minus 48 and the 40 px status text at width minus 40.
            String shortLabel = this.font.plainSubstrByWidth((index + 1) + "  " + station.label, width - 72);
            int labelColor = active ? 0xFFE4EEF8 : 0xFF8CA1B4;
            g.drawString(this.font, shortLabel, bx + 14, y + 6, labelColor, false);
            // Only the active station's status light pulses: its alpha is 185 + pulse / 4, which
            // is 194 to 212.
            g.fill(bx + width - 48, y + 7, bx + width - 43, y + 12,
                    active ? withAlpha(statusColor, 185 + pulse / 4) : statusColor);
            g.drawString(this.font, this.font.plainSubstrByWidth(status, 40), bx + width - 40, y + 6,
                    active ? statusColor : 0xFF8CA1B4, false);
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
            int bg = active ? 0xF02B4054 : (hovered ? 0xF0233342 : 0xCC101A24);
            // An active sub-tab's border takes the per-view color from navColor(WorkView), while
            // inactive ones share a dim edge.
            int edge = active ? navColor(entry) : 0x664A6278;
            g.fill(bx, y, bx + width, y + 14, bg);
            border(g, bx, y, width, 14, edge);
            String label = subViewLabel(entry);
            g.drawCenteredString(this.font, this.font.plainSubstrByWidth(label, width - 8),
                    bx + width / 2, y + 3, active ? 0xFFE4EEF8 : 0xFF8CA1B4);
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
            case SETUP -> 0xFFFFDD55;
            case LAYOUT -> 0xFF62D5FF;
            case CONTROL -> 0xFFFFB454;
            case OPERATE -> 0xFF6EE7A8;
            case POWER_USER -> 0xFFFF6B6B;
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
            case SETUP -> snapshot.ungroupedDeviceCount() > 0 ? 0xFFFFB454 : 0xFF6EE7A8;
            case LAYOUT -> resolveOperateProfile(snapshot).hybrid() ? 0xFFFFB454 : 0xFF62D5FF;
            case CONTROL -> snapshot.controlCount() > 0 ? 0xFF6EE7A8 : 0xFFFFB454;
            case OPERATE -> {
                OperateProfileState p = resolveOperateProfile(snapshot);
                yield p.hybrid() && !p.manual() ? 0xFFFFB454 : p.profile() == OperateProfile.GROUND ? 0xFF6EE7A8 : 0xFF62D5FF;
            }
            case POWER_USER -> 0xFFFFDD55;
        };
    }

    /**
     * Several views share a color with each other, so this color alone does not identify a view.
     */
    private int navColor(WorkView view) {
        return switch (view) {
            case TEMPLATE -> 0xFFFFDD55;
            case DEVICES -> 0xFF62D5FF;
            case DIAGRAM -> 0xFF62D5FF;
            case OTOMOBIL -> 0xFF6EE7A8;
            case SHIP -> 0xFF62D5FF;
            case AUTO_MODE -> 0xFFFFDD55;
            case GROUPS -> 0xFF6EE7A8;
            case CONTROLS -> 0xFFFFB454;
            case E_MANUEL -> 0xFF6EE7A8;
            case LINKED_CONTROLLER -> 0xFFFFDD55;
            case TEST -> 0xFFFF6B6B;
        };
    }

}
