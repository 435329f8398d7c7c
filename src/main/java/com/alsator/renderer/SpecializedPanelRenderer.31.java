/*
 * Turns the data channels of a selected stats source into typed readout records for specialized
 * display panels, with one resolver per kind of device: gimbal, altimeter, docking connector,
 * hot-air or multi-gas emitter, contraption forces, steering wheel, laser and optical sensor. Each
 * resolver looks up its channels on a SourceSelection through findMetric. It returns null when
 * none of its key channels are present, meaning the source carries no data for that device.
 * Otherwise it fills gaps with zero or with figures derived from other channels. Flags arrive as
 * float channels and count as true only above 0.5, and every readout ends with a StateInfo built
 * by the matching describe method from the values already resolved.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * NeoForge's OnlyIn marks this class as client-side only, so code that also runs on a dedicated
 * server must not reference it.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Resolved altimeter values. heightRate stays zero unless the world height channel holds at
     * least two samples, and each missing channel contributes zero rather than leaving the record
     * unbuilt.
     */
    private record AltitudeReadout(
        float worldHeight,
        float normalizedHeight,
        float lowBandHeight,
        float highBandHeight,
        float airPressure,
        float signal,
        float heightRate,
        StateInfo state
    ) {
    }

    /**
     * Docking connector snapshot. The five flags are thresholded from float channels, and
     * stateText has its "State: " prefix removed. sublevelText and positionText keep their full
     * labels, so an absent channel shows as "Sublevel: --" or "Position: --".
     */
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
        StateInfo state
    ) {
    }

    /**
     * Steering wheel snapshot. commandAngle holds the pending target, which falls back to the
     * target angle, which in turn falls back to the current angle.
     */
    private record SteeringReadout(
        float angle,
        float targetAngle,
        float commandAngle,
        float generatedSpeed,
        float logicalSpeed,
        boolean held,
        boolean inUse,
        StateInfo state
    ) {
        /**
         * Gives the angle span a gauge should cover: the largest magnitude among the three angles,
         * but never less than 45. For example, angle -60, target 10 and command 20 give 60, while
         * all three under 45 give exactly 45.
         */
        private float maxAngle() {
            return Math.max(45.0F, Math.max(Math.abs(this.angle), Math.max(Math.abs(this.targetAngle), Math.abs(this.commandAngle))));
        }

        /**
         * Held takes priority over in-use, so a wheel that is both held and reserved reports the
         * hands-on line.
         */
        private String activityLine() {
            if (this.held) {
                return "Operator hands on wheel";
            }
            if (this.inUse) {
                return "Wheel is reserved for helm control";
            }
            return "Wheel is waiting for pilot input";
        }
    }

    /**
     * Laser snapshot. powered may be derived from currentPower when no powered channel exists.
     */
    private record LaserReadout(
        float currentPower,
        float closestHitDistance,
        boolean hitPresent,
        boolean powered,
        StateInfo state
    ) {
    }

    /**
     * Optical sensor snapshot. blockName is the hit block label with its "Block: " prefix removed,
     * or "--" when that channel is absent.
     */
    private record OpticalReadout(
        float rayDistance,
        float hitDistance,
        boolean hitPresent,
        boolean powered,
        String blockName,
        StateInfo state
    ) {
    }

    /**
     * Mutable holder for one chosen source. Its fields are assigned directly by callers. Only the
     * two collections start out initialised, as empty containers, so entries can be added without
     * a null check.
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
         * Further selections grouped under this one. The list starts empty, not null.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * Per-type aero selections. LinkedHashMap keeps them in insertion order when iterated, so
         * the first type added is visited first.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Builds a gimbal readout only when an X or Z angle channel exists. The missing one of the
     * pair reads as zero.
     */
    private static GimbalReadout resolveGimbalReadout(SourceSelection source) {
        DataChannel degX = findMetric(source, "x_angle", "X Angle");
        DataChannel degZ = findMetric(source, "z_angle", "Z Angle");
        if (degX == null && degZ == null) {
            return null;
        }

        float angleX = valueOr(degX, 0.0F);
        float angleZ = valueOr(degZ, 0.0F);
        DataChannel pitch = findMetric(source, "attitude_pitch", "Attitude Pitch");
        DataChannel bank = findMetric(source, "attitude_bank", "Attitude Bank");
        DataChannel yaw = findMetric(source, "attitude_yaw", "Attitude Yaw");
        DataChannel forwardX = findMetric(source, "forward_x", "Forward X");
        DataChannel forwardZ = findMetric(source, "forward_z", "Forward Z");
        DataChannel headingSource = findMetric(source, "heading_source", "Heading Source");
        DataChannel headingConfidence = findMetric(source, "heading_confidence", "Heading Confidence");
        // Optional attitude and forward-vector values become NaN when their channel is absent,
        // which keeps "no data" apart from a genuine zero. A present pitch or bank channel falls
        // back to the raw X or Z angle instead.
        float pitchDeg = pitch != null ? valueOr(pitch, angleX) : Float.NaN;
        float bankDeg = bank != null ? valueOr(bank, angleZ) : Float.NaN;
        float yawDeg = yaw != null ? valueOr(yaw, 0.0F) : Float.NaN;
        float forward = forwardX != null ? valueOr(forwardX, 0.0F) : Float.NaN;
        float right = forwardZ != null ? valueOr(forwardZ, 0.0F) : Float.NaN;
        // With no heading_source channel the label defaults to "Body +Z" after the prefix is
        // stripped.
        String headingSourceLabel = stripPrefix(labelOr(headingSource, "Heading Source: Body +Z"), "Heading Source: ");
        // Confidence comes from its own channel when present, otherwise from the heading_source
        // channel's value, and otherwise zero.
        float headingConfidenceValue = valueOr(headingConfidence != null ? headingConfidence : headingSource, 0.0F);
        return new GimbalReadout(
            angleX,
            angleZ,
            pitchDeg,
            bankDeg,
            yawDeg,
            forward,
            right,
            headingSourceLabel,
            headingConfidenceValue,
            valueOr(findMetric(source, "power_down", "Power Down"), 0.0F),
            valueOr(findMetric(source, "power_up", "Power Up"), 0.0F),
            valueOr(findMetric(source, "power_north", "Power North"), 0.0F),
            valueOr(findMetric(source, "power_south", "Power South"), 0.0F),
            valueOr(findMetric(source, "power_west", "Power West"), 0.0F),
            valueOr(findMetric(source, "power_east", "Power East"), 0.0F),
            describeGimbalState(angleX, angleZ)
        );
    }

    /**
     * Returns null only when all six altimeter channels are missing. Any single one is enough to
     * produce a readout, with the rest reading zero.
     */
    private static AltitudeReadout resolveAltitudeReadout(SourceSelection source) {
        DataChannel worldHeight = findMetric(source, "world_height", "World Height");
        DataChannel normalizedHeight = findMetric(source, "normalized_height", "Normalized Height");
        DataChannel bandMinHeight = findMetric(source, "band_min_height", "Band Min Height");
        DataChannel bandMaxHeight = findMetric(source, "band_max_height", "Band Max Height");
        DataChannel airPressure = findMetric(source, "air_pressure", "Air Pressure");
        DataChannel signal = findMetric(source, "signal", "Signal");
        if (worldHeight == null && normalizedHeight == null && bandMinHeight == null && bandMaxHeight == null && airPressure == null && signal == null) {
            return null;
        }

        float pressure = valueOr(airPressure, 0.0F);
        // The vertical rate is read from the world height store only once it holds two or more
        // samples. With fewer samples, or with no world height channel, the readout reports a rate
        // of zero.
        float velocity = worldHeight != null && worldHeight.getStore().getSampleCount() >= 2
            ? worldHeight.getStore().getRateOfChange()
            : 0.0F;
        return new AltitudeReadout(
            valueOr(worldHeight, 0.0F),
            valueOr(normalizedHeight, 0.0F),
            valueOr(bandMinHeight, 0.0F),
            valueOr(bandMaxHeight, 0.0F),
            pressure,
            valueOr(signal, 0.0F),
            velocity,
            describeAltitudeState(pressure)
        );
    }

    /**
     * The null check covers nine channels but not pair_x, pair_y or pair_z, so a source exposing
     * only pair coordinates yields null.
     */
    private static DockingReadout resolveDockingReadout(SourceSelection source) {
        DataChannel paired = findMetric(source, "paired", "Paired");
        DataChannel locked = findMetric(source, "locked", "Locked");
        DataChannel pairLoaded = findMetric(source, "pair_loaded", "Pair Loaded");
        DataChannel extended = findMetric(source, "extended", "Extended");
        DataChannel powered = findMetric(source, "powered", "Powered");
        DataChannel pairDistance = findMetric(source, "closest_pair_distance", "Closest Pair Distance");
        DataChannel stateChannel = findMetric(source, "connector_state", "State");
        DataChannel pairSublevel = findMetric(source, "pair_sublevel", "Sublevel");
        DataChannel pairPosition = findMetric(source, "pair_position", "Position");
        if (paired == null && locked == null && pairLoaded == null && extended == null && powered == null && pairDistance == null && stateChannel == null && pairSublevel == null && pairPosition == null) {
            return null;
        }

        // Flags are true only for values strictly above 0.5. A missing channel or a value of
        // exactly 0.5 gives false.
        boolean isPaired = valueOr(paired, 0.0F) > 0.5F;
        boolean loaded = valueOr(pairLoaded, 0.0F) > 0.5F;
        boolean isLocked = valueOr(locked, 0.0F) > 0.5F;
        boolean isExtended = valueOr(extended, 0.0F) > 0.5F;
        boolean isPowered = valueOr(powered, 0.0F) > 0.5F;
        // The stripped state text is passed to describeDockingState along with the flags, so that
        // text and the five booleans must be resolved before the record is built.
        String stateLabel = stripPrefix(labelOr(stateChannel, "State: --"), "State: ");
        return new DockingReadout(
            isPaired,
            loaded,
            isLocked,
            isExtended,
            isPowered,
            valueOr(pairDistance, 0.0F),
            stateLabel,
            valueOr(findMetric(source, "pair_x", "Pair X"), 0.0F),
            valueOr(findMetric(source, "pair_y", "Pair Y"), 0.0F),
            valueOr(findMetric(source, "pair_z", "Pair Z"), 0.0F),
            labelOr(pairSublevel, "Sublevel: --"),
            labelOr(pairPosition, "Position: --"),
            describeDockingState(stateLabel, isPowered, isPaired, loaded, isLocked, isExtended)
        );
    }

    /**
     * Shared by hot-air burners and multi-gas emitters. It returns null only when all fourteen
     * emitter channels are absent.
     */
    private static HotAirBurnerReadout resolveHotAirBurnerReadout(SourceSelection source) {
        DataChannel signalStrength = findMetric(source, "signal_strength", "Signal Strength");
        DataChannel gasOutput = findMetric(source, "gas_output", "Gas Output");
        DataChannel targetVolume = findMetric(source, "gas_target_volume", "Target Volume");
        DataChannel capacityVolume = findMetric(source, "gas_capacity_volume", "Capacity");
        DataChannel outputPct = findMetric(source, "output_pct", "Output %");
        DataChannel powered = findMetric(source, "powered", "Powered");
        DataChannel canOutput = findMetric(source, "can_output", "Can Output");
        DataChannel predictedFillPct = findMetric(source, "predicted_pct", "Predicted Fill %");
        DataChannel emitterEfficiency = findMetric(source, "emitter_efficiency", "Emitter Efficiency");
        DataChannel gasType = findMetric(source, "gas_type", "Gas");
        DataChannel balloonPresent = findMetric(source, "balloon_present", "Balloon Attached");
        DataChannel balloonFillPct = findMetric(source, "balloon_fill_pct", "Balloon Fill %");
        DataChannel balloonTargetPct = findMetric(source, "balloon_target_pct", "Balloon Target %");
        DataChannel balloonLift = findMetric(source, "balloon_lift", "Balloon Lift");
        // Every channel counts here, including balloon-only ones, so a source reporting just
        // balloon data still produces an emitter readout.
        if (signalStrength == null && gasOutput == null && targetVolume == null
            && capacityVolume == null && outputPct == null && powered == null
            && canOutput == null && predictedFillPct == null && emitterEfficiency == null
            && gasType == null && balloonPresent == null && balloonFillPct == null
            && balloonTargetPct == null && balloonLift == null) {
            return null;
        }

        float signalStrengthValue = valueOr(signalStrength, 0.0F);
        float gasOutputValue = valueOr(gasOutput, 0.0F);
        float targetVolumeValue = valueOr(targetVolume, 0.0F);
        float capacityVolumeValue = valueOr(capacityVolume, 0.0F);
        float outputPctValue = valueOr(outputPct, 0.0F);
        // Without a powered channel, power is inferred from signal strength. For example, a signal
        // of 3 gives powered true, while a signal of 0.5 or less gives false.
        boolean poweredValue = valueOr(powered, signalStrengthValue) > 0.5F;
        boolean canOutputValue = valueOr(canOutput, 0.0F) > 0.5F;
        boolean balloonPresentValue = valueOr(balloonPresent, 0.0F) > 0.5F;
        float balloonFillPctValue = valueOr(balloonFillPct, 0.0F);
        float balloonTargetPctValue = valueOr(balloonTargetPct, 0.0F);
        float predictedFillPctValue = valueOr(predictedFillPct, 0.0F);
        float balloonLiftValue = valueOr(balloonLift, 0.0F);
        float emitterEfficiencyValue = valueOr(emitterEfficiency, 0.0F);
        // An absent gas channel yields the text "--".
        String gasLabel = stripPrefix(labelOr(gasType, "Gas: --"), "Gas: ");

        return new HotAirBurnerReadout(
            gasLabel,
            signalStrengthValue,
            gasOutputValue,
            targetVolumeValue,
            capacityVolumeValue,
            poweredValue,
            canOutputValue,
            balloonPresentValue,
            balloonFillPctValue,
            balloonTargetPctValue,
            predictedFillPctValue,
            balloonLiftValue,
            outputPctValue,
            emitterEfficiencyValue,
            describeHotAirBurnerState(poweredValue, canOutputValue, balloonPresentValue, outputPctValue, balloonFillPctValue, balloonTargetPctValue, balloonLiftValue)
        );
    }

    /**
     * findMetric is given an id followed by one or more labels here, so a channel can be matched
     * under several names, such as "Propulsion Force" or "Propulsion (pN)".
     */
    private static ContraptionInfoReadout resolveContraptionInfoReadout(SourceSelection source) {
        DataChannel propulsion = findMetric(source, "propulsion", "Propulsion Force", "Propulsion (pN)");
        DataChannel gravity = findMetric(source, "gravity", "Weight Load", "Gravity (pN)");
        DataChannel drag = findMetric(source, "drag", "Drag Force", "Drag (pN)");
        DataChannel levitation = findMetric(source, "levitation", "Levitation Force", "Levitation (pN)");
        DataChannel balloonLift = findMetric(source, "balloon_lift", "Balloon Buoyancy", "Balloon Lift (pN)");
        DataChannel lift = findMetric(source, "lift", "Aerodynamic Lift", "Lift (pN)");
        DataChannel magneticForce = findMetric(source, "magnetic_force", "Magnetic Force", "Magnetic Force (pN)");
        DataChannel otherForce = findMetric(source, "other_force", "Other Force");
        DataChannel support = findMetric(source, "support", "Support Force");
        DataChannel forwardThrust = findMetric(source, "forward_thrust", "Forward Thrust");
        DataChannel verticalMargin = findMetric(source, "vertical_margin", "Net Vertical");
        DataChannel forwardMargin = findMetric(source, "forward_margin", "Forward Margin");
        DataChannel reverseForce = findMetric(source, "reverse_force", "Braking Force");
        DataChannel downforce = findMetric(source, "downforce", "Downforce");
        DataChannel propulsionSupport = findMetric(source, "propulsion_support", "Prop Support");
        DataChannel levitationSupport = findMetric(source, "levitation_support", "Levitation Support");
        DataChannel balloonSupport = findMetric(source, "balloon_support", "Balloon Support");
        DataChannel aeroSupport = findMetric(source, "aero_support", "Aero Support");
        DataChannel magneticSupport = findMetric(source, "magnetic_support", "Magnetic Support");
        DataChannel otherSupport = findMetric(source, "other_support", "Other Support");
        DataChannel axisMode = findMetric(source, "axis_mode", "Axis");
        DataChannel directionalCoverage = findMetric(source, "directional_coverage", "Directional Share");
        DataChannel totalMass = findMetric(source, "total_mass", "Contraption Mass", "Total Mass (kpg)");
        // Only the fifteen force and mass channels decide whether a readout exists. The per-source
        // support channels, axis mode and directional coverage alone never produce one.
        if (propulsion == null && gravity == null && drag == null && levitation == null && balloonLift == null
            && lift == null && magneticForce == null && otherForce == null && support == null && forwardThrust == null
            && verticalMargin == null && forwardMargin == null && reverseForce == null && downforce == null
            && totalMass == null) {
            return null;
        }

        float propulsionValue = valueOr(propulsion, 0.0F);
        float gravityValue = valueOr(gravity, 0.0F);
        float dragValue = valueOr(drag, 0.0F);
        float levitationValue = valueOr(levitation, 0.0F);
        float balloonLiftValue = valueOr(balloonLift, 0.0F);
        float liftValue = valueOr(lift, 0.0F);
        float magneticForceValue = valueOr(magneticForce, 0.0F);
        float otherForceValue = valueOr(otherForce, 0.0F);
        // Several totals fall back to figures built from the raw forces. For example, levitation
        // 200, balloon 50 and lift 30 give support 280 when no support channel exists. Magnetic
        // force is not part of that sum.
        float supportValue = valueOr(support, levitationValue + balloonLiftValue + liftValue);
        float forwardThrustValue = valueOr(forwardThrust, propulsionValue);
        // The margins fall back to differences. Support 280 against gravity 300 gives a vertical
        // margin of -20. Thrust, which defaults to propulsion, minus drag gives the forward
        // margin, and braking force defaults to drag.
        float verticalMarginValue = valueOr(verticalMargin, supportValue - gravityValue);
        float forwardMarginValue = valueOr(forwardMargin, forwardThrustValue - dragValue);
        float reverseForceValue = valueOr(reverseForce, dragValue);
        float downforceValue = valueOr(downforce, 0.0F);
        float propulsionSupportValue = valueOr(propulsionSupport, 0.0F);
        // The support breakdown for levitation, balloon and aero defaults to the matching raw
        // force. Propulsion, magnetic and other support default to zero.
        float levitationSupportValue = valueOr(levitationSupport, levitationValue);
        float balloonSupportValue = valueOr(balloonSupport, balloonLiftValue);
        float aeroSupportValue = valueOr(aeroSupport, liftValue);
        float magneticSupportValue = valueOr(magneticSupport, 0.0F);
        float otherSupportValue = valueOr(otherSupport, 0.0F);
        float totalMassValue = valueOr(totalMass, 0.0F);
        // Coverage defaults to 100, so a missing channel counts as full coverage. The state check
        // later treats 99.5 or more as complete.
        float directionalCoverageValue = valueOr(directionalCoverage, 100.0F);
        String axisModeValue = stripPrefix(labelOr(axisMode, "Axis: LEGACY"), "Axis: ");
        // Axis confidence reads the axis channel's value. Without that channel, it is 0 in the
        // LEGACY default mode and 100 otherwise.
        float axisConfidenceValue = valueOr(axisMode, "LEGACY".equals(axisModeValue) ? 0.0F : 100.0F);
        // When no heading_source channel exists, the heading label falls back to the axis mode
        // text. For example, axis mode "LEGACY" shows as heading "LEGACY".
        String headingSourceLabel = stripPrefix(
            labelOr(findMetric(source, "heading_source", "Heading Source"), "Heading Source: " + axisModeValue),
            "Heading Source: "
        );

        // The state description receives two booleans: whether directional coverage is complete,
        // and whether the axis mode is anything other than "UNRESOLVED".
        return new ContraptionInfoReadout(
            propulsionValue, gravityValue, dragValue, levitationValue, balloonLiftValue, liftValue, magneticForceValue,
            otherForceValue, supportValue, forwardThrustValue, verticalMarginValue,
            forwardMarginValue, reverseForceValue, downforceValue, propulsionSupportValue,
            levitationSupportValue, balloonSupportValue, aeroSupportValue, magneticSupportValue,
            otherSupportValue, totalMassValue, axisModeValue, axisConfidenceValue, headingSourceLabel,
            describeContraptionInfoState(
                gravityValue,
                supportValue,
                verticalMarginValue,
                forwardThrustValue,
                forwardMarginValue,
                reverseForceValue,
                magneticForceValue,
                totalMassValue,
                directionalCoverageValue >= 99.5F,
                !"UNRESOLVED".equals(axisModeValue)
            )
        );
    }

    /**
     * Picks the single emitter to show when both a hot-air burner and a multi-gas emitter may be
     * present. A null side simply yields the other side, and two nulls yield null.
     */
    private static HotAirBurnerReadout chooseLiftEmitterReadout(HotAirBurnerReadout hotAirBurner,
                                                               HotAirBurnerReadout multiGasEmitter) {
        if (hotAirBurner == null) {
            return multiGasEmitter;
        }
        if (multiGasEmitter == null) {
            return hotAirBurner;
        }
        // The comparison is strict, so equal scores keep the hot-air burner.
        return liftEmitterScore(multiGasEmitter) > liftEmitterScore(hotAirBurner) ? multiGasEmitter : hotAirBurner;
    }

    // Ranks emitters: output capability first, then power and balloon, then raw lift and gas figures.
    private static float liftEmitterScore(HotAirBurnerReadout readout) {
        // A null readout scores -1, below any real readout, since every term added below is a
        // bonus or a figure that defaults to zero when absent. chooseLiftEmitterReadout never
        // reaches this branch, because it handles nulls before scoring.
        if (readout == null) {
            return -1.0F;
        }
        // The flag bonuses of 100, 25 and 10 usually dominate, and the raw figures break ties
        // between similar emitters. For example, an emitter that can output and is powered, has no
        // balloon, gas output 2, target 40 and capacity 100 scores 100 + 25 + 2 + 10 + 10 = 147.
        float score = 0.0F;
        if (readout.canOutput()) {
            score += 100.0F;
        }
        if (readout.powered()) {
            score += 25.0F;
        }
        if (readout.balloonPresent()) {
            score += 10.0F;
        }
        score += readout.balloonLift();
        score += readout.gasOutput();
        score += readout.targetVolume() * 0.25F;
        score += readout.capacityVolume() * 0.1F;
        return score;
    }

    /**
     * Returns null only when all seven steering channels are missing.
     */
    private static SteeringReadout resolveSteeringReadout(SourceSelection source) {
        DataChannel angle = findMetric(source, "angle", "Angle");
        DataChannel targetAngle = findMetric(source, "target_angle", "Target");
        DataChannel pendingTarget = findMetric(source, "pending_target", "Pending Target");
        DataChannel generatedSpeed = findMetric(source, "generated_speed", "Generated Speed");
        DataChannel logicalSpeed = findMetric(source, "logical_speed", "Logical Speed");
        DataChannel held = findMetric(source, "held", "Held");
        DataChannel inUse = findMetric(source, "in_use", "In Use");
        if (angle == null && targetAngle == null && pendingTarget == null && generatedSpeed == null && logicalSpeed == null && held == null && inUse == null) {
            return null;
        }

        float angleValue = valueOr(angle, 0.0F);
        // Targets fall back in a chain: a missing target equals the current angle, and a missing
        // pending target equals the resolved target. A wheel reporting only its angle therefore
        // shows no difference between its angles.
        float targetValue = valueOr(targetAngle, angleValue);
        float pendingValue = valueOr(pendingTarget, targetValue);
        float generatedSpeedValue = valueOr(generatedSpeed, 0.0F);
        float logicalSpeedValue = valueOr(logicalSpeed, 0.0F);
        // Held and in-use are thresholded above 0.5, and both default to false.
        boolean heldValue = valueOr(held, 0.0F) > 0.5F;
        boolean inUseValue = valueOr(inUse, 0.0F) > 0.5F;
        return new SteeringReadout(
            angleValue,
            targetValue,
            pendingValue,
            generatedSpeedValue,
            logicalSpeedValue,
            heldValue,
            inUseValue,
            describeSteeringState(angleValue, targetValue, pendingValue, generatedSpeedValue, logicalSpeedValue, heldValue, inUseValue)
        );
    }

    /**
     * Any one of the four laser channels is enough to build a readout.
     */
    private static LaserReadout resolveLaserReadout(SourceSelection source) {
        DataChannel currentPower = findMetric(source, "current_power", "Current Power");
        DataChannel hitDistance = findMetric(source, "closest_hit_distance", "Closest Hit Distance");
        DataChannel hitPresent = findMetric(source, "hit_present", "Hit Present");
        DataChannel powered = findMetric(source, "powered", "Powered");
        if (currentPower == null && hitDistance == null && hitPresent == null && powered == null) {
            return null;
        }

        float currentPowerValue = valueOr(currentPower, 0.0F);
        boolean hitPresentValue = valueOr(hitPresent, 0.0F) > 0.5F;
        // With no powered channel, any current power above 0.5 counts as powered.
        boolean poweredValue = valueOr(powered, currentPowerValue) > 0.5F;
        float hitDistanceValue = valueOr(hitDistance, 0.0F);
        return new LaserReadout(currentPowerValue, hitDistanceValue, hitPresentValue, poweredValue, describeLaserState(poweredValue, hitPresentValue, currentPowerValue));
    }

    /**
     * Returns null only when all five optical channels are missing.
     */
    private static OpticalReadout resolveOpticalReadout(SourceSelection source) {
        DataChannel rayDistance = findMetric(source, "ray_distance", "Ray Distance");
        DataChannel hitDistance = findMetric(source, "hit_block_distance", "Hit Distance");
        DataChannel hitPresent = findMetric(source, "hit_present", "Hit Present");
        DataChannel powered = findMetric(source, "powered", "Powered");
        DataChannel hitBlock = findMetric(source, "hit_block", "Block");
        if (rayDistance == null && hitDistance == null && hitPresent == null && powered == null && hitBlock == null) {
            return null;
        }

        boolean hitPresentValue = valueOr(hitPresent, 0.0F) > 0.5F;
        // Unlike the laser resolver, a missing powered channel here always reads as unpowered,
        // with no inference from other channels.
        boolean poweredValue = valueOr(powered, 0.0F) > 0.5F;
        String hitBlockValue = labelOr(hitBlock, "Block: --");
        return new OpticalReadout(
            valueOr(rayDistance, 0.0F),
            valueOr(hitDistance, 0.0F),
            hitPresentValue,
            poweredValue,
            stripPrefix(hitBlockValue, "Block: "),
            describeOpticalState(poweredValue, hitPresentValue)
        );
    }

}
