/*
 * Draws a fixed 600x360 client console for a pathfinder block entity that is read through the
 * menu, and turns its controls into container button clicks sent to the server. Each frame, render
 * paints the backdrop and console frame first. The superclass then draws the widgets and calls
 * renderLabels, which lays out the flow, map, status and control panels from the computer and its
 * active guidance. Button ids are packed ints: fixed ids for clear, refresh and speed, and a base
 * plus step for the corner slider. Formatting helpers are shared by the speed readout and the
 * slider label.
 */
package com.alsator.pathfinder.client;

import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.menu.PathfinderComputerMenu;
import com.alsator.pathfinder.model.PlannerJobStage;
import com.alsator.pathfinder.model.RouteGuidance;
import com.alsator.power.client.FeStatusWidget;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;

public class PathfinderComputerScreen extends AbstractContainerScreen<PathfinderComputerMenu> {

    /**
     * Copied into imageWidth and imageHeight, which the superclass uses to centre the window and
     * set leftPos and topPos.
     */
    private static final int WINDOW_WIDTH = 600;
    private static final int WINDOW_HEIGHT = 360;

    /**
     * Panel rectangles are in window-local coordinates because renderLabels draws with the pose
     * already translated to leftPos/topPos. init adds leftPos/topPos itself because widgets are
     * placed in screen coordinates.
     */
    private static final int FLOW_X = 18;
    private static final int FLOW_Y = 56;
    private static final int FLOW_W = 564;
    private static final int FLOW_H = 78;

    private static final int MAP_X = 18;
    private static final int MAP_Y = 150;
    private static final int MAP_W = 356;
    private static final int MAP_H = 154;

    private static final int ROUTE_X = 392;
    private static final int ROUTE_Y = 150;
    private static final int ROUTE_W = 190;
    private static final int ROUTE_H = 154;

    private static final int CONTROL_X = 18;
    private static final int CONTROL_Y = 316;
    private static final int CONTROL_W = 564;
    private static final int CONTROL_H = 28;

    /**
     * All colours are ARGB with alpha in the high byte, so for example SOFT_BORDER, with 0x66
     * alpha, is partly transparent.
     */
    private static final int BG = 0xF0091018;
    private static final int PANEL = 0xF0111A23;
    private static final int PANEL_SOFT = 0xE515222D;
    private static final int BORDER = 0xFF50667A;
    private static final int SOFT_BORDER = 0x665A7188;
    private static final int ACCENT = 0xFF78C8FF;
    private static final int CYAN = 0xFF64D8C8;
    private static final int OK = 0xFF7EE0A2;
    private static final int TEXT = 0xFFE8EEF7;
    private static final int DIM = 0xFF9AA8B6;
    private static final int WARN = 0xFFFFC75F;
    private static final int BAD = 0xFFFF7F6E;

    /**
     * These values reach the server as the button id of handleInventoryButtonClick, so each action
     * needs its own distinct number.
     */
    private static final int BUTTON_CLEAR = 1;
    private static final int BUTTON_REFRESH = 2;
    private static final int BUTTON_SPEED_DOWN = 10;
    private static final int BUTTON_SPEED_UP = 11;
    // Corner clearance steps are sent as BUTTON_CORNER_CLEARANCE + step.
    private static final int BUTTON_CORNER_CLEARANCE = 30;

    public PathfinderComputerScreen(PathfinderComputerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WINDOW_WIDTH;
        this.imageHeight = WINDOW_HEIGHT;
        // Moves the default title and inventory label positions far outside the window.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        int y = topPos + CONTROL_Y + 5;
        addActionButton(BUTTON_SPEED_DOWN, leftPos + CONTROL_X + 156, y, 20, "-");
        addActionButton(BUTTON_SPEED_UP, leftPos + CONTROL_X + 180, y, 20, "+");
        this.addRenderableWidget(new CornerClearanceSlider(leftPos + CONTROL_X + 266, y, 154, 18));
        addActionButton(BUTTON_REFRESH, leftPos + CONTROL_X + 438, y, 62, "Refresh");
        addActionButton(BUTTON_CLEAR, leftPos + CONTROL_X + 506, y, 48, "Clear");
    }

