/*
 * Builds and draws a scrollable "Factory Status" list that summarizes the kinetic sources attached
 * to a stats display panel. buildFactoryStatusEntries groups the panel's data channels by source
 * id and turns each qualifying group into one FactoryStatusEntry through
 * resolveFactoryStatusSource. It then adds one entry for each safety clutch, auto transmission
 * clutch and load balancer link, and sorts the list by the current sort mode. renderFactoryStatus
 * flattens the sorted entries into group header rows and entry rows, clamps the scroll offset, and
 * draws the visible rows with load bars and a scrollbar thumb. The graph-area bounds and color
 * fields must be set before rendering, because every coordinate and color is taken from them.
 */
package com.alsator.client;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side screen; the entry list is rebuilt from the panel's current data on every render, so
 * no entry state is cached between frames.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Supplies the data channels' source registry and the three link lists that are read each time
     * the entries are built.
     */
    private final StatsDisplayPanelBE panel;

    // ── Graph area state ─────────────────────────────────────────────────
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // ── Factory status tab state ──────────────────────────────────────────
    private int factoryStatusScrollOffset = 0;
    /**
     * Always read modulo 3 (or modulo the label array length), so any non-negative value selects a
     * valid mode.
     */
    private int factoryStatusSortMode = 0;  // 0=Type, 1=Load, 2=A-Z
    /**
     * Bounds of the sort label, recomputed on every render from its font width so that the hover
     * test matches the drawn text.
     */
    private int prodSortBtnX, prodSortBtnY, prodSortBtnW, prodSortBtnH;

    // ── Colors ───────────────────────────────────────────────────────────

    private int TEXT;

    /**
     * Used for secondary text, the empty-state title, bar borders and sources that are not
     * running.
     */
    private int DIM;

    /**
     * Used for headings, hovered controls and sources that run normally.
     */
    private int ACCENT;

    /**
     * Used when a source is overstressed, tripped, alarmed, redstone-disabled, has invalid fuel,
     * or is above 90 percent stress.
     */
    private int WARN;

    /**
     * One display row; percent fills the bar only when hasPercent is set, and sortValue drives the
     * "Load" ordering.
     */
    private static class FactoryStatusEntry {
        final String group;
        final String label;
        final String sourceInfo;
        final String primary;
        final String secondary;
        final float percent;
        final boolean hasPercent;
        final int statusColor;
        /**
         * Equals percent when a percent exists; otherwise the larger of absolute RPM and generated
         * SU, so percent-less sources still rank by activity.
         */
        final float sortValue;

        FactoryStatusEntry(String group, String label, String sourceInfo, String primary, String secondary,
                           float percent, boolean hasPercent, int statusColor, float sortValue) {
            this.group = group;
            this.label = label;
            this.sourceInfo = sourceInfo;
            this.primary = primary;
            this.secondary = secondary;
            this.percent = percent;
            this.hasPercent = hasPercent;
            this.statusColor = statusColor;
            this.sortValue = sortValue;
        }
    }

    // ── Factory Status Tab ───────────────────────────────────────────────

    private void renderFactoryStatus(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> activeChannels, int mouseX, int mouseY) {
        // Built fresh every frame, so a sort-mode change or new samples show up on the next draw.
        List<FactoryStatusEntry> entries = buildFactoryStatusEntries(activeChannels);
        // With nothing to show, a hint is drawn and the sort button bounds stay at their previous
        // values.
        if (entries.isEmpty()) {
            g.drawCenteredString(this.font, "No factory status data", graphLeft + graphWidth / 2,
                graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(this.font,
                "Connect: Stressometer, Speedometer, Smart Gearshift, Auto Clutch, Load Balancer",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        String[] sortNames = { "Type", "Load", "A-Z" };
        // Example: with mode 4, 4 % 3 = 1 selects "[Load]".
        String sortLabel = "[" + sortNames[factoryStatusSortMode % sortNames.length] + "]";
        prodSortBtnW = this.font.width(sortLabel) + 4;
        prodSortBtnH = 10;
        // Right-aligns the label with a 2 px gap from the graph's right edge.
        prodSortBtnX = graphLeft + graphWidth - prodSortBtnW - 2;
        prodSortBtnY = graphTop + 2;

        g.drawString(this.font, "Factory Status", graphLeft + 4, graphTop + 4, ACCENT);
        String countText = entries.size() + (entries.size() == 1 ? " source" : " sources");
        g.drawString(this.font, countText, graphLeft + graphWidth / 2 - this.font.width(countText) / 2, graphTop + 4, DIM);
        // Hover bounds are inclusive on both edges.
        boolean sortHov = mouseX >= prodSortBtnX && mouseX <= prodSortBtnX + prodSortBtnW
            && mouseY >= prodSortBtnY && mouseY <= prodSortBtnY + prodSortBtnH;
        g.drawString(this.font, sortLabel, prodSortBtnX + 2, graphTop + 4, sortHov ? ACCENT : DIM);

        // Flatten into rows: 0 = group header, 1 = entry
        List<Integer> rowTypes = new ArrayList<>();
        List<String> rowTitles = new ArrayList<>();
        List<FactoryStatusEntry> rowEntries = new ArrayList<>();
        // A header is emitted whenever the group changes. Every sort mode orders by group first,
        // so each group gets exactly one header; for example, entries A, A, B become header A (2),
        // A, A, header B (1), B.
        String currentGroup = "";
        for (FactoryStatusEntry entry : entries) {
            if (!entry.group.equals(currentGroup)) {
                currentGroup = entry.group;
                rowTypes.add(0);
                // Counts by scanning the full entry list once per header.
                rowTitles.add(currentGroup + " (" + countFactoryStatusGroup(entries, currentGroup) + ")");
                // A null placeholder keeps the three row lists index-aligned.
                rowEntries.add(null);
            }
            rowTypes.add(1);
            rowTitles.add(null);
            rowEntries.add(entry);
        }

        int rowH = 20;
        int listTop = graphTop + 18;
        int listHeight = graphHeight - 22;
        // Example: graphHeight 222 gives listHeight 200 and 10 rows; with 14 rows maxOffset is 4.
        // The floor of 1 keeps at least one row even when the area is tiny.
        int maxRows = Math.max(1, listHeight / rowH);
        int maxOffset = Math.max(0, rowTypes.size() - maxRows);
        // Only the upper bound is clamped here, so a list that shrinks does not stay scrolled past
        // its end.
        factoryStatusScrollOffset = Math.min(factoryStatusScrollOffset, maxOffset);

        // The source column takes 40 percent of the width with a 120 px minimum; the bar column
        // takes 20 percent with a 70 px minimum.
        int sourceW = Math.max(120, graphWidth * 2 / 5);
        int barW = Math.max(70, graphWidth / 5);

        // Stops at whichever comes first, the visible row count or the end of the rows.
        for (int i = 0; i < maxRows && i + factoryStatusScrollOffset < rowTypes.size(); i++) {
            int idx = i + factoryStatusScrollOffset;
            int rowY = listTop + i * rowH;

            if (rowTypes.get(idx) == 0) {
                String title = rowTitles.get(idx);
                g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowH, 0x14FFFFFF);
                hline(g, graphLeft + 4, graphLeft + graphWidth - 4, rowY + rowH - 1, ACCENT & 0x55FFFFFF);
                g.drawString(this.font, title == null ? "" : title, graphLeft + 6, rowY + 5, ACCENT);
                continue;
            }

            FactoryStatusEntry entry = rowEntries.get(idx);
            // Entry rows always carry an entry; this check only skips a null placeholder.
            if (entry == null) continue;

            // Striping is keyed on the screen row i, not idx, so the stripes stay fixed while the
            // list scrolls.
            if (i % 2 == 0)
                g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowH, 0x11FFFFFF);

            boolean rowHov = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= rowY && mouseY < rowY + rowH;
            if (rowHov) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowH, 0x22FFFFFF);

            g.drawString(this.font, truncate(entry.label, sourceW - 4), graphLeft + 4, rowY + 2, TEXT);
            g.drawString(this.font, truncate(entry.sourceInfo, sourceW - 4), graphLeft + 4, rowY + 11, DIM);

            int barX = graphLeft + 4 + sourceW;
            int barY = rowY + 5;
            int barH = 8;
            if (entry.hasPercent) {
                g.fill(barX, barY, barX + barW, barY + barH, 0xFF1A1A2A);
                // Example: 45 percent on an 80 px bar fills 36 px. The clamp keeps values above
                // 100 or below 0 inside the bar.
                int fill = Math.max(0, Math.min(barW, (int) (entry.percent / 100f * barW)));
                if (fill > 0) g.fill(barX, barY, barX + fill, barY + barH, entry.statusColor);
                border(g, barX, barY, barW, barH, DIM);
                g.drawString(this.font, String.format("%.0f%%", entry.percent), barX + barW + 5, rowY + 6, entry.statusColor);
            } else {
                g.fill(barX, barY, barX + barW, barY + barH, 0x0BFFFFFF);
                g.drawCenteredString(this.font, "info", barX + barW / 2, barY, DIM);
            }

            // The 42 px after the bar leaves room for the percent text. The value columns are
            // dropped when fewer than 20 px remain.
            int valueX = barX + barW + 42;
            if (valueX < graphLeft + graphWidth - 20) {
                g.drawString(this.font, truncate(entry.primary, graphLeft + graphWidth - valueX - 4), valueX, rowY + 2, entry.statusColor);
                g.drawString(this.font, truncate(entry.secondary, graphLeft + graphWidth - valueX - 4), valueX, rowY + 11, DIM);
            }
        }

        if (rowTypes.size() > maxRows) {
            // Thumb height is proportional to the visible fraction, with an 8 px minimum; for
            // example, listHeight 200 with 10 of 20 rows visible gives 100.
            int thumbH = Math.max(8, listHeight * maxRows / rowTypes.size());
            // Maps the offset linearly onto the thumb's travel; the maxOffset guard avoids a
            // division by zero.
            int thumbY = listTop + (maxOffset > 0 ? (int) ((float) factoryStatusScrollOffset / maxOffset * (listHeight - thumbH)) : 0);
            g.fill(graphLeft + graphWidth - 3, thumbY, graphLeft + graphWidth - 1, thumbY + thumbH, 0xFF444466);
        }
    }

    private int countFactoryStatusGroup(List<FactoryStatusEntry> entries, String group) {
        int count = 0;
        for (FactoryStatusEntry entry : entries) {
            if (entry.group.equals(group)) count++;
        }
        return count;
    }

    private List<FactoryStatusEntry> buildFactoryStatusEntries(List<StatsDisplayPanelBE.DataChannel> channels) {
        // LinkedHashMap keeps first-seen source order, so ties that the comparator does not break
        // stay in channel order.
        Map<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel ch : channels)
            grouped.computeIfAbsent(StatsDisplaySettings.extractSourceId(ch.getId()), k -> new ArrayList<>()).add(ch);

        List<FactoryStatusEntry> entries = new ArrayList<>();

        for (Map.Entry<String, List<StatsDisplayPanelBE.DataChannel>> srcEntry : grouped.entrySet()) {
            FactoryStatusEntry entry = resolveFactoryStatusSource(srcEntry.getKey(), srcEntry.getValue());
            // Null means the source was skipped, either because it is the legacy id or because it
            // is not kinetic.
            if (entry != null) entries.add(entry);
        }

        // Link entries are always added, with no source-type filtering.
        for (StatsDisplayPanelBE.SafetyClutchLink link : panel.getSafetyClutchLinks()) {
            entries.add(factoryStatusFromSafetyClutch(link));
        }
        for (StatsDisplayPanelBE.AutoTransmissionClutchLink link : panel.getAutoTransmissionClutchLinks()) {
            entries.add(factoryStatusFromAutoTransmission(link));
        }
        for (StatsDisplayPanelBE.LoadBalancerLink link : panel.getLoadBalancerLinks()) {
            entries.add(factoryStatusFromLoadBalancer(link));
        }

        Comparator<FactoryStatusEntry> comparator = switch (factoryStatusSortMode % 3) {
            // Load mode: inside each group, the highest sortValue comes first through negation,
            // and ties fall back to the case-insensitive label.
            case 1 -> Comparator
                .comparing((FactoryStatusEntry e) -> e.group, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> -e.sortValue)
                .thenComparing(e -> e.label, String.CASE_INSENSITIVE_ORDER);
            case 2 -> Comparator
                .comparing((FactoryStatusEntry e) -> e.group, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.label, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator
                .comparing((FactoryStatusEntry e) -> e.group, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.label, String.CASE_INSENSITIVE_ORDER);
        };
        entries.sort(comparator);
        return entries;
    }

    private FactoryStatusEntry resolveFactoryStatusSource(String sid, List<StatsDisplayPanelBE.DataChannel> chs) {
        // The source id "legacy" is never listed.
        if ("legacy".equals(sid)) return null;

        SourceConfig cfg = panel.getSourceRegistry().get(sid);
        // With no registry entry, the type is empty, so classification falls back to the channel
        // metric types and the label falls back to the source id.
        String sourceType = cfg != null ? cfg.getSourceType() : "";
        if (!isFactoryStatusSourceType(sourceType, chs)) return null;

        String label = cfg != null ? cfg.getDisplayLabel() : sid;
        DataChannel stressPctCh = findFactoryChannel(chs, "stress_pct");
        DataChannel stressSu = findFactoryChannel(chs, "stress_su");
        DataChannel capacitySu = findFactoryChannel(chs, "capacity_su");
        DataChannel remainingSu = findFactoryChannel(chs, "remaining_su");
        DataChannel rpmCh = findFactoryChannel(chs, "rpm");
        DataChannel absRpmCh = findFactoryChannel(chs, "abs_rpm");
        DataChannel generatedSpeedCh = findFactoryChannel(chs, "generated_speed");
        DataChannel generatedRpmCh = findFactoryChannel(chs, "generated_rpm");
        DataChannel generatedStressSuCh = findFactoryChannel(chs, "generated_stress_su");
        DataChannel engineCountCh = findFactoryChannel(chs, "engine_count");
        DataChannel okEnginesCh = findFactoryChannel(chs, "ok_engines");
        DataChannel stallingCh = findFactoryChannel(chs, "stalling_engines");
        DataChannel offEnginesCh = findFactoryChannel(chs, "off_engines");
        DataChannel fuelPctCh = findFactoryChannel(chs, "fuel_fill_pct");
        DataChannel burnPctCh = findFactoryChannel(chs, "burn_pct");
        DataChannel redstoneDisabledCh = findFactoryChannel(chs, "redstone_disabled");
        DataChannel validFuelCh = findFactoryChannel(chs, "valid_fuel");
        DataChannel speedPctCh = findFactoryChannel(chs, "speed_pct");
        DataChannel runningCh = findFactoryChannel(chs, "running");
        DataChannel overstressedCh = findFactoryChannel(chs, "overstressed");

        // SU-based values count only when both channels exist and capacity exceeds 0.5.
        boolean hasSuCapacity = stressSu != null && capacitySu != null
            && latestOrDefault(capacitySu, 0f) > 0.5f;
        // An explicit percent channel wins; otherwise percent is SU used times 100 over capacity,
        // for example 384 of 512 gives 75. NaN marks that there is no stress data at all.
        float stressPct = stressPctCh != null ? latestOrDefault(stressPctCh, Float.NaN)
            : hasSuCapacity ? latestOrDefault(stressSu, 0f) * 100f / Math.max(1f, latestOrDefault(capacitySu, 1f)) : Float.NaN;
        float su = latestOrDefault(stressSu, 0f);
        float cap = latestOrDefault(capacitySu, 0f);
        // Without a remaining channel, free SU is capacity minus used, floored at 0.
        float free = remainingSu != null ? latestOrDefault(remainingSu, 0f) : Math.max(0f, cap - su);
        // Uses rpm, else abs_rpm. If that is near zero, it uses generated speed, else generated
        // RPM, so generators show their output speed.
        float rpm = rpmCh != null ? latestOrDefault(rpmCh, 0f) : latestOrDefault(absRpmCh, 0f);
        if (Math.abs(rpm) <= 0.01f) {
            rpm = generatedSpeedCh != null ? latestOrDefault(generatedSpeedCh, 0f) : latestOrDefault(generatedRpmCh, 0f);
        }
        float generatedSu = latestOrDefault(generatedStressSuCh, 0f);

        float engineCount = latestOrDefault(engineCountCh, 0f);
        float okEngines = latestOrDefault(okEnginesCh, 0f);
        float stallingEngines = latestOrDefault(stallingCh, 0f);
        float offEngines = latestOrDefault(offEnginesCh, 0f);
        // Engine data counts as present if the count is positive or any engine status channel
        // exists. Example: 3 ok of 4 engines gives 75; the max(1) guard avoids dividing by zero.
        boolean hasEngineData = engineCount > 0f || okEnginesCh != null || stallingCh != null || offEnginesCh != null;
        float enginePct = hasEngineData ? okEngines * 100f / Math.max(1f, engineCount) : Float.NaN;

        boolean redstoneDisabled = redstoneDisabledCh != null && latestOrDefault(redstoneDisabledCh, 0f) > 0.5f;
        // Fuel counts as valid when the channel is absent or has no samples.
        boolean validFuel = validFuelCh == null || latestOrDefault(validFuelCh, 1f) > 0.5f;
        // Without a running channel, a source runs if it has non-zero RPM or any ok engine. If the
        // channel exists but is empty, the RPM test supplies the fallback sample.
        boolean running = runningCh == null
            ? Math.abs(rpm) > 0.01f || okEngines > 0f
            : latestOrDefault(runningCh, Math.abs(rpm) > 0.01f ? 1f : 0f) > 0.5f;
        boolean overstressed = overstressedCh != null && latestOrDefault(overstressedCh, 0f) > 0.5f;

        boolean hasPercent = !Float.isNaN(stressPct) || hasEngineData;
        // The bar prefers stress percent, then engine percent.
        float percent = !Float.isNaN(stressPct) ? stressPct : !Float.isNaN(enginePct) ? enginePct : 0f;

        // Priority: fault flags give WARN, then not running gives DIM, then stress above 90 gives
        // WARN, otherwise ACCENT.
        int statusColor = overstressed || redstoneDisabled || !validFuel ? WARN
            : !running ? DIM
            : !Float.isNaN(stressPct) && stressPct > 90f ? WARN
            : ACCENT;

        String group = factoryStatusGroupName(sourceType);
        String sourceInfo = sourceType == null || sourceType.isBlank() ? "Kinetic source" : sourceType;
        // For example "3/4 engines"; the denominator is at least 1.
        String engineInfo = hasEngineData ? Math.round(okEngines) + "/" + Math.max(1, Math.round(engineCount)) + " engines" : "";
        // Shows RPM (with engine info appended) when turning, else stress percent, else engine
        // info, else a placeholder.
        String primary = Math.abs(rpm) > 0.01f ? "RPM " + formatCompact(rpm)
            + (engineInfo.isEmpty() ? "" : "  |  " + engineInfo)
            : !Float.isNaN(stressPct) ? "Stress " + formatCompact(stressPct) + "%"
            : !engineInfo.isEmpty() ? engineInfo : "Kinetic info";

        String secondary;
        // Takes the first available detail: SU usage, generated output, engine stall and off
        // counts, speed percent, fuel percent (fill preferred over burn), then running state.
        if (hasSuCapacity) {
            secondary = formatCompact(su) + " / " + formatCompact(cap) + " SU, "
                + formatCompact(free) + " free" + (generatedSu > 0f ? ", out " + formatCompact(generatedSu) + " SU" : "");
        } else if (generatedSu > 0f) {
            secondary = "Output " + formatCompact(generatedSu) + " SU"
                + (hasEngineData ? ", " + Math.round(stallingEngines) + " stall, " + Math.round(offEngines) + " off" : "");
        } else if (hasEngineData) {
            secondary = Math.round(stallingEngines) + " stalling, " + Math.round(offEngines) + " off";
        } else if (speedPctCh != null) {
            secondary = "Speed " + formatCompact(latestOrDefault(speedPctCh, 0f)) + "%";
        } else if (fuelPctCh != null || burnPctCh != null) {
            secondary = "Fuel " + formatCompact(latestOrDefault(fuelPctCh != null ? fuelPctCh : burnPctCh, 0f)) + "%";
        } else {
            secondary = running ? "Running" : "Idle";
        }

        // sortValue follows the rule given on the field.
        return new FactoryStatusEntry(group, label, sourceInfo, primary, secondary, percent, hasPercent, statusColor,
            hasPercent ? percent : Math.max(Math.abs(rpm), generatedSu));
    }

    /**
     * Link entries read their values straight from the link getters; a trip outranks idle for both
     * the color and the primary text.
     */
    private FactoryStatusEntry factoryStatusFromSafetyClutch(StatsDisplayPanelBE.SafetyClutchLink link) {
        float stressPct = link.getStressPercent();
        float stressSu = link.getStressSU();
        float capacitySu = link.getCapacitySU();
        float free = Math.max(0f, capacitySu - stressSu);
        int statusColor = link.isTripped() ? WARN : !link.isNetworkRunning() ? DIM
            : stressPct > 90f ? WARN : ACCENT;
        String label = "Auto Clutch @ " + link.getSourcePos().toShortString();
        String primary = link.isTripped() ? "TRIPPED" : link.isNetworkRunning() ? "Running" : "Idle";
        String secondary = formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU, "
            + formatCompact(free) + " free";
        return new FactoryStatusEntry("Auto Clutch", label, "Safety/auto clutch link", primary, secondary,
            stressPct, true, statusColor, stressPct);
    }

    private FactoryStatusEntry factoryStatusFromAutoTransmission(StatsDisplayPanelBE.AutoTransmissionClutchLink link) {
        float stressPct = link.getStressPercent();
        float stressSu = link.getStressSU();
        float capacitySu = link.getCapacitySU();
        float free = Math.max(0f, capacitySu - stressSu);
        // Any alarm state other than NORMAL gives WARN, even when the network is stopped.
        int statusColor = link.getAlarmState() != AutoTransmissionClutchBE.AlarmState.NORMAL ? WARN
            : !link.isNetworkRunning() ? DIM : stressPct > 90f ? WARN : ACCENT;
        String label = "Auto Variable Clutch @ " + link.getSourcePos().toShortString();
        String primary = "RPM " + formatCompact(link.getTransmittedSpeed())
            + "  mod " + formatCompact(link.getCurrentModifier());
        String secondary = formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU, "
            + formatCompact(free) + " free";
        return new FactoryStatusEntry("Auto Variable Clutch", label, "Transmission clutch link", primary, secondary,
            stressPct, true, statusColor, stressPct);
    }

    private FactoryStatusEntry factoryStatusFromLoadBalancer(StatsDisplayPanelBE.LoadBalancerLink link) {
        float stressPct = link.getStressPercent();
        float stressSu = link.getStressSU();
        float capacitySu = link.getCapacitySU();
        // Load balancers have no trip or alarm state, so only the running flag and stress decide
        // the color.
        int statusColor = !link.isNetworkRunning() ? DIM : stressPct > 90f ? WARN : ACCENT;
        String label = "Load Balancer @ " + link.getSourcePos().toShortString();
        String primary = "L " + formatCompact(link.getTransmittedSpeedLeft())
            + " / R " + formatCompact(link.getTransmittedSpeedRight()) + " RPM";
        String secondary = formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU, "
            + "L/R " + formatCompact(link.getLeftStressSU()) + "/" + formatCompact(link.getRightStressSU());
        return new FactoryStatusEntry("Load Balancer", label, "Load balancer link", primary, secondary,
            stressPct, true, statusColor, stressPct);
    }

    // Prefers an exact "_auto_" metric id, then a suffix match, then a substring match
    private DataChannel findFactoryChannel(List<DataChannel> chs, String part) {
        // Ids are lowercased before matching. An id containing "_auto_" can match only in this
        // first pass, never by suffix or substring, and within each pass the first channel in list
        // order wins.
        for (DataChannel ch : chs) {
            String lower = ch.getId().toLowerCase(Locale.ROOT);
            if (part.equals(extractFactoryAutoMetricId(lower))) return ch;
        }
        for (DataChannel ch : chs) {
            String lower = ch.getId().toLowerCase(Locale.ROOT);
            if (extractFactoryAutoMetricId(lower) == null && lower.endsWith("_" + part)) return ch;
        }
        for (DataChannel ch : chs) {
            String lower = ch.getId().toLowerCase(Locale.ROOT);
            if (extractFactoryAutoMetricId(lower) == null && lower.contains(part)) return ch;
        }
        return null;
    }

    /**
     * Returns the text after the first "_auto_"; 6 is that marker's length. Example:
     * "src_auto_stress_pct" gives "stress_pct".
     */
    private String extractFactoryAutoMetricId(String channelId) {
        if (channelId == null) return null;
        int autoIdx = channelId.indexOf("_auto_");
        return autoIdx >= 0 ? channelId.substring(autoIdx + 6) : null;
    }

    /**
     * An empty store returns the fallback, which lets callers pass NaN or 0 to tell "no data"
     * apart from a real sample.
     */
    private float latestOrDefault(DataChannel channel, float fallback) {
        if (channel == null || channel.getStore().getSampleCount() <= 0) return fallback;
        return channel.getStore().getLatestValue();
    }

    /**
     * Two-stage test: a case-insensitive keyword in the source type, otherwise any channel whose
     * metric type is RPM or a stress type.
     */
    private boolean isFactoryStatusSourceType(String sourceType, List<DataChannel> chs) {
        String lower = sourceType == null ? "" : sourceType.toLowerCase(Locale.ROOT);
        if (lower.contains("stressometer") || lower.contains("speedometer") || lower.contains("clutch")
            || lower.contains("gearshift") || lower.contains("balancer") || lower.contains("kinetic")
            || lower.contains("shaft") || lower.contains("cog") || lower.contains("gearbox")
            || lower.contains("motor") || lower.contains("mechanical")) {
            return true;
        }
        for (DataChannel ch : chs) {
            MetricType type = ch.getStore().getMetricType();
            if (type == MetricType.RPM || type == MetricType.STRESS_SU || type == MetricType.STRESS_PERCENT) {
                return true;
            }
        }
        return false;
    }
}
