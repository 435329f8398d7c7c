/*
 * Draws the client-side detail views of a stats panel for one selected linked load balancer or
 * mini display. Each detail method looks up the selected link id on the panel. If that fails, it
 * falls back to the first link in the list it was given and stores that id. Values come from the
 * block entity when the helper lookup finds one at the link's source position, and from the link's
 * cached snapshot otherwise. Each view is laid out top to bottom: header text, a framed diagram or
 * data box, then a row of buttons that each carry a click action and the link id.
 */
package com.alsator.client;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.util.InstrumentSourceHelper;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The OnlyIn marker limits this screen to the client distribution, so it may only be referenced
 * from client code paths.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Panel whose link lists and link lookups feed both detail views; every link id used here is
     * resolved against it.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Draw colors used throughout. TEXT is for primary values, DIM for secondary lines, ACCENT for
     * headings and the lower band marker, and WARN for the upper band marker and an over-band
     * gauge.
     */
    private int TEXT, DIM, ACCENT, WARN;
    /**
     * The current selection, shared by both detail views. It may be null or may not resolve, in
     * which case the detail method replaces it with the first link of its own list.
     */
    private String factorySelectedClutchId;

    /**
     * Renders the load balancer view: a header and status lines, a source/split/branch diagram, a
     * stress gauge with band markers, three text rows, and three rows of buttons.
     */
    private void renderLoadBalancerDetail(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                                          List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancers) {
        StatsDisplayPanelBE.LoadBalancerLink summary = panel.getLoadBalancerLink(factorySelectedClutchId);
        if (summary == null) {
            // With no selection and no links, nothing is drawn and the selection is left as it
            // was.
            if (loadBalancers.isEmpty()) return;
            summary = loadBalancers.get(0);
            // Writing the fallback id back keeps the same link selected on later frames and gives
            // the buttons below a valid id.
            factorySelectedClutchId = summary.getId();
        }

        // Prefer the loaded block entity's live values, otherwise use the panel's cached link snapshot.
        LoadBalancerBE live = getLoadedLoadBalancer(summary.getSourcePos());
        LoadBalancerSettings settings = live != null ? live.getSettings() : summary.getSettings();
        LoadBalancerBE.TopologyStatus status = live != null ? live.getTopologyStatus() : summary.getTopologyStatus();
        boolean running = live != null ? live.isNetworkRunning() : summary.isNetworkRunning();
        float left = live != null ? live.getCurrentModifierLeft() : summary.getCurrentModifierLeft();
        float right = live != null ? live.getCurrentModifierRight() : summary.getCurrentModifierRight();
        float targetLeft = live != null ? live.getTargetModifierLeft() : summary.getTargetModifierLeft();
        float targetRight = live != null ? live.getTargetModifierRight() : summary.getTargetModifierRight();
        float leftRpm = live != null ? live.getTransmittedSpeedLeft() : summary.getTransmittedSpeedLeft();
        float rightRpm = live != null ? live.getTransmittedSpeedRight() : summary.getTransmittedSpeedRight();
        float stressPct = live != null ? live.getLastStressPercent() : summary.getStressPercent();
        float stressSU = live != null ? live.getLastStressSU() : summary.getStressSU();
        float capSU = live != null ? live.getLastCapacitySU() : summary.getCapacitySU();
        float leftLoadSU = live != null ? live.getLastLeftStressSU() : summary.getLeftStressSU();
        float rightLoadSU = live != null ? live.getLastRightStressSU() : summary.getRightStressSU();
        float baseStressSU = live != null ? live.getLastBaseStressSU() : summary.getBaseStressSU();
        float leftBudgetSU = live != null ? live.getLastLeftBudgetSU() : summary.getLeftBudgetSU();
        float rightBudgetSU = live != null ? live.getLastRightBudgetSU() : summary.getRightBudgetSU();
        boolean leftAttached = live != null ? live.isLeftBranchAttached() : summary.isLeftBranchAttached();
        boolean rightAttached = live != null ? live.isRightBranchAttached() : summary.isRightBranchAttached();
        // Without a live entity, balancing is inferred: the balancer is enabled, the topology is
        // OK, and a current modifier sits more than 0.01 from 1.0. For example, left 1.005 and
        // right 0.98 gives a right gap of 0.02, so balancing is true.
        boolean balancing = live != null
                ? live.isBalancing()
                : settings.isEnabled() && status == LoadBalancerBE.TopologyStatus.OK
                && (Math.abs(left - 1.0F) > 0.01F || Math.abs(right - 1.0F) > 0.01F);
        // Without a live entity, the input speed is estimated from each side's modifier and
        // transmitted RPM.
        float sourceRpm = live != null
                ? live.getSourceSpeed()
                : estimateLoadBalancerSourceSpeed(left, leftRpm, right, rightRpm);

        // Content is inset 8 px on each side, so the usable width lw is w - 16.
        int cx = x + 8;
        int lw = w - 16;
        g.drawString(font, "Load Balancer", cx, y + 6, ACCENT);
        g.drawString(font, truncate(safetyClutchLocationLabel(summary.getSourcePos()), lw), cx, y + 18, TEXT);

        String statusLabel = getLoadBalancerStatusLabel(settings, status, running, balancing);
        int statusColor = getLoadBalancerStatusColor(settings, status, running, balancing);
        g.drawString(font, "Status: " + statusLabel, cx, y + 34, statusColor);
        String modeLabel = getLoadBalancerRuntimeLabel(settings, status, capSU, baseStressSU, leftLoadSU, rightLoadSU, leftBudgetSU, rightBudgetSU);

        float lowerBoundSU = getLoadBalancerBoundSU(settings.getLowerBound(), settings.getLimitMode(), capSU);
        float upperBoundSU = getLoadBalancerBoundSU(settings.getUpperBound(), settings.getLimitMode(), capSU);
        // Spare room in the band is the upper bound in SU minus the total load (base + left +
        // right), floored at zero. For example, upper 800, base 200, left 300 and right 250 leaves
        // 50 SU.
        float bandSpareSU = Math.max(0.0F, upperBoundSU - (baseStressSU + leftLoadSU + rightLoadSU));
        // Per-branch headroom is the branch budget minus its load, also floored at zero so an
        // overloaded branch shows 0.
        float leftSpareSU = Math.max(0.0F, leftBudgetSU - leftLoadSU);
        float rightSpareSU = Math.max(0.0F, rightBudgetSU - rightLoadSU);
        // The band label shows the raw bound settings with an SU or % suffix chosen by limit mode.
        // The SU-converted bounds above are shown separately in the headroom line.
        String rangeLabel = settings.getLimitMode() == LoadBalancerSettings.LimitMode.SU
                ? String.format("Band %.0f - %.0f SU", settings.getLowerBound(), settings.getUpperBound())
                : String.format("Band %.0f - %.0f%%", settings.getLowerBound(), settings.getUpperBound());
        g.drawString(font, truncate(
                String.format("Split: %.0f / %.0f | %s | %s", settings.getLeftSharePct(), settings.getRightSharePct(), settings.getSharingMode().getDisplayName(), modeLabel),
                lw), cx, y + 46, DIM);

        // Buttons are at most 220 px wide and centered in the content width.
        int buttonW = Math.min(lw, 220);
        int buttonX = cx + (lw - buttonW) / 2;
        // The bottom 64 px are reserved for three 16 px button rows spaced 20 px apart.
        int footerY = y + h - 64;
        int diagramX = cx;
        int diagramY = y + 60;
        int diagramW = lw;
        // The diagram height is what remains above the footer after 52 px for the gauge and its
        // text, clamped to 92..104. For example, y = 0 and h = 300 gives 236 - 60 - 52 = 124,
        // which is clamped to 104.
        int diagramH = Math.min(104, Math.max(92, footerY - diagramY - 52));
        drawFactoryPanelBox(g, diagramX, diagramY, diagramW, diagramH, 0xFF161616, 0xFF334466);
        g.drawString(font, truncate(
                rangeLabel + " | Total " + String.format("%.1f%%", stressPct),
                diagramW - 12), diagramX + 6, diagramY + 6, DIM);
        g.drawString(font, truncate(
                String.format("Load %.0f/%.0f SU | Base %.0f | Band spare %.0f", stressSU, capSU, baseStressSU, bandSpareSU),
                diagramW - 12), diagramX + 6, diagramY + 18, DIM);

        // Node widths are each clamped to a fixed range. With diagramW 284: source = min(104,
        // max(78, 240)) = 104, split = min(84, max(68, 94)) = 84, and branch = min(92, max(60, 100
        // - 12)) = 88.
        int sourceW = Math.min(104, Math.max(78, diagramW - 44));
        int splitW = Math.min(84, Math.max(68, diagramW / 3));
        int branchW = Math.min(92, Math.max(60, (diagramW - splitW) / 2 - 12));
        int sourceX = diagramX + (diagramW - sourceW) / 2;
        int sourceY = diagramY + 30;
        int splitX = diagramX + (diagramW - splitW) / 2;
        int splitY = diagramY + 62;
        // Both branch nodes share the split row and sit 6 px in from the diagram's left and right
        // edges.
        int leftX = diagramX + 6;
        int rightX = diagramX + diagramW - 6 - branchW;
        int leftY = splitY;
        int rightY = splitY;

        int sourceCX = sourceX + sourceW / 2;
        // The bus runs at half the 26 px node height, so the connectors meet the split node
        // mid-side.
        int busY = splitY + 13;
        int leftColor = getBranchLoadColor(leftAttached, leftLoadSU, leftBudgetSU);
        int rightColor = getBranchLoadColor(rightAttached, rightLoadSU, rightBudgetSU);
        // A vertical line runs from the bottom of the source node down to the top of the split
        // node.
        g.fill(sourceCX, sourceY + 26, sourceCX + 1, splitY, statusColor);
        // Each horizontal connector joins a branch node to the split node in that branch's load
        // color.
        g.fill(leftX + branchW, busY, splitX, busY + 1, leftColor);
        g.fill(splitX + splitW, busY, rightX, busY + 1, rightColor);
        // A 3x3 dot marks where the source line meets the split node.
        g.fill(sourceCX - 1, splitY - 1, sourceCX + 2, splitY + 2, statusColor);

        // Each connector is labelled with current -> target modifier, centered between branch and
        // split and truncated to the gap width, but never narrower than 36 px.
        g.drawCenteredString(font, truncate(String.format("x%.2f -> x%.2f", left, targetLeft),
                Math.max(36, (splitX - (leftX + branchW) - 6))), (leftX + branchW + splitX) / 2, busY - 10, leftColor);
        g.drawCenteredString(font, truncate(String.format("x%.2f -> x%.2f", right, targetRight),
                Math.max(36, (rightX - (splitX + splitW) - 6))), (splitX + splitW + rightX) / 2, busY - 10, rightColor);

        drawLoadBalancerPanelNode(g, sourceX, sourceY, sourceW, 26, ACCENT, "SOURCE",
                String.format("%.0f RPM in", sourceRpm),
                String.format("Cap %.0f SU", capSU));
        drawLoadBalancerPanelNode(g, splitX, splitY, splitW, 26, statusColor, "SPLIT",
                String.format("%.0f / %.0f", settings.getLeftSharePct(), settings.getRightSharePct()),
                modeLabel);
        drawLoadBalancerPanelNode(g, leftX, leftY, branchW, 26, leftColor, "LEFT",
                leftAttached ? String.format("%.0f RPM", leftRpm) : "No branch",
                leftAttached ? String.format("%.0f / %.0f SU", leftLoadSU, leftBudgetSU) : "Attach load");
        drawLoadBalancerPanelNode(g, rightX, rightY, branchW, 26, rightColor, "RIGHT",
                rightAttached ? String.format("%.0f RPM", rightRpm) : "No branch",
                rightAttached ? String.format("%.0f / %.0f SU", rightLoadSU, rightBudgetSU) : "Attach load");

        // The gauge sits 8 px below the diagram and is 8 px tall.
        int gaugeY = diagramY + diagramH + 8;
        // The stress percentage becomes a fraction clamped to 0..1, so 135% fills the bar fully
        // and negative values leave it empty.
        float gaugeStressPct = Math.min(1.0F, Math.max(0.0F, stressPct / 100.0F));
        // The lower and upper bounds become bar fractions to place the band marker lines.
        float capMinStress = getLoadBalancerBandFraction(settings.getLowerBound(), settings.getLimitMode(), capSU);
        float capMaxStress = getLoadBalancerBandFraction(settings.getUpperBound(), settings.getLimitMode(), capSU);
        g.fill(cx, gaugeY, cx + lw, gaugeY + 8, 0xFF161616);
        drawGUIBorder(g, cx, gaugeY, lw, 8, 0xFF334466);
        // The fill width is scaled over the inner width between the 1 px borders. For example, lw
        // 284 at 0.5 gives 141 px.
        int sw = (int) (gaugeStressPct * (lw - 2));
        // The gauge fill is DIM when the balancer is disabled. It is WARN when the topology is OK
        // and stress exceeds the upper fraction, and the status color otherwise.
        int sc = !settings.isEnabled()
                ? DIM
                : status == LoadBalancerBE.TopologyStatus.OK && stressFractionExceedsUpper(gaugeStressPct, capMaxStress)
                ? WARN
                : statusColor;
        // A zero-width fill is skipped rather than drawing an empty rectangle.
        if (sw > 0) g.fill(cx + 1, gaugeY + 1, cx + 1 + sw, gaugeY + 8 - 1, sc);
        // The markers are 1 px lines at the band fractions: lower in ACCENT, upper in WARN.
        int capMinX = cx + 1 + (int) (capMinStress * (lw - 2));
        int capMaxX = cx + 1 + (int) (capMaxStress * (lw - 2));
        g.fill(capMinX, gaugeY, capMinX + 1, gaugeY + 8, ACCENT);
        g.fill(capMaxX, gaugeY, capMaxX + 1, gaugeY + 8, WARN);

        String infoTxt = String.format("Input %.0f RPM | Capacity %.0f SU | Max %.0f RPM",
                sourceRpm, capSU, settings.getMaximumRPM());
        String bandTxt = String.format("Headroom L %.0f SU | R %.0f SU | Window %.0f - %.0f SU",
                leftSpareSU, rightSpareSU, lowerBoundSU, upperBoundSU);
        // Three text rows follow the gauge at offsets of 3, 15 and 27 px.
        g.drawString(font, truncate(infoTxt, lw), cx, gaugeY + 8 + 3, DIM);
        g.drawString(font, truncate(bandTxt, lw), cx, gaugeY + 8 + 15, DIM);
        String loadBalancerHint = getLoadBalancerHint(settings, status, capSU, baseStressSU, leftLoadSU, rightLoadSU, leftBudgetSU, rightBudgetSU);
        // The hint is drawn in ACCENT when the topology is OK and in the status color otherwise.
        g.drawString(font, truncate(loadBalancerHint, lw), cx, gaugeY + 8 + 27, status == LoadBalancerBE.TopologyStatus.OK ? ACCENT : statusColor);

        int btnY = footerY;
        // Every button passes the selected link id with its click action, so clicks act on the
        // link shown here.
        renderFactoryButton(g, buttonX, btnY, buttonW, 16, "Range: " + settings.getLimitMode().getDisplayName(),
                true, false, mx, my, FactoryClickAction.CYCLE_LOAD_BALANCER_LIMIT_MODE, summary.getId());
        btnY += 20;

        // Two buttons share a row with a 4 px gap. A 220 px row gives two 108 px buttons.
        int half = (buttonW - 4) / 2;
        renderFactoryButton(g, buttonX, btnY, half, 16, settings.isEnabled() ? "Enabled" : "Disabled",
                true, settings.isEnabled(), mx, my, FactoryClickAction.TOGGLE_LOAD_BALANCER_ENABLED, summary.getId());
        // The sharing button's highlight flag is set only for the ELASTIC mode.
        renderFactoryButton(g, buttonX + half + 4, btnY, half, 16,
                "Sharing: " + settings.getSharingMode().getDisplayName(),
                true, settings.getSharingMode() == LoadBalancerSettings.SharingMode.ELASTIC,
                mx, my, FactoryClickAction.CYCLE_LOAD_BALANCER_SHARING_MODE, summary.getId());
        btnY += 20;

        // This button passes live != null where the others pass true, so its state depends on the
        // block entity being loaded.
        renderFactoryButton(g, buttonX, btnY, buttonW, 16, "Open Controls",
                live != null, false, mx, my, FactoryClickAction.OPEN_LOAD_BALANCER_CONTROLS, summary.getId());
    }

    /**
     * Renders the mini display view: header and status lines, a box of detail lines, and two rows
     * of paired buttons. It uses the same selection fallback and live-or-snapshot rule as the load
     * balancer view.
     */
    private void renderMiniDisplayDetail(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                                         List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplays) {
        StatsDisplayPanelBE.MiniDisplayLink summary = panel.getMiniDisplayLink(factorySelectedClutchId);
        if (summary == null) {
            // An empty list with no resolvable selection draws nothing and keeps the selection
            // unchanged.
            if (miniDisplays.isEmpty()) return;
            summary = miniDisplays.get(0);
            // The fallback id is stored so later frames and the buttons below refer to this link.
            factorySelectedClutchId = summary.getId();
        }

        // Prefer the loaded block entity's live values, otherwise use the panel's cached link snapshot.
        MiniDisplayBE live = getLoadedMiniDisplay(summary.getSourcePos());
        MiniDisplaySettings settings = live != null ? live.getSettings() : summary.getSettings();
        MiniDisplayBE.DisplayState state = live != null ? live.getDisplayState() : summary.getDisplayState();
        InstrumentSourceHelper.SourceKind sourceKind = live != null ? live.getActiveSourceKind() : summary.getSourceKind();
        String sourceType = live != null ? live.getActiveSourceType() : summary.getSourceType();
        float fillPercent = live != null ? live.getActiveFillPercent() : summary.getFillPercent();
        float totalItems = live != null ? live.getActiveTotalItems() : summary.getTotalItems();
        float fluidAmount = live != null ? live.getActiveFluidAmount() : summary.getFluidAmount();
        float fluidCapacity = live != null ? live.getActiveFluidCapacity() : summary.getFluidCapacity();
        float stressPercent = live != null ? live.getActiveStressPercent() : summary.getStressPercent();
        float stressSU = live != null ? live.getActiveStressUsed() : summary.getStressSU();
        float stressCapacity = live != null ? live.getActiveStressCapacity() : summary.getCapacitySU();
        float rpm = live != null ? live.getActiveRpm() : summary.getRpm();
        boolean hasFirstDetailRow = live != null ? live.hasFirstDetailRow() : summary.hasFirstDetailRow();
        String firstDetailLabel = live != null ? live.getFirstDetailLabel() : summary.getFirstDetailLabel();
        float firstDetailValue = live != null ? live.getFirstDetailValue() : summary.getFirstDetailValue();
        boolean hasSecondDetailRow = live != null ? live.hasSecondDetailRow() : summary.hasSecondDetailRow();
        String secondDetailLabel = live != null ? live.getSecondDetailLabel() : summary.getSecondDetailLabel();
        float secondDetailValue = live != null ? live.getSecondDetailValue() : summary.getSecondDetailValue();
        int footprintWidth = live != null ? live.getDisplayWidth() : summary.getDisplayWidth();

        int cx = x + 8;
        int lw = w - 16;
        // The state color is computed once and reused for the status line.
        int stateColor = getMiniDisplayStatusColor(state);
        g.drawString(font, "Stats Link", cx, y + 6, ACCENT);
        g.drawString(font, truncate(safetyClutchLocationLabel(summary.getSourcePos()), lw), cx, y + 18, TEXT);
        g.drawString(font, truncate("Status: " + getMiniDisplayStatusLabel(state, settings), lw), cx, y + 34, stateColor);
        g.drawString(font, truncate("Source: " + getMiniDisplaySourceLabel(state, sourceKind, sourceType), lw), cx, y + 46, DIM);
        g.drawString(font, truncate(
                "Mode: " + settings.getSourceMode().getDisplayName() + "  |  Footprint: " + getMiniDisplayFootprintLabel(footprintWidth) + "  |  Accent: " + settings.getAccentColor().getDisplayName(),
                lw), cx, y + 58, DIM);

        // The bottom 44 px hold two 16 px button rows spaced 20 px apart.
        int footerY = y + h - 44;
        int dataY = y + 74;
        // The data box is at least 52 px tall even when little space remains above the footer.
        int dataH = Math.max(52, footerY - dataY - 10);
        drawFactoryPanelBox(g, cx, dataY, lw, dataH, 0xFF161616, 0xFF334466);
        List<String> detailLines = buildMiniDisplayDetailLines(
                state, settings, sourceKind, sourceType, fillPercent, totalItems,
                fluidAmount, fluidCapacity, stressPercent, stressSU, stressCapacity, rpm,
                hasFirstDetailRow, firstDetailLabel, firstDetailValue,
                hasSecondDetailRow, secondDetailLabel, secondDetailValue);
        // Lines are 12 px apart after 12 px of padding, and at least three are allowed. For
        // example, dataH 100 gives 7 lines and dataH 52 gives 3. Lines beyond that are not drawn.
        int visibleLines = Math.max(3, (dataH - 12) / 12);
        for (int line = 0; line < detailLines.size() && line < visibleLines; line++) {
            // The first detail line is drawn in TEXT as a heading and the rest in DIM, each
            // truncated to the box's inner width.
            g.drawString(font, truncate(detailLines.get(line), lw - 12), cx + 6, dataY + 6 + line * 12, line == 0 ? TEXT : DIM);
        }

        int buttonW = Math.min(lw, 220);
        int buttonX = cx + (lw - buttonW) / 2;
        int half = (buttonW - 4) / 2;
        int btnY = footerY;
        // The mode button is highlighted only in LINKED source mode.
        renderFactoryButton(g, buttonX, btnY, half, 16, "Mode: " + settings.getSourceMode().getDisplayName(),
                true, settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED, mx, my,
                FactoryClickAction.CYCLE_MINI_DISPLAY_SOURCE_MODE, summary.getId());
        renderFactoryButton(g, buttonX + half + 4, btnY, half, 16, "Open Controls",
                live != null, false, mx, my, FactoryClickAction.OPEN_MINI_DISPLAY_CONTROLS, summary.getId());
        btnY += 20;

        // The lit and labels buttons reflect their settings through both the label text and the
        // highlight flag.
        renderFactoryButton(g, buttonX, btnY, half, 16, settings.isLit() ? "Face: Lit" : "Face: Dim",
                true, settings.isLit(), mx, my, FactoryClickAction.TOGGLE_MINI_DISPLAY_LIT, summary.getId());
        renderFactoryButton(g, buttonX + half + 4, btnY, half, 16,
                settings.isShowLabels() ? "Labels: On" : "Labels: Off",
                true, settings.isShowLabels(), mx, my, FactoryClickAction.TOGGLE_MINI_DISPLAY_LABELS, summary.getId());
    }

    /**
     * The border is drawn after the fill so it stays visible over the box edge.
     */
    private void drawFactoryPanelBox(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.fill(x, y, x + w, y + h, fill);
        drawGUIBorder(g, x, y, w, h, border);
    }

    /**
     * Draws a 26 px diagram node with three centered rows at offsets 2, 11 and 20. Truncation
     * width is floored at 10 px for the title and 12 px for the other rows, so very narrow nodes
     * still show text.
     */
    private void drawLoadBalancerPanelNode(GuiGraphics g, int x, int y, int w, int h, int accent,
                                           String title, String valueLine, String detailLine) {
        drawFactoryPanelBox(g, x, y, w, h, 0xFF181818, accent);
        g.drawCenteredString(font, truncate(title, Math.max(10, w - 8)), x + w / 2, y + 2, accent);
        g.drawCenteredString(font, truncate(valueLine, Math.max(12, w - 8)), x + w / 2, y + 11, TEXT);
        g.drawCenteredString(font, truncate(detailLine, Math.max(12, w - 8)), x + w / 2, y + 20, DIM);
    }

    /**
     * Maps a display state to its status text. The switch expression has an arm for each of the
     * five listed states.
     */
    private String getMiniDisplayStatusLabel(MiniDisplayBE.DisplayState state, MiniDisplaySettings settings) {
        return switch (state) {
            case LINK_STALE -> "Linked stale";
            case LINK_LOST -> "Link lost";
            case LIVE -> "Live";
            // NO_SOURCE wording depends on whether the display reads a linked source or a local
            // one.
            case NO_SOURCE -> settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED
                    ? "No linked source"
                    : "No local source";
            case UNSUPPORTED -> "Unsupported";
        };
    }

}
