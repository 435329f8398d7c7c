/*
 * Draws the detail panes of a client-side stats display screen for three kinds of linked machines:
 * safety clutches, kinetic flywheels and auto variable clutches. Each pane looks up its link on
 * the panel using the shared factorySelectedClutchId. If no link comes back, it takes the first
 * link in the supplied list and writes that id back, so the selection persists across frames.
 * Values come from the block entity when getLoaded… returns one, and otherwise from the link's
 * stored snapshot. Each pane then draws a title, a location, a status line, a progress bar with a
 * marker, text lines and a grid of factory buttons, each tagged with a click action and the link
 * id.
 */
package com.alsator.client;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.KineticFlywheelSettings;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only screen; the pane methods share the panel, the colour fields and the selected id, and
 * all three pane kinds use one id field.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Link lookups by id in every pane go through this panel.
     */
    private final StatsDisplayPanelBE panel;

    // Colors
    private int TEXT;
    private int DIM;
    private int ACCENT;
    /**
     * WARN marks danger: safety-clutch bar fills at or over the trip threshold, threshold markers,
     * halted flywheels and very concerning transmission alarms.
     */
    private int WARN;

    // State
    private String factorySelectedClutchId;

    /**
     * The h parameter is not read here; the layout grows downward from y, with each drawn line
     * advancing cursorY by a fixed step.
     */
    private void renderSafetyClutchDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
            List<StatsDisplayPanelBE.SafetyClutchLink> links) {
        // When the lookup yields no link, the first list entry is chosen and its id stored; with
        // an empty list nothing is drawn at all.
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(factorySelectedClutchId);
        if (link == null) {
            if (links.isEmpty()) return;
            link = links.get(0);
            factorySelectedClutchId = link.getId();
        }

        // A loaded clutch supplies live readings; otherwise the link's snapshot fields are used in
        // their place.
        SafetyClutchBE clutch = getLoadedSafetyClutch(link.getSourcePos());
        SafetyClutchSettings settings = clutch != null ? clutch.getSettings() : link.getSettings();
        boolean tripped = clutch != null ? clutch.isTripped() : link.isTripped();
        boolean running = clutch != null ? clutch.isNetworkRunning() : link.isNetworkRunning();
        float stressPercent = clutch != null ? clutch.getLastStressPercent() : link.getStressPercent();
        float stressLoad = clutch != null ? clutch.getLastStressSU() : link.getStressSU();
        float capacity = clutch != null ? clutch.getLastCapacitySU() : link.getCapacitySU();
        // The snapshot path has no retry value, so an unloaded clutch always shows a fixed 5.0
        // second retry.
        float retrySeconds = clutch != null ? clutch.getAutoResetRetrySeconds() : 5.0F;

        int padX = x + 8;
        int innerW = w - 16;
        int cursorY = y + 6;

        graphics.drawString(font, "Safety Clutch", padX, cursorY, ACCENT);
        cursorY += 12;

        String loc = safetyClutchLocationLabel(link.getSourcePos());
        graphics.drawString(font, truncate(loc, innerW), padX, cursorY, TEXT);
        cursorY += 16;

        String statusLabel = getSafetyClutchStatusLabel(settings, tripped, running);
        int statusColor = getSafetyClutchStatusColor(settings, tripped, running);
        graphics.drawString(font, "Status: " + statusLabel, padX, cursorY, statusColor);
        cursorY += 14;

        int barH = 8;
        int barY = cursorY;
        graphics.fill(padX, barY, padX + innerW, barY + barH, 0xFF161616);
        drawGUIBorder(graphics, padX, barY, innerW, barH, 0xFF334466);

        // The ratio is capped at 1 but not floored; a negative reading gives a negative fillW,
        // which the fillW > 0 check below skips. With innerW 184 the inner width is 182, so 50%
        // gives a fill of 91 and 150% gives the full 182.
        float pct = Math.min(1.0F, stressPercent / 100.0F);
        int fillW = (int) (pct * (innerW - 2));
        // The fill switches to WARN once the reading reaches the trip threshold, so the bar and
        // the marker agree at equality.
        int fillColor = stressPercent >= settings.getThreshold() ? WARN : ACCENT;
        if (fillW > 0) {
            graphics.fill(padX + 1, barY + 1, padX + 1 + fillW, barY + barH - 1, fillColor);
        }

        // The marker is not clamped. A threshold of 80 over an inner width of 182 gives 0.8 × 182
        // = 145.6, truncated to an offset of 145 past padX + 1.
        int thresholdX = padX + 1 + (int) ((settings.getThreshold() / 100.0F) * (innerW - 2));
        graphics.fill(thresholdX, barY, thresholdX + 1, barY + barH, WARN);
        cursorY += barH + 3;

        String percentLabel = String.format("Live: %.1f%% / %.0f%% trip", stressPercent, settings.getThreshold());
        graphics.drawString(font, percentLabel, padX, cursorY, DIM);
        // Only AUTO_RESET shows a timed retry; every other mode reads as manual.
        String retryLabel = settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET
                ? String.format("Retry: %.1fs", retrySeconds)
                : "Retry: Manual";
        // The retry text starts at the horizontal midpoint, on the same row as the live
        // percentage.
        graphics.drawString(font, retryLabel, padX + innerW / 2, cursorY, DIM);
        cursorY += 13;

        String stressLabel = String.format("Load: %.0f / %.0f SU", stressLoad, capacity);
        graphics.drawString(font, truncate(stressLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        String summaryLabel;
        if (settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET) {
            summaryLabel = String.format("Trips when load crosses the threshold, then retries a reconnect every %.1fs", retrySeconds);
        } else {
            summaryLabel = "Trips when load crosses the threshold and stays open until manually reset";
        }
        graphics.drawString(font, truncate(summaryLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        String modeLabel = String.format("Mode: %s  |  Network: %s", settings.getMode().getDisplayName(), running ? "Live" : "Idle");
        graphics.drawString(font, truncate(modeLabel, innerW), padX, cursorY, DIM);
        // The larger gap separates the text block from the button grid.
        cursorY += 18;

        // Buttons are capped at 200 wide and centred. With innerW 284 that gives btnW 200 and btnX
        // = padX + 42.
        int btnW = Math.min(innerW, 200);
        int btnH = 16;
        int btnX = padX + (innerW - btnW) / 2;
        int btnY = cursorY;

        renderFactoryButton(graphics, btnX, btnY, btnW, btnH, "Mode: " + settings.getMode().getDisplayName(),
                true, false, mouseX, mouseY, FactoryClickAction.CYCLE_MODE, link.getId());
        cursorY += btnH + 4;

        // Two half buttons plus a 4 pixel gap fill the full button width; 200 wide gives halves of
        // 98.
        int btnHalf = (btnW - 4) / 2;
        // Passing isEnabled as the active flag makes the toggle render highlighted while the
        // clutch is enabled.
        renderFactoryButton(graphics, btnX, cursorY, btnHalf, btnH, settings.isEnabled() ? "Enabled" : "Disabled",
                true, settings.isEnabled(), mouseX, mouseY, FactoryClickAction.TOGGLE_ENABLED, link.getId());
        // Open Settings is only clickable when the clutch block entity is loaded, because there is
        // nothing to open from a snapshot.
        renderFactoryButton(graphics, btnX + btnHalf + 4, cursorY, btnHalf, btnH, "Open Settings",
                clutch != null, false, mouseX, mouseY, FactoryClickAction.OPEN_CONTROLS, link.getId());
        cursorY += btnH + 4;

        // Action buttons
        renderFactoryButton(graphics, btnX, cursorY, btnHalf, btnH, "Reset",
                tripped, false, mouseX, mouseY, FactoryClickAction.MANUAL_RESET, link.getId());
        // Reset is clickable only while tripped; Trip only while enabled and not yet tripped, so
        // exactly one of them applies in an enabled clutch.
        renderFactoryButton(graphics, btnX + btnHalf + 4, cursorY, btnHalf, btnH, "Trip",
                settings.isEnabled() && !tripped, false, mouseX, mouseY, FactoryClickAction.MANUAL_TRIP, link.getId());
    }

    /**
     * The checks run in the same order as getFlywheelStatusLabel, so the colour always matches the
     * text. Both read the link snapshot even when the flywheel is loaded, so the status can lag
     * the live numbers drawn beside it.
     */
    private int getFlywheelStatusColor(StatsDisplayPanelBE.KineticFlywheelLink link) {
        if (link.isHalted()) return WARN;
        if (link.isParked()) return 0xFF55A6FF;
        if (link.isDepleted()) return 0xFFFFA933;
        if (link.getModeIndex() == 2) return 0xFF54DD55;
        if (link.getModeIndex() == 1) return 0xFF55A6FF;
        if (!link.getSettings().isDischargeArmed()) return DIM;
        if (link.isLowReserve()) return 0xFFFFA933;
        return DIM;
    }

    /**
     * The first matching condition wins: halted, parked, depleted, mode index 2, mode index 1,
     * disarmed, low reserve, then plain Idle.
     */
    private String getFlywheelStatusLabel(StatsDisplayPanelBE.KineticFlywheelLink link) {
        if (link.isHalted()) return "Halted";
        if (link.isParked()) return "Parked";
        if (link.isDepleted()) return "Spent";
        if (link.getModeIndex() == 2) return "Discharging";
        if (link.getModeIndex() == 1) return "Charging";
        if (!link.getSettings().isDischargeArmed()) return "Idle (disarmed)";
        if (link.isLowReserve()) return "Low reserve";
        return "Idle";
    }

    /**
     * Uses the same selection fallback and layout as the safety clutch pane; h is not read.
     */
    private void renderKineticFlywheelDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
            List<StatsDisplayPanelBE.KineticFlywheelLink> links) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(factorySelectedClutchId);
        if (link == null) {
            if (links.isEmpty()) return;
            link = links.get(0);
            factorySelectedClutchId = link.getId();
        }

        KineticFlywheelBE flywheel = getLoadedKineticFlywheel(link.getSourcePos());
        KineticFlywheelSettings settings = flywheel != null ? flywheel.getSettings() : link.getSettings();
        float chargePercent = flywheel != null ? flywheel.getChargePercent() : link.getChargePercent();
        float storedRpm = flywheel != null ? flywheel.getStoredRpm() : link.getStoredRpm();
        float outputSU = flywheel != null ? flywheel.getOutputStress() : link.getOutputSU();
        float sustainSeconds = flywheel != null ? flywheel.getEstimatedSustainSeconds() : link.getSustainSeconds();
        int tierIndex = flywheel != null ? flywheel.getTier() : link.getTier();
        int flywheelCount = flywheel != null ? flywheel.getFlywheelCount() : link.getFlywheelCount();
        boolean halted = flywheel != null ? flywheel.isOverstressHalted() : link.isHalted();
        // A halted flywheel counts as parked here, so it offers Release instead of Force Park
        boolean parked = halted || (flywheel != null ? flywheel.isParked() : link.isParked());
        // An unloaded flywheel reports zero seconds, which selects the generic overstressed
        // message instead of the countdown.
        float reArmSeconds = flywheel != null ? flywheel.getReArmSeconds() : 0.0F;

        int padX = x + 8;
        int innerW = w - 16;
        int cursorY = y + 6;

        graphics.drawString(font, "Kinetic Flywheel", padX, cursorY, ACCENT);
        cursorY += 12;

        String loc = safetyClutchLocationLabel(link.getSourcePos());
        graphics.drawString(font, truncate(loc, innerW), padX, cursorY, TEXT);
        cursorY += 16;

        String statusLabel = getFlywheelStatusLabel(link);
        int statusColor = getFlywheelStatusColor(link);
        graphics.drawString(font, "Status: " + statusLabel, padX, cursorY, statusColor);
        cursorY += 14;

        int barH = 8;
        int barY = cursorY;
        graphics.fill(padX, barY, padX + innerW, barY + barH, 0xFF161616);
        drawGUIBorder(graphics, padX, barY, innerW, barH, 0xFF334466);

        float pct = Math.min(1.0F, chargePercent / 100.0F);
        int fillW = (int) (pct * (innerW - 2));
        // Low reserve is recomputed here from the shown charge against the setting. It can differ
        // from the snapshot flag used by the status line.
        boolean lowReserve = chargePercent < settings.getLowReservePct();
        int fillColor = lowReserve ? 0xFFFFA933 : 0xFF54DD55;
        if (fillW > 0) {
            graphics.fill(padX + 1, barY + 1, padX + 1 + fillW, barY + barH - 1, fillColor);
        }
        // The marker sits at the low reserve setting, for example 20% of 182 giving an offset of
        // 36.
        int thresholdX = padX + 1 + (int) ((settings.getLowReservePct() / 100.0F) * (innerW - 2));
        graphics.fill(thresholdX, barY, thresholdX + 1, barY + barH, 0xFFFFA933);
        cursorY += barH + 3;

        String percentLabel = String.format("Charge: %.0f%% / low %.0f%%", chargePercent, settings.getLowReservePct());
        graphics.drawString(font, percentLabel, padX, cursorY, DIM);
        cursorY += 13;

        String rpmLabel = String.format("Stored: %.0f RPM  |  Output: %.0f SU", storedRpm, outputSU);
        graphics.drawString(font, truncate(rpmLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        // Any estimate of 999 seconds or more is shown as the infinity sign rather than a number.
        String sustainLabel = sustainSeconds >= 999.0F
                ? "\u221e" : String.format("%.0fs", sustainSeconds);
        String tierLabel = String.format("Sustain: %s  |  Tier %d (%d flywheels)",
                sustainLabel, tierIndex + 1, flywheelCount);
        graphics.drawString(font, truncate(tierLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        boolean depleted = flywheel != null ? flywheel.isDepleted() : link.isDepleted();
        String infoLabel;
        // Messages follow the same priority as the status: halted, then parked, then depleted,
        // then the armed state.
        if (halted) {
            infoLabel = reArmSeconds > 0.0F
                    ? String.format("Overstressed - RE-ARM in %.1fs (-%.0f%%)", reArmSeconds, KineticFlywheelBE.getReArmCostPercent())
                    : "Network overstressed - holding reserve until it recovers";
        } else if (parked) {
            infoLabel = "Parked by hand - neither charging nor discharging until released";
        } else if (depleted) {
            infoLabel = String.format("Spent - recharges to %.0f%% before it will carry the network again",
                    KineticFlywheelBE.getRecoveryPercent());
        } else {
            infoLabel = settings.isDischargeArmed()
                    ? "Armed: backs up the network when it goes idle"
                    : "Disarmed: charges and holds, never discharges";
        }
        graphics.drawString(font, truncate(infoLabel, innerW), padX, cursorY, DIM);
        cursorY += 18;

        int btnW = Math.min(innerW, 200);
        int btnH = 16;
        int btnX = padX + (innerW - btnW) / 2;
        int btnY = cursorY;

        // Discharge arm toggle button
        String armLabel = settings.isDischargeArmed() ? "Discharge: Armed" : "Discharge: Disarmed";
        // cursorY is not advanced after this button; the rows below are placed from btnY by fixed
        // offsets of btnH + 4.
        renderFactoryButton(graphics, btnX, btnY, btnW, btnH, armLabel,
                true, settings.isDischargeArmed(), mouseX, mouseY, FactoryClickAction.TOGGLE_FLYWHEEL_ARMED, link.getId());

        // Force park / release row
        int btnHalf = (btnW - 4) / 2;
        // Because a halted flywheel counts as parked, this row offers Release whenever it is
        // halted.
        if (parked) {
            renderFactoryButton(graphics, btnX, btnY + btnH + 4, btnHalf, btnH, "Release",
                    true, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_RELEASE, link.getId());
        } else {
            renderFactoryButton(graphics, btnX, btnY + btnH + 4, btnHalf, btnH, "Force Park",
                    true, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_FORCE_PARK, link.getId());
        }

        // Low reserve display
        graphics.drawString(font, String.format("Low reserve: %.0f%%", settings.getLowReservePct()),
                btnX + btnHalf + 8, btnY + btnH + 8, DIM);

        // Low reserve adjust row
        int btnHalf2 = (btnW - 4) / 2;
        // The third row sits at btnY + 2 × (btnH + 4). Down is clickable only above 0% and up only
        // below 90%, so the buttons grey out at the ends of that range.
        renderFactoryButton(graphics, btnX, btnY + btnH + 4 + btnH + 4, btnHalf2, btnH, "Low \u2013 5%",
                settings.getLowReservePct() > 0, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_LOW_RESERVE_DOWN, link.getId());
        renderFactoryButton(graphics, btnX + btnHalf2 + 4, btnY + btnH + 4 + btnH + 4, btnHalf2, btnH, "Low + 5%",
                settings.getLowReservePct() < 90, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_LOW_RESERVE_UP, link.getId());
    }

    /**
     * Same selection fallback and button grid as the other panes; h is not read.
     */
    private void renderTransmissionDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
                                         List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissions) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink selectedTx =
                panel.getAutoTransmissionClutchLink(factorySelectedClutchId);
        if (selectedTx == null) {
            if (transmissions.isEmpty()) return;
            selectedTx = transmissions.get(0);
            factorySelectedClutchId = selectedTx.getId();
        }

        AutoTransmissionClutchBE clutch = getLoadedAutoTransmission(selectedTx.getSourcePos());
        AutoTransmissionClutchSettings settings = clutch != null ? clutch.getSettings() : selectedTx.getSettings();
        AutoTransmissionClutchBE.AlarmState alarmState =
                clutch != null ? clutch.getAlarmState() : selectedTx.getAlarmState();
        boolean running = clutch != null ? clutch.isNetworkRunning() : selectedTx.isNetworkRunning();
        float currentModifier = clutch != null ? clutch.getCurrentModifier() : selectedTx.getCurrentModifier();
        float targetModifier = clutch != null ? clutch.getTargetModifier() : selectedTx.getTargetModifier();
        float outputRpm = clutch != null ? clutch.getTransmittedSpeed() : selectedTx.getTransmittedSpeed();
        float stressPercent = clutch != null ? clutch.getLastStressPercent() : selectedTx.getStressPercent();
        float stressLoad = clutch != null ? clutch.getLastStressSU() : selectedTx.getStressSU();
        float capacity = clutch != null ? clutch.getLastCapacitySU() : selectedTx.getCapacitySU();

        int padX = x + 8;
        int innerW = w - 16;
        int cursorY = y + 6;

        graphics.drawString(font, "Auto Variable Clutch", padX, cursorY, ACCENT);
        cursorY += 12;

        String loc = safetyClutchLocationLabel(selectedTx.getSourcePos());
        graphics.drawString(font, truncate(loc, innerW), padX, cursorY, TEXT);
        cursorY += 16;

        String statusLabel = getTransmissionStatusLabel(settings, alarmState, running, currentModifier);
        int statusColor = getTransmissionStatusColor(settings, alarmState, running, currentModifier);
        graphics.drawString(font, "Status: " + statusLabel, padX, cursorY, statusColor);
        cursorY += 14;

        int barH = 8;
        int barY = cursorY;
        // The bar scales to the larger of the current and target modifiers, never below 1. With
        // current 0.5 and target 2.0 the scale is 2.0, so the fill covers a quarter and the target
        // marker reaches the right edge.
        float maxModifier = Math.max(1.0F, Math.max(currentModifier, targetModifier));
        graphics.fill(padX, barY, padX + innerW, barY + barH, 0xFF161616);
        drawGUIBorder(graphics, padX, barY, innerW, barH, 0xFF334466);
        int fillW = (int) (Math.min(1.0F, currentModifier / maxModifier) * (innerW - 2));
        // The fill colour follows the alarm state: WARN when very concerning, yellow when
        // concerning, ACCENT otherwise.
        int fillColor = alarmState == AutoTransmissionClutchBE.AlarmState.VERY_CONCERNING ? WARN
                : alarmState == AutoTransmissionClutchBE.AlarmState.CONCERNING ? 0xFFFFFF00
                : ACCENT;
        if (fillW > 0) {
            graphics.fill(padX + 1, barY + 1, padX + 1 + fillW, barY + barH - 1, fillColor);
        }
        int targetX = padX + 1 + (int) (Math.min(1.0F, targetModifier / maxModifier) * (innerW - 2));
        // The target marker is drawn in TEXT so it stays visible over any fill colour.
        graphics.fill(targetX, barY, targetX + 1, barY + barH, TEXT);
        cursorY += barH + 3;

        // Modifiers are ratios shown as percentages, so 1.0 reads as 100%.
        graphics.drawString(font, String.format("Modifier: %.0f%%", currentModifier * 100.0F), padX, cursorY, DIM);
        graphics.drawString(font, String.format("Target: %.0f%%", targetModifier * 100.0F), padX + innerW / 2, cursorY, DIM);
        cursorY += 13;

        // Without a loaded clutch, the source speed is worked back from output divided by
        // modifier. 64 RPM at 0.5 gives 128 RPM; a zero modifier shows 0 instead of dividing.
        float sourceSpeed = clutch != null ? clutch.getSourceSpeed()
                : (currentModifier != 0.0F ? outputRpm / currentModifier : 0.0F);
        graphics.drawString(font,
                truncate(String.format("Source: %.0f RPM  Output: %.0f RPM", sourceSpeed, outputRpm), innerW),
                padX, cursorY, DIM);
        cursorY += 12;

        graphics.drawString(font,
                truncate(String.format("Stress: %.1f%%  (%.0f / %.0f SU)", stressPercent, stressLoad, capacity), innerW),
                padX, cursorY, DIM);
        cursorY += 12;

        String rangeLabel;
        // The same two bounds are labelled SU or percent depending on the limit mode.
        if (settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.SU) {
            rangeLabel = String.format("Range: %.0f - %.0f SU", settings.getLowerBound(), settings.getUpperBound());
        } else {
            rangeLabel = String.format("Range: %.0f - %.0f%%", settings.getLowerBound(), settings.getUpperBound());
        }
        // The range and RPM limits share one line, truncated to the pane width.
        graphics.drawString(
                font,
                truncate(rangeLabel
                        + "  |  Min RPM: " + String.format("%.0f", settings.getMinimumRPM())
                        + "  |  Max RPM: " + String.format("%.0f", settings.getMaximumRPM()), innerW),
                padX,
                cursorY,
                DIM
        );
        cursorY += 18;

        int btnW = Math.min(innerW, 200);
        int btnH = 16;
        int btnX = padX + (innerW - btnW) / 2;
        int btnY = cursorY;

        // The full-width button cycles the limit mode and shows the current one.
        renderFactoryButton(graphics, btnX, btnY, btnW, btnH, "Range: " + settings.getLimitMode().getDisplayName(),
                true, false, mouseX, mouseY, FactoryClickAction.CYCLE_TRANSMISSION_LIMIT_MODE, selectedTx.getId());
        cursorY += btnH + 4;

        int btnHalf = (btnW - 4) / 2;
        renderFactoryButton(graphics, btnX, cursorY, btnHalf, btnH, settings.isEnabled() ? "Enabled" : "Disabled",
                true, settings.isEnabled(), mouseX, mouseY, FactoryClickAction.TOGGLE_TRANSMISSION_ENABLED, selectedTx.getId());
        // Open Controls is clickable only when the clutch block entity is loaded.
        renderFactoryButton(graphics, btnX + btnHalf + 4, cursorY, btnHalf, btnH, "Open Controls",
                clutch != null, false, mouseX, mouseY, FactoryClickAction.OPEN_TRANSMISSION_CONTROLS, selectedTx.getId());
    }

}