    /**
     * Every action button is 18 px tall, and its click lambda captures the packed id it sends.
     */
    private void addActionButton(int packedAction, int x, int y, int width, String label) {
        this.addRenderableWidget(Button.builder(Component.literal(label), b -> sendButton(packedAction))
                .bounds(x, y, width, 18)
                .build());
    }

    /**
     * Sends the id with this menu's containerId through the game mode. Nothing is sent when
     * minecraft or gameMode is null, and no local state changes here.
     */
    private void sendButton(int id) {
        Minecraft mc = this.minecraft;
        if (mc != null && mc.gameMode != null) {
            mc.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(graphics);
        renderConsole(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        FeStatusWidget.draw(graphics, this.font, leftPos + imageWidth + 6, topPos + 6, 110,
                menu.getComputer() == null ? null : menu.getComputer().feConsumer());
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn by render via renderTransparentBackground and renderConsole.
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The console frame is drawn in render and the panels in renderLabels.
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        PathfinderComputerBE computer = menu.getComputer();
        // Guidance may be null, and every helper below checks for that. A confidence above zero is
        // the test used throughout to treat a route as ready.
        RouteGuidance guidance = computer.activeGuidance();

        graphics.drawString(this.font, "Pathfinder Computer", FLOW_X, 14, ACCENT, false);
        graphics.drawString(this.font, "Scanner -> dynamic A* -> continuous VCC route", FLOW_X, 28, DIM, false);
        drawHeaderMetric(graphics, computer.hasLinkedFcc() ? "VCC linked" : "VCC not linked", 582, 14,
                computer.hasLinkedFcc() ? OK : WARN);
        drawHeaderMetric(graphics, routeHeader(guidance), 582, 28,
                guidance != null && guidance.confidence() > 0.0F ? TEXT : DIM);

        drawBox(graphics, FLOW_X, FLOW_Y, FLOW_W, FLOW_H, PANEL_SOFT);
        drawBox(graphics, MAP_X, MAP_Y, MAP_W, MAP_H, PANEL);
        drawBox(graphics, ROUTE_X, ROUTE_Y, ROUTE_W, ROUTE_H, PANEL);
        drawBox(graphics, CONTROL_X, CONTROL_Y, CONTROL_W, CONTROL_H, 0xE70D171F);

        renderFlow(graphics, computer, guidance);
        renderRouteMap(graphics, computer, guidance);
        renderRouteStatus(graphics, computer, guidance);
        renderControls(graphics, computer);
    }

    private void renderFlow(GuiGraphics graphics, PathfinderComputerBE computer, RouteGuidance guidance) {
        graphics.drawString(this.font, "Route Flow", FLOW_X + 12, FLOW_Y + 10, TEXT, false);
        // The planner status is cut to 432 px (FLOW_W - 132) so that it stops inside the flow
        // panel.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(computer.plannerStatus(), FLOW_W - 132), FLOW_X + 96,
                FLOW_Y + 10, guidance != null && guidance.confidence() > 0.0F ? CYAN : WARN, false);

        // Four 124 px segments with 14 px gaps start at local x 30, 168, 306 and 444, so the last
        // one ends at 568, inside the panel edge at 582.
        int y = FLOW_Y + 36;
        int w = 124;
        int gap = 14;
        drawFlowSegment(graphics, FLOW_X + 12, y, w, "Scanner", scannerStatus(computer),
                computer.hasLinkedScanner() && !computer.isLinkedScannerStale() ? OK : WARN);
        drawFlowSegment(graphics, FLOW_X + 12 + w + gap, y, w, "Target", targetStatus(guidance),
                guidance == null || guidance.waypoints().size() <= 1 ? DIM : ACCENT);
        drawFlowSegment(graphics, FLOW_X + 12 + (w + gap) * 2, y, w, "A*", astarStatus(computer, guidance),
                guidance != null && guidance.confidence() > 0.0F ? CYAN : WARN);
        drawFlowSegment(graphics, FLOW_X + 12 + (w + gap) * 3, y, w, "VCC", fccStatus(computer),
                computer.hasLinkedFcc() ? OK : DIM);
    }

    /**
     * Plots the route top-down using world x and z, scaled into an inner area of 332x112 at local
     * (30,180) with grid lines at sixths.
     */
    private void renderRouteMap(GuiGraphics graphics, PathfinderComputerBE computer, RouteGuidance guidance) {
        graphics.drawString(this.font, "Continuous Route", MAP_X + 12, MAP_Y + 10, TEXT, false);
        String continuity = continuityLabel(computer);
        graphics.drawString(this.font, continuity, MAP_X + MAP_W - 12 - this.font.width(continuity), MAP_Y + 10,
                computer.routeBufferMerged() ? CYAN : DIM, false);

        int mapX = MAP_X + 12;
        int mapY = MAP_Y + 30;
        int mapW = MAP_W - 24;
        int mapH = MAP_H - 42;
        graphics.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF081018);
        border(graphics, mapX, mapY, mapW, mapH, 0x55445A6C);
        for (int step = 1; step < 6; step++) {
            int gx = mapX + mapW * step / 6;
            int gy = mapY + mapH * step / 6;
            graphics.fill(gx, mapY + 1, gx + 1, mapY + mapH - 1, 0x223F5368);
            graphics.fill(mapX + 1, gy, mapX + mapW - 1, gy + 1, 0x223F5368);
        }

        List<Vec3> waypoints = guidance == null ? List.of() : guidance.waypoints();
        // A route needs at least two waypoints to form a segment. With fewer, only a placeholder
        // message is shown and nothing is plotted.
        if (waypoints.size() < 2) {
            graphics.drawCenteredString(this.font, computer.hasLinkedScanner() ? "WAITING FOR A* ROUTE" : "LINK SCANNER",
                    mapX + mapW / 2, mapY + mapH / 2 - 4, computer.hasLinkedScanner() ? WARN : DIM);
            return;
        }

        RouteBounds bounds = routeBounds(waypoints);
        // Clamps the reported waypoint index into 0..size-2 so it always names the start of a
        // segment. With 5 waypoints, an index of 7 becomes 3 and a negative index becomes 0.
        int currentIndex = Math.max(0, Math.min(computer.linkedFccRouteWaypointIndex(), waypoints.size() - 2));
        for (int i = 0; i < waypoints.size() - 1; i++) {
            Vec3 a = waypoints.get(i);
            Vec3 b = waypoints.get(i + 1);
            // Segments already passed are drawn dark green, the current one in accent blue and
            // those ahead in cyan.
            int color = i < currentIndex ? 0xFF2D6C56 : i == currentIndex ? ACCENT : CYAN;
            drawLine(graphics, mapRouteX(a.x, bounds, mapX, mapW), mapRouteY(a.z, bounds, mapY, mapH),
                    mapRouteX(b.x, bounds, mapX, mapW), mapRouteY(b.z, bounds, mapY, mapH), color);
        }

        Vec3 start = waypoints.get(0);
        Vec3 end = waypoints.get(waypoints.size() - 1);
        fillCircle(graphics, mapRouteX(start.x, bounds, mapX, mapW), mapRouteY(start.z, bounds, mapY, mapH), 3, OK);
        fillCircle(graphics, mapRouteX(end.x, bounds, mapX, mapW), mapRouteY(end.z, bounds, mapY, mapH), 4, ACCENT);

        // The position marker sits on the start of the current segment: a dark 7x7 fill inside an
        // 8x8 light outline.
        Vec3 current = waypoints.get(currentIndex);
        int cx = mapRouteX(current.x, bounds, mapX, mapW);
        int cy = mapRouteY(current.z, bounds, mapY, mapH);
        graphics.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFF081018);
        border(graphics, cx - 4, cy - 4, 8, 8, TEXT);
    }

    /**
     * The progress bar turns amber in the HOLD stage. Until the route is ready the panel shows
     * planner counters; after that it shows route figures.
     */
    private void renderRouteStatus(GuiGraphics graphics, PathfinderComputerBE computer, RouteGuidance guidance) {
        int x = ROUTE_X + 12;
        int y = ROUTE_Y + 10;
        graphics.drawString(this.font, "Planner", x, y, TEXT, false);

        drawProgressBar(graphics, x, y + 18, ROUTE_W - 24, 8, computer.plannerProgressPercent(),
                computer.plannerStage() == PlannerJobStage.HOLD ? WARN : ACCENT);
        graphics.drawString(this.font, computer.plannerStage().label(), x, y + 32, DIM, false);

        if (guidance == null || guidance.confidence() <= 0.0F) {
            drawMetric(graphics, "Usable cells", computer.plannerUsableCells(), y + 52, TEXT);
            drawMetric(graphics, "Blocked cells", computer.plannerBlockedCells(), y + 68, BAD);
            drawMetric(graphics, "A* expanded", computer.plannerExpandedStates(), y + 84, ACCENT);
            drawMetric(graphics, "Coverage", computer.linkedLoadedChunks(), y + 106, computer.hasLinkedScanner() ? TEXT : DIM);
            return;
        }

        drawMetric(graphics, "Confidence", Math.round(guidance.confidence() * 100.0F), y + 52, OK, "%");
        drawMetric(graphics, "Waypoints", guidance.waypoints().size(), y + 68, TEXT);
        drawMetric(graphics, "Distance", (int) Math.round(guidance.estimatedDistance()), y + 84, ACCENT, "m");
        // Adds the preserved and fresh buffer distances, then rounds the sum once to whole metres.
        drawMetric(graphics, "Kept + fresh", (int) Math.round(computer.routeBufferPreservedDistance()
                + computer.routeBufferFreshDistance()), y + 100, CYAN, "m");
        drawMetric(graphics, "A* expanded", computer.plannerExpandedStates(), y + 116, DIM);
    }

    /**
     * Draws only the text of the control strip; the buttons and slider themselves come from init.
     */
    private void renderControls(GuiGraphics graphics, PathfinderComputerBE computer) {
        graphics.drawString(this.font, "Speed", CONTROL_X + 12, CONTROL_Y + 10, DIM, false);
        String speed = formatSpeed(computer.maxGuidanceSpeed()) + " m/s";
        // Right-aligns the speed text so that it ends at CONTROL_X + 92, just left of the "-"
        // button at +156.
        graphics.drawString(this.font, speed, CONTROL_X + 92 - this.font.width(speed), CONTROL_Y + 10, TEXT, false);
        graphics.drawString(this.font, "Corner", CONTROL_X + 218, CONTROL_Y + 10, DIM, false);
    }

    /**
     * Each segment is 26 px tall, and the value is cut to w - 12 px so it stays inside the
     * outline.
     */
    private void drawFlowSegment(GuiGraphics graphics, int x, int y, int w, String label, String value, int color) {
        graphics.fill(x, y, x + w, y + 26, 0xFF0C1720);
        border(graphics, x, y, w, 26, color);
        graphics.drawString(this.font, label, x + 6, y + 4, TEXT, false);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(value, w - 12), x + 6, y + 16, color, false);
    }

    private void drawMetric(GuiGraphics graphics, String label, int value, int y, int color) {
        drawMetric(graphics, label, value, y, color, "");
    }

    /**
     * The label is left-aligned and the value right-aligned to the panel's inner edge. The suffix
     * is appended with no space, so 87 with "%" shows "87%".
     */
    private void drawMetric(GuiGraphics graphics, String label, int value, int y, int color, String suffix) {
        graphics.drawString(this.font, label, ROUTE_X + 12, y, DIM, false);
        String valueText = value + suffix;
        graphics.drawString(this.font, valueText, ROUTE_X + ROUTE_W - 12 - this.font.width(valueText), y, color, false);
    }

    /**
     * The stale check only runs once a scanner is linked. Expected chunks are floored at 1, so 3
     * loaded with 0 expected reads "3/1 chunks".
     */
    private static String scannerStatus(PathfinderComputerBE computer) {
        if (!computer.hasLinkedScanner()) {
            return "missing";
        }
        if (computer.isLinkedScannerStale()) {
            return "stale";
        }
        return computer.linkedLoadedChunks() + "/" + Math.max(1, computer.linkedExpectedChunks()) + " chunks";
    }

    /**
     * A blank route name shows "closest point"; any other name is trimmed and cut to 13
     * characters.
     */
    private static String targetStatus(RouteGuidance guidance) {
        if (guidance == null || guidance.waypoints().size() < 2) {
            return "waiting";
        }
        return guidance.routeName().isBlank() ? "closest point" : trimUpper(guidance.routeName(), 13);
    }

    private static String astarStatus(PathfinderComputerBE computer, RouteGuidance guidance) {
        if (guidance == null || guidance.confidence() <= 0.0F) {
            return computer.plannerExpandedStates() + " cells";
        }
        // Confidence is scaled to a percentage and rounded, so 0.873 reads "87% ready".
        return Math.round(guidance.confidence() * 100.0F) + "% ready";
    }

    private static String fccStatus(PathfinderComputerBE computer) {
        if (!computer.hasLinkedFcc()) {
            return "link open";
        }
        // The index is shown 1-based and the count is floored at 1, so index 0 with count 0 reads
        // "1/1 wp".
        int count = Math.max(1, computer.linkedFccRouteWaypointCount());
        return (computer.linkedFccRouteWaypointIndex() + 1) + "/" + count + " wp";
    }

    /**
     * Shows the route generation number until the buffer is merged. After that it shows the
     * rounded kept and fresh distances.
     */
    private static String continuityLabel(PathfinderComputerBE computer) {
        if (!computer.routeBufferMerged()) {
            return "gen " + computer.routeGeneration();
        }
        return Math.round(computer.routeBufferPreservedDistance()) + "m kept + "
                + Math.round(computer.routeBufferFreshDistance()) + "m fresh";
    }

    /**
     * A single waypoint still counts as a route here, while the map and target checks need at
     * least two.
     */
    private static String routeHeader(RouteGuidance guidance) {
        if (guidance == null || guidance.waypoints().isEmpty()) {
            return "No active route";
        }
        return guidance.waypoints().size() + " wp  " + Math.round(guidance.estimatedDistance()) + "m";
    }

    private static String trimUpper(String value, int max) {
        // A null value becomes an empty string before trimming.
        String clean = value == null ? "" : value.trim();
        if (clean.length() > max) {
            clean = clean.substring(0, max);
        }
        return clean;
    }

    /**
     * Whole values print without decimals, so 2.0 gives "2". Other values print with one decimal
     * under Locale.ROOT, so the separator is always a dot: 2.5 gives "2.5".
     */
    private static String formatSpeed(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Reuses formatSpeed only for its number formatting.
     */
    private static String cornerBufferLabel(float extra) {
        return "+" + formatSpeed(extra) + " blocks";
    }

    /**
     * Maps the slider's 0..1 value onto whole steps from 0 to CORNER_CLEARANCE_STEPS, snaps the
     * handle to the chosen step, and sends a click only when the step changes.
     */
    private class CornerClearanceSlider extends AbstractSliderButton {
        /**
         * Holds the last step sent, so that dragging within one step does not resend the same id.
         */
        private int lastSentStep;

        private CornerClearanceSlider(int x, int y, int width, int height) {
            // Starts at 0, and syncFromComputer then replaces that with the computer's stored
            // step.
            super(x, y, width, height, Component.empty(), 0.0D);
            syncFromComputer();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(cornerBufferLabel(PathfinderComputerBE.cornerClearanceExtraForStep(currentStep()))));
        }

        @Override
        protected void applyValue() {
            // With 4 steps, a raw value of 0.6 rounds to step 2, and the handle snaps to 0.5.
            int step = currentStep();
            this.value = (double) step / (double) PathfinderComputerBE.CORNER_CLEARANCE_STEPS;
            if (step != lastSentStep) {
                lastSentStep = step;
                PathfinderComputerScreen.this.sendButton(BUTTON_CORNER_CLEARANCE + step);
            }
            updateMessage();
        }

        private int currentStep() {
            // The clamp keeps the step inside 0..CORNER_CLEARANCE_STEPS even if value drifts
            // slightly past 0 or 1.
            return Mth.clamp((int) Math.round(this.value * (double) PathfinderComputerBE.CORNER_CLEARANCE_STEPS), 0,
                    PathfinderComputerBE.CORNER_CLEARANCE_STEPS);
        }

        /**
         * Reads the step from the computer. Setting lastSentStep to it first means opening the
         * screen sends nothing.
         */
        private void syncFromComputer() {
            int step = menu.getComputer().cornerClearanceStep();
            lastSentStep = step;
            this.value = (double) step / (double) PathfinderComputerBE.CORNER_CLEARANCE_STEPS;
            updateMessage();
        }
    }

    /**
     * Finds the x/z extent of all waypoints and pads each side by 8 blocks, so the end points
     * never sit on the map edge. This also makes every span at least 16.
     */
    private static RouteBounds routeBounds(List<Vec3> waypoints) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 point : waypoints) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minZ = Math.min(minZ, point.z);
            maxZ = Math.max(maxZ, point.z);
        }
        double pad = 8.0D;
        return new RouteBounds(minX - pad, maxX + pad, minZ - pad, maxZ + pad);
    }

    /**
     * Maps minX to offsetX and maxX to offsetX + width - 1. With bounds 0..100 and width 332, x=50
     * gives offset + round(165.5) = offset + 166. The floor of 1 on the span prevents division by
     * zero.
     */
    private static int mapRouteX(double x, RouteBounds bounds, int offsetX, int mapWidth) {
        double spanX = Math.max(1.0D, bounds.maxX() - bounds.minX());
        return offsetX + (int) Math.round((x - bounds.minX()) / spanX * Math.max(1, mapWidth - 1));
    }

    /**
     * The axis is flipped so that larger z is drawn higher. The smallest z lands on the bottom
     * row, at offsetY + height - 1.
     */
    private static int mapRouteY(double z, RouteBounds bounds, int offsetY, int mapHeight) {
        double spanZ = Math.max(1.0D, bounds.maxZ() - bounds.minZ());
        return offsetY + mapHeight - 1 - (int) Math.round((z - bounds.minZ()) / spanZ * Math.max(1, mapHeight - 1));
    }

    /**
     * Right-aligns the text so that it ends exactly at rightX.
     */
    private void drawHeaderMetric(GuiGraphics graphics, String text, int rightX, int y, int color) {
        graphics.drawString(this.font, text, rightX - this.font.width(text), y, color, false);
    }

    /**
     * Uses screen coordinates, because it runs in render before the pose is translated for
     * renderLabels.
     */
    private void renderConsole(GuiGraphics graphics) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BG);
        border(graphics, leftPos, topPos, imageWidth, imageHeight, BORDER);
    }

    private static void drawBox(GuiGraphics graphics, int x, int y, int w, int h, int fill) {
        graphics.fill(x, y, x + w, y + h, fill);
        border(graphics, x, y, w, h, BORDER);
    }

    /**
     * The percentage is clamped to 0..100 before scaling. A 166 px bar at 50% fills 83 px, and the
     * outline is drawn last so it stays visible over the fill.
     */
    private static void drawProgressBar(GuiGraphics graphics, int x, int y, int w, int h, int percent, int color) {
        graphics.fill(x, y, x + w, y + h, 0xFF071018);
        int fillW = Math.round(w * Math.max(0, Math.min(100, percent)) / 100.0F);
        if (fillW > 0) {
            graphics.fill(x, y, x + fillW, y + h, color);
        }
        border(graphics, x, y, w, h, SOFT_BORDER);
    }

    /**
     * Walks from the start point to the end point with an integer error term, stepping x, y or
     * both on each pass. A 3x3 block is drawn at every step, and the loop ends only on reaching
     * the exact end point.
     */
    private static void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int x = x0;
        int y = y0;
        while (true) {
            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
            if (x == x1 && y == y1) {
                return;
            }
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Fills each pixel whose offset lies within the radius, so radius 3 covers 29 pixels.
     */
    private static void fillCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                if (x * x + y * y <= radius * radius) {
                    graphics.fill(cx + x, cy + y, cx + x + 1, cy + y + 1, color);
                }
            }
        }
    }

    /**
     * Draws a 1 px outline inside the w by h rectangle as four thin fills.
     */
    private static void border(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Holds the padded world-space x and z extent of a route, shared by both map axis functions.
     */
    private record RouteBounds(double minX, double maxX, double minZ, double maxZ) {
    }
}
