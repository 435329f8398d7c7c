/*
 * Draws two client-side panes of a stats display panel inside the rectangle held in
 * graphLeft/graphTop/graphWidth/graphHeight. The health pane reads the panel's latest efficiency
 * score and grade history. The topology pane reads the panel's cached network graph and places its
 * nodes with TopologyFlowLayout. Both panes only read panel state and draw through the shared
 * helpers drawGUIBorder, blendColor and drawGaugeLine. As they draw, each pane stores the screen
 * bounds of its clickable link in fields, so those bounds only exist after that pane has been
 * rendered at least once.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.GradeHistory;
import com.alsator.efficiency.GradeScale;
import com.alsator.topology.NetworkGraph;
import com.alsator.topology.NodeType;
import com.alsator.topology.TopologyEdge;
import com.alsator.topology.TopologyFlowLayout;
import com.alsator.topology.TopologyNode;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Source of every value drawn; both render methods query it afresh on each call instead of
     * caching results here.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Pane rectangle shared by both renderers; it must be set before either render method runs,
     * since each copies it into locals at the start.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;
    /**
     * Palette used for normal text, dimmed text, headings/lines and warning states across both
     * panes.
     */
    private int TEXT, DIM, ACCENT, WARN;
    /**
     * Hit box of the health-guide link; assigned only when the footer fits inside the pane,
     * otherwise whatever was stored earlier is kept.
     */
    private int effFormulasBtnX, effFormulasBtnY, effFormulasBtnW, effFormulasBtnH;
    /**
     * Hit box of the full-view link; assigned on every topology render that has a non-empty graph,
     * never on the placeholder path.
     */
    private int topologyExpandBtnX, topologyExpandBtnY, topologyExpandBtnW, topologyExpandBtnH;

    /**
     * Lays out a left column (big grade, score, description, history summary) and a right column
     * (one bar per dimension, then a sparkline), followed by a footer with the guide link.
     */
    private void renderEfficiencyGUI(GuiGraphics g) {
        EfficiencyScore score = panel.getLatestEfficiencyScore();
        GradeHistory gradeHist = panel.getGradeHistory();
        int gl = graphLeft;
        int gt = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        // A missing score and a "?" grade both mean nothing has been measured yet, so a
        // requirements placeholder is drawn and the method returns early.
        if (score == null || "?".equals(score.grade())) {
            g.drawCenteredString(font, "§lNetwork Health", gl + gw / 2, gt + 4, ACCENT);
            g.fill(gl + 20, gt + 20, gl + gw - 20, gt + gh - 20, 0xFF111125);
            drawGUIBorder(g, gl + 20, gt + 20, gw - 40, gh - 40, 0xFF2A2A44);

            g.drawCenteredString(font, "Awaiting network data...", gl + gw / 2,
                    gt + gh / 2 - 20, DIM);
            g.drawCenteredString(font, "§7Requirements:", gl + gw / 2,
                    gt + gh / 2, 0xFF6662A0);
            g.drawCenteredString(font, "§7• Link a Stressometer and pick Stats Link output", gl + gw / 2,
                    gt + gh / 2 + 14, 0xFF555577);
            g.drawCenteredString(font, "§7• Give it a short warmup to learn the load", gl + gw / 2,
                    gt + gh / 2 + 26, 0xFF555577);
            g.drawCenteredString(font, "§7• Health keeps updating in the background once live", gl + gw / 2,
                    gt + gh / 2 + 38, 0xFF555577);
            return;
        }

        // Left column takes 32% of the width; e.g. gw 320 gives leftW 102, bars starting at gl+110
        // and a right column 206 px wide.
        int leftW = (int) (gw * 0.32f);
        int rightBarX = gl + leftW + 8;
        int rightBarW = gw - leftW - 12;
        int gradeColor = score.gradeColor();
        String grade = score.grade();

        // Translating before scaling makes (0,0) the column centre, so the 4x grade letter is
        // centred there; popPose restores the transform for later text.
        g.pose().pushPose();
        g.pose().translate(gl + leftW / 2f, gt + 10, 0);
        g.pose().scale(4f, 4f, 1f);
        g.drawCenteredString(font, grade, 0, 0, gradeColor);
        g.pose().popPose();

        String scoreText = String.format("%.1f / 100", score.compositeScore());
        g.drawCenteredString(font, scoreText, gl + leftW / 2, gt + 52, TEXT);

        String desc = getGradeDescription(score.grade());
        g.drawCenteredString(font, "§7" + desc, gl + leftW / 2, gt + 66, DIM);

        // Both history lines are optional: the change line needs non-null session text, and the
        // best/worst line needs a best grade; the second slot shows getCurrentGrade(), or "," when
        // that is null.
        if (gradeHist != null) {
            String changeText = gradeHist.getSessionChangeText();
            if (changeText != null) {
                boolean improved = gradeHist.hasImproved();
                int changeColor = improved ? 0xFF44FF88 : 0xFFFF6644;
                String prefix = improved ? "▲ " : "▼ ";
                g.drawCenteredString(font, prefix + changeText, gl + leftW / 2, gt + 80, changeColor);
            }
            if (gradeHist.getBestGrade() != null) {
                String histText = "§7Best: §a" + gradeHist.getBestGrade() +
                        "§7  Worst: §c" + (gradeHist.getCurrentGrade() != null ?
                        gradeHist.getCurrentGrade() : ",");
                g.drawCenteredString(font, histText, gl + leftW / 2, gt + 94, DIM);
            }
        }

        g.drawString(font, "§lHealth Breakdown", rightBarX, gt + 2, ACCENT);

        // Warmup takes priority over partial observability; e.g. warmup 0.4 renders "warming up
        // 40%", and the partial notice appears only after warmup ends.
        String notice = "";
        if (score.isWarmingUp()) {
            notice = String.format("§8warming up %.0f%%", score.warmup() * 100f);
        } else if (score.isPartial()) {
            notice = String.format("§8%.0f%% of model measured", score.observability() * 100f);
        }
        if (!notice.isEmpty()) {
            int titleW = font.width("Health Breakdown");
            g.drawString(font, notice, rightBarX + titleW + 8, gt + 2, 0xFF808080);
        }

        EfficiencyDimension[] dims = EfficiencyDimension.values();
        int barStartY = gt + 16;
        // Rows share the space below the title and are capped at 28 px; e.g. gh 200 with 5
        // dimensions gives 160/5 = 32, capped to 28.
        int barHeight = Math.min(28, (gh - 40) / dims.length);
        // The bar begins 80 px into the column for the label, and the remaining 10 px plus
        // overflow hold the percentage drawn after the bar.
        int barWidth = rightBarW - 90;

        for (int i = 0; i < dims.length; i++) {
            EfficiencyDimension dim = dims[i];
            float pct = score.getDimensionPercent(dim);
            boolean known = score.isKnown(dim);
            int barY = barStartY + i * barHeight;

            String label = dim.getDisplayName();
            String weightStr = String.format("(%.0f%%)", dim.getWeight() * 100);
            g.drawString(font, label, rightBarX, barY + 1, known ? TEXT : DIM);
            g.drawString(font, weightStr, rightBarX + font.width(label) + 3, barY + 1, DIM);

            int barX = rightBarX + 80;
            g.fill(barX, barY, barX + barWidth, barY + 12, 0xFF1A1A2E);
            drawGUIBorder(g, barX, barY, barWidth, 12, 0xFF2A2A44);

            // Unknown dimensions keep the empty framed bar and a "no data" tag instead of a fill
            // or percentage.
            if (!known) {
                g.drawString(font, "§8no data", barX + 4, barY + 1, 0xFF808080);
            } else {
                // Fill width is proportional; e.g. barWidth 116 at 45% gives (int)52.2 = 52 px.
                int fillW = (int) (barWidth * pct / 100f);
                int barColor = dim.getBarColor();
                // Weak dimensions below 30% get their bar colour mixed halfway toward dark grey.
                if (pct < 30f) barColor = blendColor(barColor, 0xFF444444, 0.5f);
                g.fill(barX, barY, barX + fillW, barY + 12, barColor);

                String pctLabel = String.format("%.0f%%", pct);
                // Green from 80%, yellow from 50%, orange-red below that.
                int labelColor = pct >= 80f ? 0xFF44FF88 : pct >= 50f ? 0xFFFFCC00 : 0xFFFF6644;
                g.drawString(font, pctLabel, barX + barWidth + 4, barY + 1, labelColor);
            }
        }

        int breakdownEndY = barStartY + dims.length * barHeight;

        int histY = breakdownEndY + 4;
        // Height left under the bars, floored at 20 so the chart still has room when the bars fill
        // the pane.
        int histH = Math.max(20, gt + gh - histY - 4);

        if (gradeHist != null && histH > 15) {
            // Requested sample count is the pane width minus 20, capped at 200.
            int sparkWidth = Math.min(gw - 20, 200);
            float[] sparkData = gradeHist.getSparklineData(sparkWidth);

            // At least two samples are needed to draw a single segment.
            if (sparkData != null && sparkData.length > 1) {
                g.drawString(font, "§7Health History:", rightBarX, histY, DIM);

                int graphY = histY + 12;
                int graphH2 = Math.min(histH - 14, 30);

                g.fill(rightBarX, graphY, rightBarX + rightBarW, graphY + graphH2, 0xFF0D0D20);
                drawGUIBorder(g, rightBarX, graphY, rightBarW, graphH2, 0xFF2A2A44);

                // The scan finds the observed range so the chart stretches to fit the data rather
                // than a fixed 0–100 scale.
                float minVal = Float.MAX_VALUE, maxVal = -Float.MAX_VALUE;
                for (float v : sparkData) {
                    minVal = Math.min(minVal, v);
                    maxVal = Math.max(maxVal, v);
                }
                // Widen a flat history so the line sits mid-chart instead of dividing by ~0
                if (maxVal - minVal < 1f) {
                    minVal -= 5;
                    maxVal += 5;
                }

                // Samples are spread evenly across the width and inverted vertically; e.g. 5
                // samples over 200 px land at x offsets 0,50,100,150,200, with minVal on the
                // bottom edge and maxVal on the top.
                for (int i = 1; i < sparkData.length; i++) {
                    int px1 = (int) (rightBarX + (float) (i - 1) / (sparkData.length - 1) * rightBarW);
                    int py1 = (int) (graphY + graphH2 -
                            (sparkData[i - 1] - minVal) / (maxVal - minVal) * graphH2);
                    int px2 = (int) (rightBarX + (float) i / (sparkData.length - 1) * rightBarW);
                    int py2 = (int) (graphY + graphH2 -
                            (sparkData[i] - minVal) / (maxVal - minVal) * graphH2);

                    drawGaugeLine(g, px1, py1, px2, py2, ACCENT);
                }
            }
        }

        // The footer sits at a fixed 110 px below the top and is skipped if its first two lines
        // would cross the pane bottom.
        int subY2 = gt + 110;
        if (subY2 + 14 < gt + gh) {
            g.drawString(font, "§7Built from load, margin, smoothness, and uptime.", gl + 4, subY2, 0xFF555577);
            g.drawString(font, "§7Healthy networks can run hard without flirting with overstress.", gl + 4, subY2 + 10, 0xFF555577);

            String linkText = "[ ℹ Health Guide ]";
            int linkW = font.width(linkText);
            int linkX = gl + 4;
            int linkY = subY2 + 24;
            g.drawString(font, "§e§n" + linkText, linkX, linkY, 0xFFFFCC00);
            // The stored bounds match the drawn link text so a click can be tested against them.
            effFormulasBtnX = linkX;
            effFormulasBtnY = linkY;
            effFormulasBtnW = linkW;
            effFormulasBtnH = 10;
        }
    }

    /**
     * Turns a grade into its phrase through GradeScale.
     */
    private String getGradeDescription(String grade) {
        return GradeScale.phraseFor(grade);
    }

    /**
     * Linear mix of each ARGB channel: t=0 returns c1 and t=1 returns c2; e.g. red channels 0x88
     * and 0x44 at t=0.5 give 68+34 = 102 = 0x66.
     */
    private int blendColor(int c1, int c2, float t) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        return ((int) (a1 * (1 - t) + a2 * t)) << 24 |
                ((int) (r1 * (1 - t) + r2 * t)) << 16 |
                ((int) (g1 * (1 - t) + g2 * t)) << 8 |
                ((int) (b1 * (1 - t) + b2 * t));
    }

    /**
     * One-pixel outline lying inside x..x+w-1 and y..y+h-1, drawn as top, bottom, left and right
     * strips.
     */
    private void drawGUIBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Draws a header with counts and load, a framed graph view with edges, moving pulses and
     * coloured nodes, then the expand link and a summary line.
     */
    private void renderTopologyGUI(GuiGraphics g) {
        Object graphObj = panel.getCachedNetworkGraph();
        int gl = graphLeft;
        int gt = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        g.drawString(font, "§lNetwork Topology", gl + 4, gt + 4, ACCENT);

        // The cached graph is held as Object; a null value, another type or an empty graph all
        // show the requirements placeholder.
        if (!(graphObj instanceof NetworkGraph graph) || graph.isEmpty()) {
            g.fill(gl + 20, gt + 20, gl + gw - 20, gt + gh - 20, 0xFF111125);
            drawGUIBorder(g, gl + 20, gt + 20, gw - 40, gh - 40, 0xFF2A2A44);
            g.drawCenteredString(font, "No kinetic network detected", gl + gw / 2, gt + gh / 2 - 24, DIM);
            g.drawCenteredString(font, "§7Requirements:", gl + gw / 2, gt + gh / 2 - 8, 0xFF6662A0);
            g.drawCenteredString(font, "§7• Link a Stressometer/Speedometer with Stats Link", gl + gw / 2, gt + gh / 2 + 6, 0xFF555577);
            g.drawCenteredString(font, "§7• Nearby fallback scanning still works without a link", gl + gw / 2, gt + gh / 2 + 18, 0xFF555577);
            g.drawCenteredString(font, "§7• Raise Max Nodes if very large factories truncate", gl + gw / 2, gt + gh / 2 + 30, 0xFF555577);
            return;
        }

        int nodeCount = graph.getNodes().size();
        int edgeCount = graph.getEdges().size();
        boolean measuredCapacity = graph.hasMeasuredCapacity();
        // Load is shown only when capacity was measured; e.g. 750/1000 SU gives 0.75, drawn orange
        // (above 0.7 but not above 0.9).
        float loadRatio = measuredCapacity ? graph.getTotalStress() / graph.getTotalCapacity() : 0f;
        int loadColor = measuredCapacity ?
                (loadRatio > 0.9f ? 0xFFFF4444 :
                 loadRatio > 0.7f ? 0xFFFFAA22 : 0xFF44FF88) : WARN;

        int infoY = gt + 18;
        g.drawString(font, String.format("§7Nodes: §f%d", nodeCount), gl + 4, infoY, TEXT);
        g.drawString(font, String.format("§7Edges: §f%d", edgeCount), gl + 80, infoY, TEXT);
        g.drawString(font, String.format("§7Load: "), gl + 150, infoY, TEXT);
        g.drawString(font, measuredCapacity ? String.format("%.0f%%", loadRatio * 100) : "?", gl + 177, infoY, loadColor);

        // Only one status tag fits: truncation outranks overstress, which outranks the
        // unmeasured-capacity notes.
        if (graph.isTruncated()) {
            g.drawString(font, "§6Truncated @" + nodeCount, gl + 210, infoY, WARN);
        } else if (graph.isOverStressed()) {
            g.drawString(font, "§c§lOVERSTRESSED", gl + 210, infoY, 0xFFFF4444);
        } else if (!measuredCapacity) {
            g.drawString(font, graph.hasExplicitSource() ? "§6Cap unknown" : "§6Root inferred", gl + 210, infoY, WARN);
        }

        int topoY = infoY + 16;
        // 58 px are held back for the header rows above the box and for the link and summary lines
        // below it.
        int topoH = gh - 58;
        int topoW = gw - 8;
        int topoX = gl + 4;
        int topoBoxY = topoY;

        g.fill(topoX, topoBoxY, topoX + topoW, topoBoxY + topoH, 0xFF0D0D20);
        drawGUIBorder(g, topoX, topoBoxY, topoW, topoH, 0xFF2A2A44);

        Map<BlockPos, TopologyNode> nodes = graph.getNodes();

        // Project the normalized layout positions into the pane, inset by 8px on each side.
        TopologyFlowLayout.LayoutResult layout = TopologyFlowLayout.layout(graph);
        Map<BlockPos, int[]> drawPos = new HashMap<>();
        for (var entry : layout.getPositions().entrySet()) {
            float[] uv = entry.getValue();
            // Each normalized coordinate is scaled to the box minus its 8 px margins; e.g. u 0.5
            // with topoW 300 gives topoX+8+142. Math.max keeps the scale at least 1 in very small
            // panes.
            int sx = topoX + 8 + (int) (uv[0] * Math.max(1, topoW - 16));
            int sy = topoBoxY + 8 + (int) (uv[1] * Math.max(1, topoH - 16));
            drawPos.put(entry.getKey(), new int[]{sx, sy});
        }

        for (TopologyEdge edge : graph.getEdges()) {
            int[] from = drawPos.get(edge.getFrom());
            int[] to = drawPos.get(edge.getTo());
            // Edges whose endpoints got no layout position are skipped rather than drawn to an
            // undefined point.
            if (from == null || to == null) {
                continue;
            }
            // Primary edges are amber when the speed ratio's magnitude differs from 1 and blue
            // otherwise; all other edges are translucent grey.
            int edgeColor = layout.isPrimaryEdge(edge)
                    ? (Math.abs(edge.getSpeedRatio()) != 1f ? 0xFF886622 : 0xFF334466)
                    : 0x66778896;
            drawGaugeLine(g, from[0], from[1], to[0], to[1], edgeColor);
        }

        // Two pulses travel along each primary edge, half a cycle apart.
        float pulsePhase = (System.currentTimeMillis() % 1400L) / 1400f;
        for (TopologyEdge edge : graph.getEdges()) {
            if (!layout.isPrimaryEdge(edge)) {
                continue;
            }
            int[] from = drawPos.get(edge.getFrom());
            int[] to = drawPos.get(edge.getTo());
            if (from == null || to == null) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                float phase = pulsePhase + (i * 0.5f);
                if (phase >= 1f) phase -= 1f;
                int px = from[0] + (int) ((to[0] - from[0]) * phase);
                int py = from[1] + (int) ((to[1] - from[1]) * phase);
                // A 3x3 translucent halo with a brighter 1 px core at the pulse point.
                g.fill(px - 1, py - 1, px + 2, py + 2, 0xCC8FE3FF);
                g.fill(px, py, px + 1, py + 1, 0xFFEAF7FF);
            }
        }

        for (var entry : nodes.entrySet()) {
            TopologyNode node = entry.getValue();
            int[] pos = drawPos.get(entry.getKey());
            if (pos == null) {
                continue;
            }

            // Colour priority: overstress, then source, then inferred or primary root, then
            // observer-like, then transfer organ, then everything else.
            int color;
            if (node.isOverStressed()) {
                color = 0xFFFF4444;
            } else if (node.isSource()) {
                color = 0xFF44FF88;
            } else if (node.isInferredRoot() || layout.isPrimaryRoot(entry.getKey())) {
                color = WARN;
            } else if (node.getType().isObserverLike()) {
                color = 0xFF66CCFF;
            } else if (node.getType().isTransferOrgan()) {
                // Gearbox, gearshift and speed controller transfer organs are bronze, and the
                // other transfer organs are grey.
                color = node.getType() == NodeType.GEARBOX || node.getType() == NodeType.GEARSHIFT
                        || node.getType() == NodeType.SPEED_CONTROLLER ? 0xFFBB8844 : 0xFF888888;
            } else {
                color = 0xFF4488FF;
            }

            // Nodes with an icon size of 7 or more get an 8 px square, the rest 6 px.
            int size = node.getType().getIconSize() >= 7 ? 4 : 3;
            g.fill(pos[0] - size, pos[1] - size, pos[0] + size, pos[1] + size, color);

            if (node.isOverStressed()) {
                long time = System.currentTimeMillis();
                // Sine with a 1000 ms period; alpha runs from 0x40 to 0xE0 and is placed above the
                // fixed reddish RGB.
                float pulse = 0.5f + 0.5f * (float) Math.sin(time / 500.0 * Math.PI);
                int glowAlpha = (int) (0x40 + (pulse * 0xA0));
                int glowColor = glowAlpha << 24 | 0xD9594C;

                int gSize = size + 2;
                // A hollow one-pixel ring two pixels outside the node square, drawn as four strips
                // like drawGUIBorder.
                g.fill(pos[0] - gSize, pos[1] - gSize, pos[0] + gSize, pos[1] - gSize + 1, glowColor);
                g.fill(pos[0] - gSize, pos[1] + gSize - 1, pos[0] + gSize, pos[1] + gSize, glowColor);
                g.fill(pos[0] - gSize, pos[1] - gSize, pos[0] - gSize + 1, pos[1] + gSize, glowColor);
                g.fill(pos[0] + gSize - 1, pos[1] - gSize, pos[0] + gSize, pos[1] + gSize, glowColor);
            }
        }

        int expandY = topoBoxY + topoH + 4;
        String expandText = "[ Click here for full interactive view ]";
        int expandW = font.width(expandText);
        // Left edge computed to match the centred draw below, so the stored hit box covers the
        // visible text.
        int expandX = gl + gw / 2 - expandW / 2;

        g.drawCenteredString(font, "§e§n" + expandText, gl + gw / 2, expandY, 0xFFFFCC00);
        topologyExpandBtnX = expandX;
        topologyExpandBtnY = expandY;
        topologyExpandBtnW = expandW;
        topologyExpandBtnH = 10;

        int statsY = expandY + 14;
        // The summary line is drawn only if it ends above the pane bottom; every node that is not
        // source-like is counted as a consumer.
        if (statsY + 10 < gt + gh) {
            int srcCount = 0, conCount = 0;
            float totalCap = graph.getTotalCapacity();
            float totalStress = graph.getTotalStress();

            for (TopologyNode n : nodes.values()) {
                if (n.isSourceLike()) {
                    srcCount++;
                } else {
                    conCount++;
                }
            }

            // With measured capacity it shows stress/capacity; otherwise it shows which unknown
            // applies and the stress alone.
            if (graph.hasMeasuredCapacity()) {
                g.drawCenteredString(font, String.format("§a%d sources §7| §b%d consumers §7| §f%.0f/%.0f SU",
                                srcCount, conCount, totalStress, totalCap),
                        gl + gw / 2, statsY, DIM);
            } else {
                g.drawCenteredString(font, String.format("§a%d sources §7| §6%s §7| §f%.0f SU",
                                srcCount, graph.hasExplicitSource() ? "capacity unknown" : "root inferred", totalStress),
                        gl + gw / 2, statsY, DIM);
            }
        }
    }

}
