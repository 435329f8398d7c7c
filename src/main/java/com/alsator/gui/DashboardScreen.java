/*
 * Opens a centered panel that graphs one TimeSeriesStore and summarises the same samples below.
 * init builds the graph widget and four buttons. Three cycle settings held in a screen-local
 * StatsDisplaySettings, and each cycle pushes the settings plus a fresh slice of the store into
 * the widget. render draws the frame and lets the widgets draw over it, then works out min, max
 * and average of the visible samples every frame. A null store is allowed and gives an empty graph
 * with a no-data line.
 */
package com.alsator.gui;

import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.gui.widgets.GraphWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The dashboard GUI: a graph of a stats store with buttons to cycle the graph type,
 * color scheme and time range, and a summary line of the visible data.
 */
@OnlyIn(Dist.CLIENT)
public class DashboardScreen extends Screen {

    private final TimeSeriesStore store;
    private final MetricType metricType;
    private final StatsDisplaySettings settings;
    private GraphWidget graphWidget;

    // GUI dimensions
    private static final int GUI_WIDTH = 280;
    private static final int GUI_HEIGHT = 200;

    public DashboardScreen(TimeSeriesStore store) {
        super(Component.literal("Stats Dashboard"));
        this.store = store;
        // A null store falls back to the generic metric so the widget and the summary line still
        // have a type.
        this.metricType = store != null ? store.getMetricType() : MetricType.GENERIC;
        // Created once per screen instance, so a resize that reruns init keeps the chosen type,
        // colors and range.
        this.settings = new StatsDisplaySettings();
    }

    @Override
    protected void init() {
        super.init();

        int screenX = (this.width - GUI_WIDTH) / 2;
        int screenY = (this.height - GUI_HEIGHT) / 2;

        // Create graph widget
        graphWidget = new GraphWidget(screenX + 10, screenY + 20, GUI_WIDTH - 20, 120);
        graphWidget.setSettings(settings);
        graphWidget.setMetricType(metricType);
        
        // Add initial data
        if (store != null) {
            // Skipped for a null store, leaving the widget without data.
            refreshGraphData();
        }
        
        this.addRenderableWidget(graphWidget);

        // Control buttons row
        int buttonY = screenY + GUI_HEIGHT - 52;
        int buttonX = screenX + 10;

        // Graph type cycle button
        this.addRenderableWidget(Button.builder(Component.literal(settings.getGraphType().getDisplayName()), (button) -> {
            settings.cycleGraphType();
            // The label is rewritten after cycling so it names the new type.
            button.setMessage(Component.literal(settings.getGraphType().getDisplayName()));
            refreshGraphData();
        }).bounds(buttonX, buttonY, 60, 16).build());
        buttonX += 64;

        // Color scheme cycle button
        this.addRenderableWidget(Button.builder(Component.literal("Colors"), (button) -> {
            settings.cycleColorScheme();
            // The color button keeps a fixed label; the refresh pushes the changed scheme to the
            // widget.
            refreshGraphData();
        }).bounds(buttonX, buttonY, 60, 16).build());
        buttonX += 64;

        // Time range cycle button
        this.addRenderableWidget(Button.builder(Component.literal(settings.getTimeRange().getDisplayName()), (button) -> {
            settings.cycleTimeRange();
            button.setMessage(Component.literal(settings.getTimeRange().getDisplayName()));
            refreshGraphData();
        }).bounds(buttonX, buttonY, 60, 16).build());
        buttonX += 64;

        // Close button
        this.addRenderableWidget(Button.builder(Component.literal("Close"), (button) -> {
            this.onClose();
        }).bounds(buttonX, buttonY, 60, 16).build());

        buttonY += 22;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and border are drawn before super.render so the widgets paint on top, and the
        // summary is drawn after them.
        renderTransparentBackground(graphics); // dims the game world

        int screenX = (this.width - GUI_WIDTH) / 2;
        int screenY = (this.height - GUI_HEIGHT) / 2;

        // Main background — solid dark surface
        graphics.fill(screenX, screenY, screenX + GUI_WIDTH, screenY + GUI_HEIGHT, 0xCC1A1A2E);

        // Border
        graphics.fill(screenX, screenY, screenX + GUI_WIDTH, screenY + 2, 0xFFB4813C); // top
        graphics.fill(screenX, screenY + GUI_HEIGHT - 2, screenX + GUI_WIDTH, screenY + GUI_HEIGHT, 0xFFB4813C); // bottom
        graphics.fill(screenX, screenY, screenX + 2, screenY + GUI_HEIGHT, 0xFFB4813C); // left
        graphics.fill(screenX + GUI_WIDTH - 2, screenY, screenX + GUI_WIDTH, screenY + GUI_HEIGHT, 0xFFB4813C); // right

        // Title bar
        graphics.drawCenteredString(font, this.title, this.width / 2, screenY + 6, 0xFFFFDD88);
        
        // Render UI components
        super.render(graphics, mouseX, mouseY, partialTick);

        // Read fresh from the store every frame, so the summary can move ahead of the graph, which
        // is refreshed only in init and on button presses.
        float[] data = getVisibleData();
        if (data.length > 0) {
            float min = Float.MAX_VALUE;
            // Starting max at -MAX_VALUE rather than MIN_VALUE, which is positive, keeps
            // all-negative data correct; e.g. {2, 4, 9} gives min 2, max 9, avg 5.
            float max = -Float.MAX_VALUE;
            float avg = 0;
            
            for (float v : data) {
                min = Math.min(min, v);
                max = Math.max(max, v);
                avg += v;
            }
            avg /= data.length;
            
            String stats = String.format("%s | %d samples | Min: %.1f | Max: %.1f | Avg: %.1f", 
                metricType.getDisplayName(), data.length, min, max, avg);
            graphics.drawCenteredString(font, stats, this.width / 2, screenY + GUI_HEIGHT - 14, 0xFF888888);
        } else {
            graphics.drawCenteredString(font, "No data available", this.width / 2, screenY + GUI_HEIGHT - 14, 0xFF666666);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The darkened-world backdrop is drawn explicitly in render() via renderTransparentBackground().
    }

    private void refreshGraphData() {
        // Settings are sent again before the data so the widget gets the changed type, scheme or
        // range together with the matching slice.
        graphWidget.setSettings(settings);
        graphWidget.setData(getVisibleData());
    }

    private float[] getVisibleData() {
        if (store == null) return new float[0];
        // The range's length in seconds picks the slice; an empty array sends render to the
        // no-data line.
        return store.getDataForTimeScale(settings.getTimeRange().getSeconds());
    }

    /** The game keeps running while the dashboard is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
