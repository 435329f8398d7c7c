/*
 * Client-side data holders for the specialized stats panels. Each record is an immutable snapshot
 * of one source's values: engines, fluid process blocks, flight instruments, docking, lift
 * burners, steering and a linked typewriter. Small helper methods turn the raw floats and flags
 * into label strings and ARGB colors, choosing among the shared theme colors and a few fixed ones.
 * Single readouts nest into AeroFlightDeckReadout, and that feeds AerolineAnimationState. The
 * state stores a previous and a current frame per game tick, and the renderer blends between them
 * with a partial-tick alpha. The order is fixed: capture once per tick, then sample on each render
 * frame.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Marked client-only through the NeoForge distribution marker, so code that runs on a dedicated
 * server must not reference this class.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Snapshot of a portable engine. The trend channel travels with the values, and the state
     * carries the label and color for the engine's condition.
     */
    private record PortableEngineReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float currentBurn,
            float totalBurn,
            float burnPercent,
            float generatedSpeed,
            boolean infiniteFuel,
            boolean superheated,
            StateInfo state) {

        /**
         * Infinite fuel replaces both numbers with a fixed label. Otherwise the denominator is
         * max(total, current), so the current value never exceeds the total. For example, current
         * 300 with total 200 shows 300 over 300, both formatted as burn time.
         */
        private String burnLabel() {
            return infiniteFuel
                    ? "∞ / ∞ t"
                    : MetricType.BURN_TIME.formatValue(currentBurn) + " / " + MetricType.BURN_TIME.formatValue(Math.max(totalBurn, currentBurn));
        }
    }

    /**
     * Immutable label, short label and ARGB color triple that every readout uses to describe its
     * overall condition.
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
     * Snapshot of a diesel engine with its local tank and any linked reserve. reserveLinks is a
     * float count, and zero or less means no reserve is linked.
     */
    private record DieselEngineReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float fuelAmount,
            float fuelCapacity,
            float fuelPercent,
            float reserveAmount,
            float reserveCapacity,
            float reservePercent,
            float reserveLinks,
            boolean reserveMismatch,
            String reserveFuelLabel,
            float generatedSpeed,
            float generatedStress,
            float burnRate,
            float remainingTicks,
            float engineCount,
            boolean running,
            boolean enabled,
            boolean validFuel,
            boolean redstoneDisabled,
            StateInfo state) {

        /**
         * A capacity of zero or less means the capacity is unknown, so only the amount in mB is
         * shown.
         */
        private String fuelLabel() {
            if (fuelCapacity > 0.0F) {
                return formatCompact(fuelAmount) + " / " + formatCompact(fuelCapacity) + " mB";
            }
            return formatCompact(fuelAmount) + " mB";
        }

        /**
         * The link check comes before the capacity check, so a reserve with no links reads as
         * unlinked even when it reports a capacity.
         */
        private String reserveLabel() {
            if (reserveLinks <= 0.0F) {
                return "No linked reserve";
            }
            if (reserveCapacity > 0.0F) {
                return reserveFuelLabel + " " + formatCompact(reserveAmount) + " / " + formatCompact(reserveCapacity) + " mB";
            }
            return reserveFuelLabel + " " + formatCompact(reserveAmount) + " mB";
        }

        /**
         * Short card text, checked in priority order: missing link, then a fuel mismatch, then the
         * reserve's own fill percent.
         */
        private String reserveCardValue() {
            if (reserveLinks <= 0.0F) {
                return "NO LINK";
            }
            if (reserveMismatch) {
                return "CHECK";
            }
            return formatPercent(reservePercent);
        }

        /**
         * Adds the local tank and the reserve. For example, 500 + 1500 mB out of 1000 + 2000 mB
         * gives the compact form of 2000 / 3000 mB.
         */
        private String supplyLabel() {
            float effectiveAmount = fuelAmount + reserveAmount;
            float effectiveCapacity = fuelCapacity + reserveCapacity;
            if (effectiveCapacity > 0.0F) {
                return formatCompact(effectiveAmount) + " / " + formatCompact(effectiveCapacity) + " mB";
            }
            return formatCompact(effectiveAmount) + " mB";
        }

        /**
         * Same sum as supplyLabel, taken as a percent. With the numbers above, 2000 * 100 / 3000
         * is about 66.7. The result is clamped to 0..100, and when the combined capacity is not
         * positive the local tank's fuelPercent is used instead.
         */
        private float supplyPercent() {
            float effectiveCapacity = fuelCapacity + reserveCapacity;
            if (effectiveCapacity > 0.0F) {
                return Math.max(0.0F, Math.min(100.0F, ((fuelAmount + reserveAmount) * 100.0F) / effectiveCapacity));
            }
            return fuelPercent;
        }

        /**
         * The first matching condition wins. A disabled engine hides a redstone lockout, and both
         * hide fuel problems. A linked reserve that holds fuel is reported ahead of the local
         * tank.
         */
        private String statusLine() {
            if (!enabled) {
                return "Engine controls disabled";
            }
            if (redstoneDisabled) {
                return "Redstone lockout";
            }
            if (!validFuel || reserveMismatch) {
                return "Fuel type mismatch";
            }
            if (reserveLinks > 0.0F && reserveAmount > 0.0F) {
                return "Reserve linked into engine feed";
            }
            if (fuelAmount > 0.0F) {
                return "Local tank feeding engine";
            }
            return "No fuel reserve linked";
        }

        /**
         * Prefers the per-tick burn rate, then the remaining burn time, then the running flag.
         */
        private String flowLabel() {
            if (burnRate > 0.0F) {
                return formatCompact(burnRate) + "/t";
            }
            if (remainingTicks > 0.0F) {
                return MetricType.BURN_TIME.formatValue(remainingTicks);
            }
            return running ? "LIVE" : "IDLE";
        }

        /**
         * False in exactly the case where flowLabel falls through to IDLE: not running, no burn
         * rate and no remaining ticks.
         */
        private boolean hasFuelFlow() {
            return running || burnRate > 0.0F || remainingTicks > 0.0F;
        }

        /**
         * Invalid fuel outranks a reserve mismatch, which outranks a low tank below 20 percent
         * (zero excluded). The negated comparisons also treat NaN as empty. An empty local tank
         * with reserve fuel still gets the normal fuel color.
         */
        private int fuelColor(DisplayTheme theme) {
            if (!validFuel) {
                return 0xFFFF4444;
            }
            if (reserveMismatch) {
                return 0xFFFF8844;
            }
            if (fuelPercent > 0.0F && fuelPercent < 20.0F) {
                return 0xFFFF8844;
            }
            if (!(fuelPercent > 0.0F) && !(reserveAmount > 0.0F)) {
                return theme.dim;
            }
            return 0xFFFFAA33;
        }
    }

    /**
     * One record serves several process sources. sourceType is compared with exact, case-sensitive
     * equals on the literal, so a null or unknown type takes each method's fallback branch.
     */
    private record DieselProcessReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            String sourceType,
            float fluidAmount,
            float fluidCapacity,
            float fillPercent,
            float processPercent,
            boolean processing,
            float heatLevel,
            float oilRemaining,
            float pipeLength,
            float towerWidth,
            float towerHeight,
            float valvePercent,
            float redstoneOutput,
            float blocks,
            StateInfo state) {

        /**
         * Shows the tank fill when the capacity is known. Otherwise it shows the oil still in the
         * deposit, and otherwise the bare amount.
         */
        private String volumeLabel() {
            if (fluidCapacity > 0.0F) {
                return formatCompact(fluidAmount) + " / " + formatCompact(fluidCapacity) + " mB";
            }
            if (oilRemaining > 0.0F) {
                return formatCompact(oilRemaining) + " mB oil";
            }
            return formatCompact(fluidAmount) + " mB";
        }

        /**
         * A pumpjack with oil left shows the remaining volume. Other sources show one-decimal
         * percent text from String.format in the default locale, for example 37.0 shown as 37.0%
         * PROCESS while processing.
         */
        private String topLine() {
            if ("Oil Pumpjack".equals(sourceType) && oilRemaining > 0.0F) {
                return formatCompact(oilRemaining) + " mB remaining";
            }
            if (processing) {
                return String.format("%.1f%% PROCESS", processPercent);
            }
            return String.format("%.1f%% FILL", fillPercent);
        }

        /**
         * Uses the same source-type branches as auxValue, so the label always names the value
         * shown beside it.
         */
        private String auxLabel() {
            if ("Diesel Burner".equals(sourceType)) {
                return "VALVE";
            }
            if ("Oil Pumpjack".equals(sourceType)) {
                return "PIPE";
            }
            return "HEAT";
        }

        private String auxValue() {
            if ("Diesel Burner".equals(sourceType)) {
                return String.format("%.1f%%", valvePercent);
            }
            if ("Oil Pumpjack".equals(sourceType)) {
                return formatCompact(pipeLength);
            }
            return formatCompact(heatLevel);
        }

        /**
         * Rounds to the nearest level, so 1.6 shows LEVEL 2. Zero or negative heat shows COLD.
         */
        private String heatLabel() {
            if (heatLevel <= 0.0F) {
                return "COLD";
            }
            return "LEVEL " + Math.round(heatLevel);
        }

        /**
         * Heat bands: zero or less is dim, above 0 and below 2 is the warning color, and 2 or more
         * is the active color.
         */
        private int heatColor(DisplayTheme theme) {
            if (heatLevel <= 0.0F) {
                return theme.dim;
            }
            if (heatLevel < 2.0F) {
                return 0xFFFF8844;
            }
            return 0xFFFFAA33;
        }

        /**
         * Rounds each dimension and floors it at 1, so a width of 0.2 and a height of 3.6 show as
         * 1x4.
         */
        private String towerShapeLabel() {
            return Math.max(1, Math.round(towerWidth)) + "x" + Math.max(1, Math.round(towerHeight));
        }

        /**
         * Processing wins. Fluid present with no heat reports that heat is missing, and every
         * other case reads as separating.
         */
        private String distillationLine() {
            if (processing) {
                return "GAS + DIESEL";
            }
            if (heatLevel <= 0.0F && fillPercent > 0.0F) {
                return "NEEDS HEAT";
            }
            return "SEPARATING";
        }

        /**
         * Names the first node of the flow diagram. Only the pumpjack draws from a deposit.
         */
        private String inputNodeLabel() {
            return "Oil Pumpjack".equals(sourceType) ? "DEPOSIT" : "INPUT";
        }

        /**
         * Names the middle node of the flow diagram. Any source not listed falls back to PUMP.
         */
        private String processNodeLabel() {
            if ("Diesel Distillation Tower".equals(sourceType)) {
                return "TOWER";
            }
            if ("Diesel Burner".equals(sourceType)) {
                return "BURNER";
            }
            if ("Oil Barrel".equals(sourceType)) {
                return "BARREL";
            }
            return "PUMP";
        }

        /**
         * Names the last node. A burner outputs heat, a pumpjack outputs crude, and the rest use a
         * generic label.
         */
        private String outputNodeLabel() {
            if ("Diesel Burner".equals(sourceType)) {
                return "HEAT";
            }
            if ("Oil Pumpjack".equals(sourceType)) {
                return "CRUDE";
            }
            return "OUTPUT";
        }

        /**
         * The burner node shows its heat level. Other sources show only whether fluid is moving.
         */
        private String outputNodeValue() {
            if ("Diesel Burner".equals(sourceType)) {
                return formatCompact(heatLevel);
            }
            return processing ? "FLOW" : "HOLD";
        }

        private String oilLabel() {
            return oilRemaining > 0.0F ? formatCompact(oilRemaining) + " mB" : "DRY";
        }

        private String pipeLabel() {
            return pipeLength > 0.0F ? formatCompact(pipeLength) + " m" : "NO PIPE";
        }

        private String flowNodeValue() {
            return processing ? "CRUDE" : "HOLD";
        }

        /**
         * Scales the remaining oil against 10000 mB and clamps the result to 0.08..1, so any
         * non-empty deposit still draws a visible sliver. 400 gives 0.08, 5000 gives 0.5, and
         * 20000 gives 1.0, while zero or less gives 0.
         */
        private float depositVisualPercent() {
            if (oilRemaining <= 0.0F) {
                return 0.0F;
            }
            return Mth.clamp(oilRemaining / 10000.0F, 0.08F, 1.0F);
        }

        /**
         * A pumpjack is judged by absolute oil left, with a warning below 1000 mB. Other sources
         * are judged by fill percent, with a warning below 20.
         */
        private int fillColor(DisplayTheme theme) {
            if ("Oil Pumpjack".equals(sourceType)) {
                if (oilRemaining <= 0.0F) {
                    return theme.dim;
                }
                return oilRemaining < 1000.0F ? 0xFFFF8844 : 0xFFFFAA33;
            }
            if (fillPercent <= 0.0F) {
                return theme.dim;
            }
            if (fillPercent < 20.0F) {
                return 0xFFFF8844;
            }
            return 0xFFFFAA33;
        }
    }

    /**
     * Combined reserve totals in the same shape as DieselEngineReadout's reserve components,
     * including the link count, the mismatch flag and the fuel label.
     */
    private record FuelReserveAggregate(
            float amount,
            float capacity,
            float fillPercent,
            float links,
            boolean mismatch,
            String label) {}

    private record VelocityReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float axisVelocity,
            float horizontalVelocity,
            float redstoneStrength,
            float signedRedstone,
            float headingYaw,
            float forwardX,
            float forwardZ,
            String headingSource,
            float headingConfidence,
            boolean velocityAssistReady,
            StateInfo state) {

        /**
         * Rejects NaN components and near-zero vectors. The squared length must exceed 0.0001, so
         * the length must be above 0.01; (0.005, 0.005) gives 0.00005 and fails. GimbalReadout and
         * HeadingReadout apply the same test.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(forwardX)
                    && !Float.isNaN(forwardZ)
                    && (forwardX * forwardX + forwardZ * forwardZ) > 0.0001F;
        }
    }

    /**
     * Gimbal angles plus optional attitude values. A NaN attitude value means that axis was not
     * measured.
     */
    private record GimbalReadout(
            float xAngle,
            float zAngle,
            float attitudePitch,
            float attitudeBank,
            float attitudeYaw,
            float forwardX,
            float forwardZ,
            String headingSource,
            float headingConfidence,
            float powerDown,
            float powerUp,
            float powerNorth,
            float powerSouth,
            float powerWest,
            float powerEast,
            StateInfo state) {

        /**
         * Largest tilt magnitude on either axis, for example x -12 and z 5 give 12.
         */
        private float maxTilt() {
            return Math.max(Math.abs(xAngle), Math.abs(zAngle));
        }

        /**
         * True when the pitch has no measurement, which means flightDeckPitch returns the raw
         * gimbal xAngle instead.
         */
        private boolean estimatedPitch() {
            return Float.isNaN(attitudePitch);
        }

        private boolean estimatedBank() {
            return Float.isNaN(attitudeBank);
        }

        /**
         * Uses the measured pitch when present and otherwise the gimbal x angle. flightDeckBank
         * does the same with zAngle.
         */
        private float flightDeckPitch() {
            return Float.isNaN(attitudePitch) ? xAngle : attitudePitch;
        }

        private float flightDeckBank() {
            return Float.isNaN(attitudeBank) ? zAngle : attitudeBank;
        }

        private boolean hasHeadingReference() {
            return !Float.isNaN(attitudeYaw);
        }

        /**
         * Returns 0 when there is no heading reference. Check hasHeadingReference to tell a real
         * heading of 0 from a missing one.
         */
        private float flightDeckYaw() {
            return hasHeadingReference() ? attitudeYaw : 0.0F;
        }

        private boolean hasForwardVector() {
            return !Float.isNaN(forwardX)
                    && !Float.isNaN(forwardZ)
                    && (forwardX * forwardX + forwardZ * forwardZ) > 0.0001F;
        }
    }

    private record AltitudeReadout(
            float worldHeight,
            float normalizedHeight,
            float lowBandHeight,
            float highBandHeight,
            float airPressure,
            float signal,
            float heightRate,
            StateInfo state) {}

    private record DockingReadout(
            boolean paired,
            boolean loaded,
            boolean locked,
            boolean extended,
            boolean powered,
            float closestPairDistance,
            String stateText,
            float pairX,
            float pairY,
            float pairZ,
            String sublevelText,
            String positionText,
            StateInfo state) {}

    /**
     * Snapshot of a hot-air lift burner and the balloon it fills, including predicted fill when no
     * balloon is attached.
     */
    private record HotAirBurnerReadout(
            String gasTypeText,
            float signalStrength,
            float gasOutput,
            float targetVolume,
            float capacityVolume,
            boolean powered,
            boolean canOutput,
            boolean balloonPresent,
            float balloonFillPercent,
            float balloonTargetPercent,
            float predictedPercent,
            float balloonLift,
            float outputPercent,
            float efficiencyPercent,
            StateInfo state) {

        /**
         * When the burner can output, efficiency is shown only above 0.5 percent, so 0.4 shows
         * OPEN. A powered but blocked burner shows BLOCK, and an unpowered one shows IDLE.
         */
        private String flowValue() {
            if (canOutput) {
                return efficiencyPercent > 0.5F ? "E " + formatPercent(efficiencyPercent) : "OPEN";
            }
            return powered ? "BLOCK" : "IDLE";
        }

        private int flowColor() {
            if (canOutput) {
                return 0xFFFFAA33;
            }
            return powered ? 0xFFFF8844 : 0xFF555555;
        }

        /**
         * Actual fill comes first, then a prediction above 0.01, then a placeholder. fillColor
         * tests the same condition, so the dim color appears exactly when the placeholder does.
         */
        private String fillValue() {
            if (balloonPresent) {
                return formatPercent(balloonFillPercent);
            }
            if (predictedPercent > 0.01F) {
                return formatPercent(predictedPercent);
            }
            return "--";
        }

        private int fillColor(DisplayTheme theme) {
            if (!balloonPresent && !(predictedPercent > 0.01F)) {
                return theme.dim;
            }
            return 0xFFFFAA33;
        }
    }

    /**
     * Force breakdown for a moving contraption: raw force totals, per-source support, net margins,
     * mass, and how the forward axis was resolved.
     */
    private record ContraptionInfoReadout(
            float propulsion,
            float gravity,
            float drag,
            float levitation,
            float balloonLift,
            float lift,
            float magneticForce,
            float otherForce,
            float support,
            float forwardThrust,
            float netVertical,
            float netForward,
            float brakingForce,
            float downforce,
            float propulsionSupport,
            float levitationSupport,
            float balloonSupport,
            float aeroSupport,
            float magneticSupport,
            float otherSupport,
            float totalMass,
            String forwardAxisMode,
            float axisConfidence,
            String headingSource,
            StateInfo state) {

        /**
         * Thin aliases that give components the names the drawing code uses. They add no
         * computation.
         */
        private float upwardForce() {
            return support;
        }

        private float verticalMargin() {
            return netVertical;
        }

        private float thrustMargin() {
            return netForward;
        }

        private float thrust() {
            return forwardThrust;
        }

        private float reverseForce() {
            return brakingForce;
        }

        /**
         * Largest of support, gravity and downforce, floored at 1, so dividing bar lengths by it
         * never divides by zero. With all forces at zero the scale is 1.
         */
        private float verticalScale() {
            return Math.max(1.0F, Math.max(Math.max(upwardForce(), gravity), downforce));
        }

        private float forwardScale() {
            return Math.max(1.0F, Math.max(thrust(), reverseForce()));
        }

        /**
         * Known modes pass through unchanged, UNRESOLVED is shortened to UNRES, other non-blank
         * text passes through, and blank text becomes a placeholder. The switch on a String needs
         * a non-null mode, and forwardAxisColor needs the same.
         */
        private String forwardAxisTag() {
            switch (forwardAxisMode) {
                case "NOSE":
                case "BODY":
                case "VELO":
                case "MOTION":
                case "CACHED":
                    return forwardAxisMode;
                case "UNRESOLVED":
                    return "UNRES";
                default:
                    return forwardAxisMode != null && !forwardAxisMode.isBlank() ? forwardAxisMode : "--";
            }
        }

        /**
         * VELO and CACHED share the theme accent color, NOSE and BODY share the active color, and
         * unknown modes are dim.
         */
        private int forwardAxisColor(DisplayTheme theme) {
            switch (forwardAxisMode) {
                case "NOSE":
                    return 0xFFFFAA33;
                case "BODY":
                    return 0xFFFFAA33;
                case "VELO":
                    return theme.accent;
                case "MOTION":
                    return 0xFFFF8844;
                case "CACHED":
                    return theme.accent;
                case "UNRESOLVED":
                    return 0xFF555555;
                default:
                    return theme.dim;
            }
        }

        /**
         * Largest magnitude across every force component, floored at 1, so it also works as a safe
         * divisor.
         */
        private float dominantForce() {
            return Math.max(1.0F,
                    Math.max(Math.max(propulsion, gravity),
                            Math.max(Math.max(Math.max(drag, levitation), Math.max(balloonLift, lift)),
                                    Math.max(Math.max(magneticForce, otherForce),
                                            Math.max(support, Math.max(thrust(), reverseForce()))))));
        }

        /**
         * Because dominantForce is at least 1, the 1.01 threshold requires some force above 1.01.
         * All forces and the mass at zero give false.
         */
        private boolean hasLiveForceData() {
            return totalMass > 0.01F || dominantForce() > 1.01F;
        }
    }

    private record SteeringReadout(
            float angle,
            float targetAngle,
            float commandAngle,
            float generatedSpeed,
            float logicalSpeed,
            boolean held,
            boolean inUse,
            StateInfo state) {

        /**
         * Gauge range of at least 45 degrees that widens to fit the largest magnitude. An angle of
         * -60 gives 60.
         */
        private float maxAngle() {
            return Math.max(45.0F, Math.max(Math.abs(angle), Math.max(Math.abs(targetAngle), Math.abs(commandAngle))));
        }

        /**
         * Holding the wheel takes priority over the reserved state.
         */
        private String activityLine() {
            if (held) {
                return "Operator hands on wheel";
            }
            if (inUse) {
                return "Wheel is reserved for helm control";
            }
            return "Wheel is waiting for pilot input";
        }
    }

    private record LaserReadout(
            float currentPower,
            float closestHitDistance,
            boolean hitPresent,
            boolean powered,
            StateInfo state) {}

    private record OpticalReadout(
            float rayDistance,
            float hitDistance,
            boolean hitPresent,
            boolean powered,
            String blockName,
            StateInfo state) {}

    private record NavigationReadout(
            float distanceToTarget,
            float lastDistanceToTarget,
            float distanceDelta,
            float relativeAngle,
            float signedAngle,
            float targetDx,
            float targetDz,
            float powerDown,
            float powerUp,
            float powerNorth,
            float powerSouth,
            float powerWest,
            float powerEast,
            boolean hasTarget,
            StateInfo state) {}

    private record HeadingReadout(
            float yaw,
            float forwardX,
            float forwardZ,
            String sourceLabel,
            float confidence,
            boolean fromGimbal,
            boolean velocityAssistReady) {

        private boolean hasForwardVector() {
            return !Float.isNaN(forwardX)
                    && !Float.isNaN(forwardZ)
                    && (forwardX * forwardX + forwardZ * forwardZ) > 0.0001F;
        }
    }

    /**
     * The only public type. It reports the chosen nose setting, the selected and effective vehicle
     * presets, and how heading and velocity assist were resolved.
     */
    public record VehicleSettingsStatus(
            StatsDisplaySettings.NoseSetting noseSetting,
            StatsDisplaySettings.VehiclePreset selectedPreset,
            StatsDisplaySettings.VehiclePreset effectivePreset,
            String headingSource,
            String headingDetail,
            boolean headingAvailable,
            boolean velocityAssistReady,
            String velocityDetail,
            float previewYaw,
            String authorityLabel) {}

    /**
     * Tuning values for one vehicle preset: angle thresholds for the hold, bank and hard cues, and
     * cruise-speed limits by range.
     */
    private record VehicleBehaviorProfile(
            float holdAngle,
            float bankCueAngle,
            float hardCueAngle,
            float closeRangeDistance,
            float closeRangeSpeed,
            float rangeSpeedDivider,
            float minCruiseSpeed,
            float maxCruiseSpeed,
            float highRangeCruiseFloor,
            float lowRangeCruiseFloor) {}

    private record LinkedTypewriterReadout(
            String text,
            boolean hasText,
            boolean powered,
            float typedLength,
            float activeKeys,
            StateInfo state) {

        /**
         * Power and buffered text combine into four messages, with the powered cases checked
         * first.
         */
        private String statusLine() {
            if (powered && hasText) {
                return "Operator linked \u2022 live text buffered";
            }
            if (powered) {
                return "Operator linked \u2022 awaiting input";
            }
            if (hasText) {
                return "Stored entry available for later flight-deck views";
            }
            return "No buffered entry";
        }
    }

    /**
     * One flight-deck snapshot that groups every instrument readout. A null gimbal marks the deck
     * as not live for animation. The boundSources and liveSources counts sit next to the deck's
     * own state and text lines.
     */
    private record AeroFlightDeckReadout(
            PortableEngineReadout engine,
            VelocityReadout velocity,
            GimbalReadout gimbal,
            AltitudeReadout altitude,
            DockingReadout docking,
            SteeringReadout steering,
            LaserReadout laser,
            OpticalReadout optical,
            NavigationReadout navigation,
            HotAirBurnerReadout liftEmitter,
            ContraptionInfoReadout contraption,
            LinkedTypewriterReadout typewriter,
            HeadingReadout heading,
            StatsDisplaySettings.VehiclePreset effectivePreset,
            int boundSources,
            int liveSources,
            StateInfo state,
            String subTitle,
            String deckLine,
            String footerText) {}

    /**
     * Wraps a deck snapshot with the director's mode, order, range and footer text.
     */
    private record AerolineDirectorReadout(
            AeroFlightDeckReadout deck,
            String modeLabel,
            String subtitle,
            String orderText,
            String footerText,
            String rangeText,
            StateInfo state) {}

    /**
     * The four values that are blended between ticks: pitch, bank, trim and plan.
     */
    private record AerolineAnimatedFrame(
            float pitch,
            float bank,
            float trimNorm,
            float planNorm) {}

    /**
     * Mutable per-panel animation memory. It holds the last two captured frames and whether the
     * gimbal was live at each one.
     */
    private static final class AerolineAnimationState {
        /**
         * Starts at Long.MIN_VALUE so the first game time seen never counts as a repeat.
         */
        private long lastTick = Long.MIN_VALUE;
        private boolean initialized;
        private boolean previousLive;
        private boolean currentLive;

        private float previousPitch;
        private float currentPitch;
        private float previousBank;
        private float currentBank;
        private float previousTrimNorm;
        private float currentTrimNorm;
        private float previousPlanNorm;
        private float currentPlanNorm;

        /**
         * Runs at most once per game tick. A second call in the same tick returns early; otherwise
         * it would copy current into previous and leave nothing to interpolate. The first call
         * seeds both frames with the same values.
         */
        private void capture(AeroFlightDeckReadout readout, long gameTime) {
            if (lastTick == gameTime) {
                return;
            }

            AerolineAnimatedFrame frame = captureAerolineFrame(readout);
            boolean live = readout.gimbal() != null;
            if (!initialized) {
                previousPitch = frame.pitch();
                currentPitch = frame.pitch();
                previousBank = frame.bank();
                currentBank = frame.bank();
                previousTrimNorm = frame.trimNorm();
                currentTrimNorm = frame.trimNorm();
                previousPlanNorm = frame.planNorm();
                currentPlanNorm = frame.planNorm();
                previousLive = live;
                currentLive = live;
                lastTick = gameTime;
                initialized = true;
                return;
            }

            // A change in gimbal liveness or a large plan jump snaps to the new frame instead of interpolating.
            boolean snap = live != currentLive || Math.abs(currentPlanNorm - frame.planNorm()) > 1.1F;
            // Without a snap, the old current frame becomes previous, which gives a one-tick lag
            // to blend across. With a snap, both ends equal the new frame, so sample returns it
            // unchanged.
            previousPitch = snap ? frame.pitch() : currentPitch;
            currentPitch = frame.pitch();
            previousBank = snap ? frame.bank() : currentBank;
            currentBank = frame.bank();
            previousTrimNorm = snap ? frame.trimNorm() : currentTrimNorm;
            currentTrimNorm = frame.trimNorm();
            previousPlanNorm = snap ? frame.planNorm() : currentPlanNorm;
            currentPlanNorm = frame.planNorm();
            // Liveness shifts the same way as the values, so sample can require both ends to be
            // live.
            previousLive = currentLive;
            currentLive = live;
            lastTick = gameTime;
        }

        /**
         * Returns the current frame as-is before the first capture or when either end lacks a live
         * gimbal. Otherwise it clamps alpha to 0..1 and blends each value. With alpha 0.25 and
         * pitch moving from 10 to 20, the pitch is 12.5.
         */
        private AerolineAnimatedFrame sample(float alpha) {
            if (!initialized || !currentLive || !previousLive) {
                return new AerolineAnimatedFrame(currentPitch, currentBank, currentTrimNorm, currentPlanNorm);
            }
            float clamped = Mth.clamp(alpha, 0.0F, 1.0F);
            return new AerolineAnimatedFrame(
                    Mth.lerp(clamped, previousPitch, currentPitch),
                    Mth.lerp(clamped, previousBank, currentBank),
                    Mth.lerp(clamped, previousTrimNorm, currentTrimNorm),
                    Mth.lerp(clamped, previousPlanNorm, currentPlanNorm));
        }
    }

}
