/*
 * Turns the metric channels of one selected data source into typed readouts and short status
 * strings for specialized stats panels on the client. Each resolver looks up its metrics on a
 * SourceSelection with findMetric and reads the latest sample through valueOr, falling back to
 * defaults when a channel is absent or empty. It then derives percentages and flags, picks a
 * StateInfo, and chooses a trend channel. Resolvers return null when none of their core metrics
 * exist, so callers must handle null. The aero helpers then turn an assembled
 * AeroFlightDeckReadout into compact deck text and colors.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Snapshot of one portable engine; trendChannel is the channel whose history is plotted, and
     * state carries the label and color chosen from the other values.
     */
    private record PortableEngineReadout(StatsDisplayPanelBE.DataChannel trendChannel, float currentBurn,
            float totalBurn, float burnPercent, float generatedSpeed, boolean infiniteFuel, boolean superheated,
            StateInfo state) {
        /**
         * With infinite fuel the text is fixed; otherwise the denominator is raised to at least
         * the current burn, so current 200 and total 150 render as 200 / 200 in BURN_TIME format.
         */
        private String burnLabel() {
            if (this.infiniteFuel) {
                return "∞ / ∞ t";
            } else {
                return MetricType.BURN_TIME.formatValue(this.currentBurn) + " / " + MetricType.BURN_TIME.formatValue(Math.max(this.totalBurn, this.currentBurn));
            }
        }
    }

    /**
     * Summed reserve fuel across all linked reserve sources of a diesel selection; label is one
     * fuel name or "Mixed Fuel".
     */
    private record FuelReserveAggregate(float amount, float capacity, float fillPercent, float links, boolean mismatch,
            String label) {}

    /**
     * Heading fields use NaN to mean "not reported", so a missing channel can be told apart from a
     * reported zero.
     */
    private record VelocityReadout(StatsDisplayPanelBE.DataChannel trendChannel, float axisVelocity,
            float horizontalVelocity, float redstoneStrength, float signedRedstone, float headingYaw, float forwardX,
            float forwardZ, String headingSource, float headingConfidence, boolean velocityAssistReady, StateInfo state) {
        /**
         * The vector counts only when both parts are reported and its squared length exceeds 1e-4
         * (length above 0.01); for example (0.005, 0.005) gives 5e-5 and is rejected.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(this.forwardX) && !Float.isNaN(this.forwardZ) && this.forwardX * this.forwardX + this.forwardZ * this.forwardZ > 1.0E-4F;
        }
    }

    /**
     * Bundles every sub-readout of a flight deck; any sub-readout may be null, and the aero
     * helpers below check each one before use.
     */
    private record AeroFlightDeckReadout(PortableEngineReadout engine, VelocityReadout velocity, GimbalReadout gimbal,
            AltitudeReadout altitude, DockingReadout docking, SteeringReadout steering, LaserReadout laser,
            OpticalReadout optical, NavigationReadout navigation, HotAirBurnerReadout liftEmitter,
            ContraptionInfoReadout contraption, LinkedTypewriterReadout typewriter, HeadingReadout heading,
            StatsDisplaySettings.VehiclePreset effectivePreset, int boundSources, int liveSources, StateInfo state,
            String subTitle, String deckLine, String footerText) {}

    /**
     * Display state: label is the long form, shortLabel the compact deck form, and color the fixed
     * color drawn with either.
     */
    private static final class StateInfo {
        final String label;

        final String shortLabel;

        final int color;

        StateInfo(String label, String shortLabel, int color) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.color = color;
        }
    }

    /**
     * Mutable holder for one chosen source, its settings and channels, plus extra sources grouped
     * under it and its position in a cycle of sources.
     */
    private static final class SourceSelection {
        String sourceId;

        String sourceType;

        String label;

        BlockPos sourcePos;

        boolean live;

        String authorityLabel;

        StatsDisplaySettings settings;

        List<StatsDisplayPanelBE.DataChannel> channels;

        /**
         * Reserve sources linked to a diesel engine; aggregateFuelReserve sums over them and skips
         * entries that have neither amount nor capacity.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();

        /**
         * LinkedHashMap keeps aero sources in insertion order, so iteration order is stable across
         * frames.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();

        int aeroSourceCount;

        int aeroLiveSourceCount;

        int cycleIndex;

        int cycleCount;
    }

    /**
     * Precedence is held, then in use, then idle; an idle helm with angle 12.4 and target 30 shows
     * "12°->30°".
     */
    private static String aeroHelmValue(AeroFlightDeckReadout readout) {
        if (readout.steering == null) {
            return "--";
        }
        if (readout.steering.held()) {
            return "HAND " + formatDeckAngle(readout.steering.angle());
        }
        if (readout.steering.inUse()) {
            return readout.steering.state().shortLabel;
        }
        return formatDeckAngle(readout.steering.angle()) + "->" + formatDeckAngle(readout.steering.targetAngle());
    }

    /**
     * Falls back to the theme's dim color only when there is no steering readout, matching the
     * "--" case of aeroHelmValue.
     */
    private static int aeroHelmColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        return readout.steering != null ? readout.steering.state().color : theme.dim;
    }

    /**
     * LOCKED wins over everything; a distance is shown only when the dock is powered or paired and
     * the closest pair is farther than 0.01.
     */
    private static String aeroDockValue(AeroFlightDeckReadout readout) {
        if (readout.docking == null) {
            return "--";
        }
        if (readout.docking.locked()) {
            return "LOCKED";
        }
        // The negated comparison is also true when the distance is NaN, so a NaN distance falls
        // into the status-word branch.
        if (!readout.docking.powered() && !readout.docking.paired() || !(readout.docking.closestPairDistance() > 0.01F)) {
            // Inside this branch a paired dock reads DOCKED or LINKED by its loaded flag, and an
            // unpaired one reads SEARCH when extended, else CLEAR.
            if (readout.docking.paired()) {
                return readout.docking.loaded() ? "DOCKED" : "LINKED";
            }
            return readout.docking.extended() ? "SEARCH" : "CLEAR";
        }
        // For example a powered dock whose closest pair is 3.2 away shows its state's short label
        // followed by formatCompact(3.2).
        return readout.docking.state().shortLabel + " " + formatCompact(readout.docking.closestPairDistance());
    }

    /**
     * Navigation with a target takes priority over contraption force data; aeroNavColor uses the
     * same order, so the two must be changed together.
     */
    private static String aeroNavValue(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().shortLabel + " " + formatDeckAngle(aeroPlanAngle(readout));
        }
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.state().shortLabel;
        }
        return "--";
    }

    private static int aeroNavColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().color;
        }
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.state().color;
        }
        return theme.dim;
    }

    /**
     * Math.round on a float rounds half up to an int, so 12.5 shows as 13° and -12.5 as -12°.
     */
    private static String formatDeckAngle(float angle) {
        return Math.round(angle) + "\u00b0";
    }

    /**
     * The steam check runs before the hot check, so a name containing both reads STM; null or
     * empty names read GAS.
     */
    private static String shortGasLabel(String gasName) {
        if (gasName != null && !gasName.isEmpty()) {
            String normalized = gasName.trim().toLowerCase();
            if (normalized.contains("steam")) {
                return "STM";
            }
            if (normalized.contains("hot")) {
                return "HOT";
            }
            // The length test and the four-character cut use the name as given, while the contains
            // checks use the trimmed lower-case form.
            if (gasName.length() <= 4) {
                return gasName.toUpperCase();
            }
            return gasName.substring(0, 4).toUpperCase();
        }
        return "GAS";
    }

    /**
     * Both comparisons are strict, so a fill exactly on a threshold counts as in range; with low
     * 20 and high 80, a fill of 20 and output off gives BUFFER ZONE.
     */
    private static StateInfo describeStockpileState(float fillPercent, float lowThreshold, float highThreshold, boolean outputOn) {
        if (fillPercent < lowThreshold) {
            return new StateInfo("REFILLING", "LOW", -16724737);
        }
        if (fillPercent > highThreshold) {
            return new StateInfo("READY", "FULL", -30652);
        }
        if (outputOn) {
            return new StateInfo("OUTPUT ON", "ACTIVE", -16724890);
        }
        return new StateInfo("BUFFER ZONE", "BUFFER", -21965);
    }

    /**
     * Shows the position as index/count, for example "2/3", only when more than one source is
     * cycled; a single source shows its type instead.
     */
    private static String cycleText(SourceSelection selection) {
        if (selection.cycleCount > 1) {
            return selection.cycleIndex + "/" + selection.cycleCount;
        }
        return selection.sourceType;
    }

    // Stable per-source slot, offset into the range starting at 900
    private static int trackerSlot(SourceSelection selection, int offset) {
        // sourceId must be non-null; hashCode % 700 lies in -699..699 and abs maps it to 0..699,
        // so the slot spans 900..1599 before the offset; a hash of -1405 gives 905.
        return 900 + Math.abs(selection.sourceId.hashCode() % 700) + offset;
    }

    /**
     * A channel with no samples counts as missing, so an existing but empty channel also yields
     * the fallback.
     */
    private static float valueOr(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        if (channel != null && channel.getStore().getSampleCount() != 0) {
            return channel.getStore().getLatestValue();
        }
        return fallback;
    }

    /**
     * A null or empty label falls back, so callers always receive a usable string when their
     * fallback is non-null.
     */
    private static String labelOr(StatsDisplayPanelBE.DataChannel channel, String fallback) {
        if (channel != null && channel.getLabel() != null && !channel.getLabel().isEmpty()) {
            return channel.getLabel();
        }
        return fallback;
    }

    /**
     * Null text becomes an empty string; the prefix is removed only at the start and only once.
     */
    private static String stripPrefix(String text, String prefix) {
        if (text == null) {
            return "";
        }
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /**
     * Returns null unless at least one of burn, total burn, burn percent or speed exists; the
     * infinite-fuel and superheated flags alone are not enough.
     */
    private static PortableEngineReadout resolvePortableEngineReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel currentBurnChannel = findMetric(selection, "burn_time", "Current Burn");
        StatsDisplayPanelBE.DataChannel totalBurnChannel = findMetric(selection, "burn_total", "Total Burn");
        StatsDisplayPanelBE.DataChannel burnPercentChannel = findMetric(selection, "burn_pct", "Burn %");
        StatsDisplayPanelBE.DataChannel infiniteFuelChannel = findMetric(selection, "fuel_infinite", "Infinite Fuel");
        StatsDisplayPanelBE.DataChannel superheatedChannel = findMetric(selection, "superheated", "Superheated");
        StatsDisplayPanelBE.DataChannel speedChannel = findMetric(selection, "generated_speed", "Generated Speed");
        if (currentBurnChannel == null && totalBurnChannel == null && burnPercentChannel == null && speedChannel == null) {
            return null;
        }
        float currentBurn = valueOr(currentBurnChannel, 0.0F);
        // The total falls back to the current burn and is never below it, so the ratio below
        // cannot exceed 100 from these two values.
        float totalBurn = Math.max(currentBurn, valueOr(totalBurnChannel, currentBurn));
        boolean infiniteFuel = valueOr(infiniteFuelChannel, 0.0F) > 0.5F;
        boolean superheated = valueOr(superheatedChannel, 0.0F) > 0.5F;
        // Percent precedence is infinite fuel (100), then the reported percent, then the ratio;
        // current 40 and total 160 give 25.
        float burnPercent = infiniteFuel ? 100.0F
                : burnPercentChannel != null ? valueOr(burnPercentChannel, 0.0F)
                : totalBurn > 0.0F ? currentBurn * 100.0F / totalBurn : 0.0F;
        float generatedSpeed = valueOr(speedChannel, 0.0F);
        StateInfo state = describePortableEngineState(currentBurn, infiniteFuel, superheated, generatedSpeed);
        // The trend prefers speed, then percent, then current burn; if only a total-burn channel
        // exists all three are null and the first channel of the selection is used, which requires
        // channels to be non-empty.
        StatsDisplayPanelBE.DataChannel trend = speedChannel != null ? speedChannel
                : burnPercentChannel != null ? burnPercentChannel : currentBurnChannel;
        return new PortableEngineReadout(trend != null ? trend : selection.channels.get(0), currentBurn, totalBurn,
                burnPercent, generatedSpeed, infiniteFuel, superheated, state);
    }

    /**
     * Returns null unless a fuel, burn, amount, speed, RPM or stress channel exists; the state and
     * flag channels alone do not make a readout.
     */
    private static DieselEngineReadout resolveDieselEngineReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fuelPercentChannel = findMetric(selection, "fuel_fill_pct", "Fuel %");
        StatsDisplayPanelBE.DataChannel burnPercentChannel = findMetric(selection, "burn_pct", "Burn %");
        StatsDisplayPanelBE.DataChannel fuelAmountChannel = findMetric(selection, "fuel_amount", "Fuel Amount (mB)");
        StatsDisplayPanelBE.DataChannel fuelCapacityChannel = findMetric(selection, "fuel_capacity", "Fuel Capacity (mB)");
        StatsDisplayPanelBE.DataChannel speedChannel = findMetric(selection, "generated_speed", "Generated Speed",
                "Generated RPM");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "generated_rpm", "Generated RPM");
        StatsDisplayPanelBE.DataChannel stressChannel = findMetric(selection, "generated_stress_su", "Generated Stress (SU)");
        StatsDisplayPanelBE.DataChannel burnRateChannel = findMetric(selection, "fuel_burn_rate", "Burn Rate");
        StatsDisplayPanelBE.DataChannel remainingChannel = findMetric(selection, "remaining_burn_ticks", "Remaining Burn",
                "Current Burn");
        StatsDisplayPanelBE.DataChannel engineCountChannel = findMetric(selection, "engine_count", "Engine Blocks");
        StatsDisplayPanelBE.DataChannel runningChannel = findMetric(selection, "running", "Running");
        StatsDisplayPanelBE.DataChannel enabledChannel = findMetric(selection, "enabled", "Enabled");
        StatsDisplayPanelBE.DataChannel validFuelChannel = findMetric(selection, "valid_fuel", "Valid Fuel");
        StatsDisplayPanelBE.DataChannel redstoneChannel = findMetric(selection, "redstone_disabled", "Redstone Disabled");
        if (fuelPercentChannel == null && burnPercentChannel == null && fuelAmountChannel == null && speedChannel == null
                && rpmChannel == null && stressChannel == null) {
            return null;
        }
        float fuelAmount = valueOr(fuelAmountChannel, 0.0F);
        // Capacity defaults to the amount, so an amount of 500 with no capacity channel computes
        // to 100 percent.
        float fuelCapacity = valueOr(fuelCapacityChannel, fuelAmount);
        float fuelPercent = fuelPercentChannel != null ? valueOr(fuelPercentChannel, 0.0F)
                : burnPercentChannel != null ? valueOr(burnPercentChannel, 0.0F)
                : fuelCapacity > 0.0F ? fuelAmount * 100.0F / fuelCapacity : 0.0F;
        // Speed comes from the speed channel, else the RPM channel, else 0; the speed lookup also
        // accepts the "Generated RPM" label.
        float generatedSpeed = valueOr(speedChannel, valueOr(rpmChannel, 0.0F));
        float generatedStress = valueOr(stressChannel, 0.0F);
        float burnRate = valueOr(burnRateChannel, 0.0F);
        float remainingBurn = valueOr(remainingChannel, 0.0F);
        // At least one engine block is always reported, even when the count channel reads 0.
        float engineBlocks = Math.max(1.0F, valueOr(engineCountChannel, 1.0F));
        // A running flag or any speed above 0.01 marks the engine as running.
        boolean running = valueOr(runningChannel, 0.0F) > 0.5F || generatedSpeed > 0.01F;
        // Absent enabled or valid-fuel channels mean true; a present but empty valid-fuel channel
        // falls back to whether any fuel amount is held.
        boolean enabled = enabledChannel == null || valueOr(enabledChannel, 1.0F) > 0.5F;
        boolean validFuel = validFuelChannel == null || valueOr(validFuelChannel, fuelAmount > 0.0F ? 1.0F : 0.0F) > 0.5F;
        boolean redstoneDisabled = valueOr(redstoneChannel, 0.0F) > 0.5F;
        // The reserve totals come from the linked reserve sources rather than from this engine's
        // own channels.
        FuelReserveAggregate reserve = aggregateFuelReserve(selection);
        StateInfo state = describeDieselEngineState(running, enabled, validFuel, redstoneDisabled, fuelPercent, generatedSpeed);
        // The trend prefers speed, then RPM, then fuel percent, then fuel amount, and finally the
        // first channel of the selection.
        StatsDisplayPanelBE.DataChannel trend = speedChannel != null ? speedChannel
                : rpmChannel != null ? rpmChannel : fuelPercentChannel != null ? fuelPercentChannel : fuelAmountChannel;
        return new DieselEngineReadout(trend != null ? trend : selection.channels.get(0), fuelAmount, fuelCapacity,
                fuelPercent, reserve.amount(), reserve.capacity(), reserve.fillPercent(), reserve.links(),
                reserve.mismatch(), reserve.label(), generatedSpeed, generatedStress, burnRate, remainingBurn,
                engineBlocks, running, enabled, validFuel, redstoneDisabled, state);
    }

    /**
     * With no reserve sources the result is all zeros with the label "Fuel".
     */
    private static FuelReserveAggregate aggregateFuelReserve(SourceSelection selection) {
        if (selection != null && selection.dieselReserveSources != null && !selection.dieselReserveSources.isEmpty()) {
            float totalAmount = 0.0F;
            float totalCapacity = 0.0F;
            float totalLinks = 0.0F;
            boolean mismatch = false;
            String label = "Fuel";
            boolean mixed = false;
            for (SourceSelection reserveSource : selection.dieselReserveSources) {
                StatsDisplayPanelBE.DataChannel amountChannel = findMetric(reserveSource, "reserve_fuel_amount",
                        "Fuel Reserve (mB)");
                StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(reserveSource, "reserve_fuel_capacity",
                        "Reserve Capacity (mB)");
                StatsDisplayPanelBE.DataChannel mismatchChannel = findMetric(reserveSource, "reserve_fuel_mismatch",
                        "Reserve Mismatch");
                StatsDisplayPanelBE.DataChannel linksChannel = findMetric(reserveSource, "reserve_links", "Reserve Links");
                if (amountChannel == null && capacityChannel == null) {
                    continue;
                }
                float amount = valueOr(amountChannel, 0.0F);
                totalAmount += amount;
                // Each source adds a capacity of at least its own amount, and each counts as at
                // least one link.
                totalCapacity += Math.max(amount, valueOr(capacityChannel, amount));
                totalLinks += Math.max(1.0F, valueOr(linksChannel, 1.0F));
                // One flagged source is enough to mark the whole aggregate as mismatched.
                mismatch |= valueOr(mismatchChannel, 0.0F) > 0.5F;
                String sourceLabel = reserveFuelLabel(amountChannel, reserveSource.label);
                // The running link total stays at 1 or below only for a single-link first source,
                // which adopts its label; every later source is compared to that label and any
                // difference switches to "Mixed Fuel".
                if (totalLinks <= 1.0F) {
                    label = sourceLabel;
                    continue;
                }
                if (!label.equals(sourceLabel)) {
                    mixed = true;
                }
            }
            if (mixed) {
                label = "Mixed Fuel";
            }
            // Fill is clamped to 0..100; for example 300 of 1000 plus 200 of 1000 gives 500 of
            // 2000, which is 25 percent.
            float fillPercent = totalCapacity > 0.0F ? Math.max(0.0F, Math.min(100.0F, totalAmount * 100.0F / totalCapacity)) : 0.0F;
            return new FuelReserveAggregate(totalAmount, totalCapacity, fillPercent, totalLinks, mismatch, label);
        }
        return new FuelReserveAggregate(0.0F, 0.0F, 0.0F, 0.0F, false, "Fuel");
    }

    /**
     * Falls back from the channel label to the source label to "Fuel Reserve", then strips the
     * unit suffixes, so "Diesel Reserve (mB)" becomes "Diesel" and an empty result becomes "Fuel".
     */
    private static String reserveFuelLabel(StatsDisplayPanelBE.DataChannel channel, String sourceLabel) {
        String label = labelOr(channel, sourceLabel != null && !sourceLabel.isEmpty() ? sourceLabel : "Fuel Reserve")
                .replace(" Reserve (mB)", "").replace(" (mB)", "").trim();
        return label.isEmpty() ? "Fuel" : label;
    }

    // Picks the readout with the highest activity score
    private static PortableEngineReadout chooseEngineReadout(PortableEngineReadout... readouts) {
        PortableEngineReadout best = null;
        float bestScore = -1.0F;
        for (PortableEngineReadout candidate : readouts) {
            if (candidate != null) {
                float score = Math.abs(candidate.generatedSpeed()) * 2.0F + candidate.burnPercent()
                        + Math.min(100.0F, candidate.currentBurn());
                // The strict comparison keeps the earlier readout on a tie; null entries are
                // skipped, and all-null input returns null.
                if (best == null || score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Returns null unless one of fluid percent, tank fill, fluid amount, progress, heat, oil or
     * valve exists.
     */
    private static DieselProcessReadout resolveDieselProcessReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fluidPercentChannel = findMetric(selection, "fluid_fill_pct", "Fluid %", "Tank Fill %");
        StatsDisplayPanelBE.DataChannel tankFillChannel = findMetric(selection, "tank_fill", "Tank Fill %");
        StatsDisplayPanelBE.DataChannel fluidAmountChannel = findMetric(selection, "fluid_amount", "Fluid Amount (mB)");
        StatsDisplayPanelBE.DataChannel fluidCapacityChannel = findMetric(selection, "fluid_capacity", "Fluid Capacity (mB)",
                "Tank Capacity (mB)");
        StatsDisplayPanelBE.DataChannel progressChannel = findMetric(selection, "process_progress_pct", "Process %");
        StatsDisplayPanelBE.DataChannel processingChannel = findMetric(selection, "processing", "Processing");
        StatsDisplayPanelBE.DataChannel heatChannel = findMetric(selection, "heat_level", "Heat Level", "Burner Heat");
        StatsDisplayPanelBE.DataChannel burnerHeatChannel = findMetric(selection, "burner_heat", "Burner Heat");
        StatsDisplayPanelBE.DataChannel oilChannel = findMetric(selection, "oil_remaining_mb", "Oil Remaining (mB)");
        StatsDisplayPanelBE.DataChannel pumpjackStartedChannel = findMetric(selection, "pumpjack_started", "Pumpjack Started");
        StatsDisplayPanelBE.DataChannel pumpjackValidChannel = findMetric(selection, "pumpjack_valid", "Pipe Valid");
        StatsDisplayPanelBE.DataChannel pipeLengthChannel = findMetric(selection, "pipe_length", "Pipe Length");
        StatsDisplayPanelBE.DataChannel valveChannel = findMetric(selection, "valve_pct", "Valve %");
        StatsDisplayPanelBE.DataChannel towerWidthChannel = findMetric(selection, "tower_width", "Tower Width");
        StatsDisplayPanelBE.DataChannel towerHeightChannel = findMetric(selection, "tower_height", "Tower Height");
        StatsDisplayPanelBE.DataChannel towerBlocksChannel = findMetric(selection, "tower_blocks", "Tower Tanks",
                "Barrel Blocks");
        StatsDisplayPanelBE.DataChannel barrelBlocksChannel = findMetric(selection, "barrel_blocks", "Barrel Blocks");
        if (fluidPercentChannel == null && tankFillChannel == null && fluidAmountChannel == null && progressChannel == null
                && heatChannel == null && oilChannel == null && valveChannel == null) {
            return null;
        }
        float fluidAmount = valueOr(fluidAmountChannel, 0.0F);
        // As with diesel fuel, a missing capacity defaults to the amount, so the derived fill
        // reads 100 percent.
        float fluidCapacity = valueOr(fluidCapacityChannel, fluidAmount);
        float fluidPercent = fluidPercentChannel != null ? valueOr(fluidPercentChannel, 0.0F)
                : tankFillChannel != null ? valueOr(tankFillChannel, 0.0F)
                : fluidCapacity > 0.0F ? fluidAmount * 100.0F / fluidCapacity : 0.0F;
        float processPercent = valueOr(progressChannel, 0.0F);
        // The source type selects the pumping rule and is passed to describeDieselProcessState, so
        // the exact type string matters.
        String kind = selection != null ? selection.sourceType : "Diesel Plant";
        float oilRemaining = valueOr(oilChannel, 0.0F);
        // A started pumpjack with a valid pipe and oil left counts as processing
        boolean pumping = "Oil Pumpjack".equals(kind) && valueOr(pumpjackStartedChannel, 0.0F) > 0.5F
                && valueOr(pumpjackValidChannel, 1.0F) > 0.5F && oilRemaining > 0.0F;
        boolean processing = valueOr(processingChannel, 0.0F) > 0.5F || processPercent > 0.0F || pumping;
        // Heat comes from the heat channel, else the burner heat channel; the heat lookup also
        // accepts the "Burner Heat" label.
        float heatLevel = valueOr(heatChannel, valueOr(burnerHeatChannel, 0.0F));
        float pipeLength = valueOr(pipeLengthChannel, 0.0F);
        float towerWidth = Math.max(1.0F, valueOr(towerWidthChannel, 1.0F));
        // Height falls back from tower height to tower block count to 1, and is never below 1.
        float towerHeight = Math.max(1.0F, valueOr(towerHeightChannel, valueOr(towerBlocksChannel, 1.0F)));
        float valvePercent = valueOr(valveChannel, 0.0F);
        // The tank count prefers tower blocks over barrel blocks; the tower-blocks lookup also
        // accepts the "Barrel Blocks" label.
        float tankCount = Math.max(1.0F, valueOr(towerBlocksChannel, valueOr(barrelBlocksChannel, 1.0F)));
        StateInfo state = describeDieselProcessState(kind, processing, fluidPercent, heatLevel, oilRemaining, valvePercent);
        // The trend prefers process progress, then fluid percent, tank fill, fluid amount and oil,
        // and finally the first channel of the selection.
        StatsDisplayPanelBE.DataChannel trend = progressChannel != null ? progressChannel
                : fluidPercentChannel != null ? fluidPercentChannel
                : tankFillChannel != null ? tankFillChannel : fluidAmountChannel != null ? fluidAmountChannel : oilChannel;
        return new DieselProcessReadout(trend != null ? trend : selection.channels.get(0), kind, fluidAmount,
                fluidCapacity, fluidPercent, processPercent, processing, heatLevel, oilRemaining, pipeLength,
                towerWidth, towerHeight, valvePercent, 0.0F, tankCount, state);
    }

    /**
     * Returns null unless an axis, horizontal, redstone or signed-redstone channel exists; the
     * heading channels are only read after that check.
     */
    private static VelocityReadout resolveVelocityReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel axisChannel = findMetric(selection, "adjusted_velocity", "Adjusted Velocity");
        StatsDisplayPanelBE.DataChannel horizontalChannel = findMetric(selection, "horizontal_velocity", "Horizontal Velocity");
        StatsDisplayPanelBE.DataChannel redstoneChannel = findMetric(selection, "redstone_strength", "Redstone Strength");
        StatsDisplayPanelBE.DataChannel signedChannel = findMetric(selection, "signed_redstone", "Signed Redstone");
        if (axisChannel == null && horizontalChannel == null && redstoneChannel == null && signedChannel == null) {
            return null;
        }
        float axisVelocity = valueOr(axisChannel, 0.0F);
        // NaN marks a missing horizontal channel, while a present but empty one reads 0.
        float horizontalVelocity = horizontalChannel != null ? valueOr(horizontalChannel, 0.0F) : Float.NaN;
        float redstoneStrength = valueOr(redstoneChannel, 0.0F);
        // Without a signed channel the strength takes the sign of the axis velocity, so axis -2
        // and strength 9 give -9; zero velocity counts as positive.
        float signedRedstone = valueOr(signedChannel, axisVelocity >= 0.0F ? redstoneStrength : -redstoneStrength);
        StateInfo state = describeVelocityState(axisVelocity, horizontalVelocity, signedRedstone);
        StatsDisplayPanelBE.DataChannel trend = horizontalChannel != null ? horizontalChannel
                : axisChannel != null ? axisChannel : redstoneChannel;
        StatsDisplayPanelBE.DataChannel yawChannel = findMetric(selection, "heading_yaw", "Heading Yaw");
        StatsDisplayPanelBE.DataChannel forwardXChannel = findMetric(selection, "forward_x", "Forward X");
        StatsDisplayPanelBE.DataChannel forwardZChannel = findMetric(selection, "forward_z", "Forward Z");
        StatsDisplayPanelBE.DataChannel sourceChannel = findMetric(selection, "heading_source", "Heading Source");
        StatsDisplayPanelBE.DataChannel confidenceChannel = findMetric(selection, "heading_confidence", "Heading Confidence");
        StatsDisplayPanelBE.DataChannel assistChannel = findMetric(selection, "velocity_fallback", "Velocity Assist Ready");
        // Yaw and forward parts become NaN when their channels are missing, which makes
        // hasForwardVector false.
        return new VelocityReadout(trend != null ? trend : selection.channels.get(0), axisVelocity, horizontalVelocity,
                redstoneStrength, signedRedstone, yawChannel != null ? valueOr(yawChannel, 0.0F) : Float.NaN,
                forwardXChannel != null ? valueOr(forwardXChannel, 0.0F) : Float.NaN,
                forwardZChannel != null ? valueOr(forwardZChannel, 0.0F) : Float.NaN,
                stripPrefix(labelOr(sourceChannel, "Heading Source: Unavailable"), "Heading Source: "),
                valueOr(confidenceChannel != null ? confidenceChannel : sourceChannel, 0.0F),
                valueOr(assistChannel, 0.0F) > 0.5F, state);
    }
}
