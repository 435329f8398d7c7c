/*
 * Turns one snapshot of optional flight-deck sensor readouts into short strings, ARGB colors and
 * normalized floats for a director panel. Every helper takes an AeroFlightDeckReadout whose sensor
 * fields may each be null. It checks those fields in a fixed priority order and falls back to
 * "--", a neutral phrase, zero or theme.dim when nothing applies. The pinned text builders are
 * built on the smaller aero value helpers, and aeroPlanAngle feeds the course text, the plan cue
 * and the animated frame. No state is kept between calls, so every result is recomputed from the
 * record passed in.
 */
package com.alsator.renderer;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * With this annotation the class is stripped outside the client distribution, so only client-side
 * code may reference it.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Immutable bundle of every readout the panel can show. Any sensor field may be null when that
     * feed is absent, and every helper below guards against that. boundSources and liveSources
     * count feeds; the status line prints them as "live of bound".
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
        String footerText
    ) {}

    /**
     * Adds director-level text on top of a deck snapshot; the range banner reads only its deck.
     */
    private record AerolineDirectorReadout(
        AeroFlightDeckReadout deck,
        String modeLabel,
        String subtitle,
        String orderText,
        String footerText,
        String rangeText,
        StateInfo state
    ) {}

    /**
     * Per-frame animation inputs: pitch and bank in deck degrees, trimNorm from aeroTrimCue in
     * [-1, 1], and planNorm, which is the plan angle divided by 90 and clamped to [-1, 1].
     */
    private record AerolineAnimatedFrame(float pitch, float bank, float trimNorm, float planNorm) {}

    /**
     * Angles within 5 degrees either way count as on course, and a positive angle means right.
     * Example: -12.4 gives "Left " plus formatDeckAngle(12.4), while 4.9 gives "Hold line".
     */
    private static String buildPinnedAeroCourseValue(AeroFlightDeckReadout readout) {
        float aeroPlanAngle = aeroPlanAngle(readout);
        if (Math.abs(aeroPlanAngle) <= 5.0F) {
            return "Hold line";
        }
        return (aeroPlanAngle > 0.0F ? "Right " : "Left ") + formatDeckAngle(Math.abs(aeroPlanAngle));
    }

    /**
     * The engine state label is used only once a velocity readout exists; without velocity the
     * engine is ignored.
     */
    private static String buildPinnedAeroSpeedDetail(AeroFlightDeckReadout readout) {
        if (readout.velocity == null) {
            return "Waiting on motion";
        }
        if (readout.engine == null) {
            return "Forward motion";
        }
        return sentenceCase(readout.engine.state().label);
    }

    /**
     * Checks run in priority order and the first match wins: missing heading, missing gimbal,
     * navigation target, docking pair beyond 0.01, laser hit, optical hit, then the feed count. A
     * navigation target therefore hides docking and sensor contacts even when they are present.
     */
    private static String buildPinnedAerolineStatusLine(AeroFlightDeckReadout readout) {
        if (readout.heading() == null || !readout.heading().hasForwardVector()) {
            return "Heading feed offline";
        }
        if (readout.gimbal() == null) {
            return "Velocity heading fallback active";
        }
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return "Target " + formatCompact(readout.navigation().distanceToTarget()) + " \u2022 " + aeroSpeedRateSummary(readout);
        }
        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F) {
            return "Dock " + formatCompact(readout.docking().closestPairDistance()) + " away";
        }
        if (readout.laser() != null && readout.laser().hitPresent()) {
            return "Laser contact " + formatCompact(readout.laser().closestHitDistance()) + " ahead";
        }
        if (readout.optical() != null && readout.optical().hitPresent()) {
            // The block name is cut to 18 characters before sentence casing, so long names cannot
            // push the distance off the line.
            return sentenceCase(truncate(readout.optical().blockName(), 18)) + " " + formatCompact(readout.optical().hitDistance()) + " away";
        }
        // With zero bound feeds this prompts for binding instead of printing "0 of 0 feeds live".
        if (readout.boundSources() <= 0) {
            return "Bind guidance feeds to arm the director";
        }
        return readout.liveSources() + " of " + readout.boundSources() + " feeds live";
    }

    /**
     * Falls back from target distance, to a docking phrase, to the heading order text.
     */
    private static String buildPinnedAerolineCourseDetail(AeroFlightDeckReadout readout) {
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return "Target " + formatCompact(readout.navigation().distanceToTarget()) + " away";
        }
        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F) {
            return "Dock approach";
        }
        return sentenceCase(buildAerolineHeadingOrder(readout));
    }

    /**
     * The "--" placeholder is returned bare so no unit is glued onto it; otherwise "Y" is
     * appended, so "64" becomes "64Y".
     */
    private static String buildPinnedAerolineAltitudeValue(AeroFlightDeckReadout readout) {
        String s = aeroAltitudeValue(readout);
        return "--".equals(s) ? s : s + "Y";
    }

    private static String buildPinnedAerolineAltitudeDetail(AeroFlightDeckReadout readout) {
        if (readout.altitude() != null) {
            return "Band " + formatCoordinate(readout.altitude().lowBandHeight()) + ".." + formatCoordinate(readout.altitude().highBandHeight()) + "Y";
        }
        return "Waiting on altitude";
    }

    /**
     * Same placeholder rule as the altitude value, appending " b/s" instead.
     */
    private static String buildPinnedAerolineClimbValue(AeroFlightDeckReadout readout) {
        String s = aeroVerticalVelocityValue(readout);
        return "--".equals(s) ? s : s + " b/s";
    }

    /**
     * Live force data takes precedence over the altitude height rate.
     */
    private static String buildPinnedAerolineClimbDetail(AeroFlightDeckReadout readout) {
        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            return sentenceCase(buildAerolineVerticalOrder(readout));
        }
        if (readout.altitude() != null) {
            return "Height rate " + aeroHeightRateValue(readout);
        }
        return "No lift data";
    }

    /**
     * Uses the same source priority as the status line but without the heading and gimbal checks;
     * only the navigation case adds the range trend.
     */
    private static String buildPinnedAerolineRangeBanner(AerolineDirectorReadout readout) {
        AeroFlightDeckReadout readout1 = readout.deck();
        if (readout1.navigation() != null && readout1.navigation().hasTarget()) {
            return "Range " + formatCompact(readout1.navigation().distanceToTarget()) + " \u2022 " + aeroRangeTrendText(readout1);
        }
        if (readout1.docking() != null && readout1.docking().closestPairDistance() > 0.01F) {
            return "Dock " + formatCompact(readout1.docking().closestPairDistance());
        }
        if (readout1.laser() != null && readout1.laser().hitPresent()) {
            return "Contact " + formatCompact(readout1.laser().closestHitDistance());
        }
        if (readout1.optical() != null && readout1.optical().hitPresent()) {
            return "Contact " + formatCompact(readout1.optical().hitDistance());
        }
        return buildAerolineRangeText(readout1);
    }

    private static String buildPinnedAerolineCueLabel(AeroFlightDeckReadout readout) {
        return sentenceCase(aeroPlanSource(readout));
    }

    /**
     * When no plan angle is available, this shows the heading order text instead of a bare
     * placeholder.
     */
    private static String buildPinnedAerolineCueValue(AeroFlightDeckReadout readout) {
        String s = aeroPlanAngleValue(readout);
        return "--".equals(s) ? sentenceCase(buildAerolineHeadingOrder(readout)) : s;
    }

    /**
     * Lowercases the whole string, then capitalizes only the first character, so "NAV CUE" becomes
     * "Nav cue". Null or empty input gives "". toLowerCase here uses the default locale.
     */
    private static String sentenceCase(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        String s1 = s.toLowerCase();
        return Character.toUpperCase(s1.charAt(0)) + s1.substring(1);
    }

    private static String aeroSpeedValue(AeroFlightDeckReadout readout) {
        if (readout.velocity != null) {
            return formatCompact(aeroActualSpeed(readout));
        }
        return "--";
    }

    /**
     * Horizontal speed is preferred when it is not NaN and exceeds 0.01. Otherwise the magnitude
     * of the axis velocity is used, so purely vertical motion still shows a speed. Example:
     * horizontal 0.0 and axis -3.2 give 3.2. Null velocity gives 0.
     */
    private static float aeroActualSpeed(AeroFlightDeckReadout readout) {
        if (readout.velocity == null) {
            return 0.0F;
        }
        float horizontalVelocity = readout.velocity.horizontalVelocity();
        if (!Float.isNaN(horizontalVelocity) && horizontalVelocity > 0.01F) {
            return horizontalVelocity;
        }
        return Math.abs(readout.velocity.axisVelocity());
    }

    private static String aeroSpeedWithUnits(AeroFlightDeckReadout readout) {
        return readout.velocity != null ? formatBlocksPerSecond(aeroActualSpeed(readout)) : "--";
    }

    /**
     * A deadband of 0.05 reports small changes as holding. A negative delta means the distance is
     * shrinking. Example: -0.8 gives "Closing " plus formatBlocksPerSecond(0.8).
     */
    private static String aeroRangeTrendText(AeroFlightDeckReadout readout) {
        if (readout.navigation == null || !readout.navigation.hasTarget()) {
            return "No range rate";
        }
        float distanceDelta = readout.navigation.distanceDelta();
        if (Math.abs(distanceDelta) < 0.05F) {
            return "Holding 0 b/s";
        }
        return (distanceDelta < 0.0F ? "Closing " : "Opening ") + formatBlocksPerSecond(Math.abs(distanceDelta));
    }

    /**
     * Joins speed and range trend when both exist, shows whichever one exists otherwise, and falls
     * back to the overall state label when neither does.
     */
    private static String aeroSpeedRateSummary(AeroFlightDeckReadout readout) {
        if (readout.velocity != null && readout.navigation != null && readout.navigation.hasTarget()) {
            return "Speed " + aeroSpeedWithUnits(readout) + " \u2022 " + aeroRangeTrendText(readout);
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return aeroRangeTrendText(readout);
        }
        if (readout.velocity != null) {
            return "Speed " + aeroSpeedWithUnits(readout);
        }
        return sentenceCase(readout.state().label);
    }

    /**
     * The color comes from the velocity feed's state, or theme.dim when there is no velocity.
     */
    private static int aeroSpeedColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.velocity != null) {
            return readout.velocity.state().color;
        }
        return theme.dim;
    }

    private static String aeroAltitudeValue(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? formatCoordinate(readout.altitude.worldHeight()) : "--";
    }

    private static int aeroAltitudeColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        return readout.altitude != null ? readout.altitude.state().color : theme.dim;
    }

    /**
     * The value priority is laser hit, optical hit, navigation target, then the optical ray
     * distance when the optical sensor has no hit.
     */
    private static String aeroRangeValue(AeroFlightDeckReadout readout) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return formatCompact(readout.laser.closestHitDistance());
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return formatCompact(readout.optical.hitDistance());
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return formatCompact(readout.navigation.distanceToTarget());
        }
        if (readout.optical != null) {
            return formatCompact(readout.optical.rayDistance());
        }
        return "--";
    }

    /**
     * The color order is laser hit, navigation target, then any optical readout, hit or not.
     */
    private static int aeroRangeColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return readout.laser.state().color;
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().color;
        }
        if (readout.optical != null) {
            return readout.optical.state().color;
        }
        return theme.dim;
    }

    /**
     * Uses the same order as aeroRangeValue, so the label names the source of the number shown.
     */
    private static String aeroRangeLabel(AeroFlightDeckReadout readout) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return "PROX";
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return "OPTIC";
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "NAV DIST";
        }
        if (readout.optical != null) {
            return "SCAN";
        }
        return "RANGE";
    }

    /**
     * An engine gives its state label plus the generated speed formatted as RPM; velocity alone
     * gives only a motion label.
     */
    private static String aeroDriveDetail(AeroFlightDeckReadout readout) {
        if (readout.engine != null) {
            return readout.engine.state().label + " \u2022 " + MetricType.RPM.formatValue(readout.engine.generatedSpeed());
        }
        if (readout.velocity != null) {
            return readout.velocity.state().label + " motion";
        }
        return "No drive telemetry";
    }

    private static String aeroMassValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatMass(readout.contraption.totalMass());
        }
        return "--";
    }

    private static int aeroMassColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? theme.text : theme.dim;
    }

    /**
     * Live contraption force is preferred; balloon lift counts only above 0.01.
     */
    private static String aeroLiftValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatForce(readout.contraption.upwardForce());
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return formatForce(readout.liftEmitter.balloonLift());
        }
        return "--";
    }

    /**
     * With live force data, one fixed color means upward force meets or exceeds gravity and
     * another means it falls short. The emitter state color is used when balloon lift is
     * negligible.
     */
    private static int aeroLiftColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.upwardForce() >= readout.contraption.gravity() ? 0xFFFFAA33 : 0xFFFF8844;
        }
        if (readout.liftEmitter != null) {
            return readout.liftEmitter.balloonLift() > 0.01F ? 0xFFFFAA33 : readout.liftEmitter.state().color;
        }
        return theme.dim;
    }

    /**
     * A "~" prefix marks an estimated rather than measured angle; the same rule applies to bank
     * below.
     */
    private static String aeroPitchValue(AeroFlightDeckReadout readout) {
        return readout.gimbal != null ? (readout.gimbal.estimatedPitch() ? "~" : "") + formatDeckAngle(readout.gimbal.flightDeckPitch()) : "--";
    }

    private static String aeroBankValue(AeroFlightDeckReadout readout) {
        return readout.gimbal != null ? (readout.gimbal.estimatedBank() ? "~" : "") + formatDeckAngle(readout.gimbal.flightDeckBank()) : "--";
    }

    /**
     * Divides the vertical margin by a scale of at least 50, or 18% of gravity when that is
     * larger, then clamps the result to [-1, 1]. Example: gravity 1000 gives a scale of 180, so a
     * margin of 90 gives 0.5 and a margin of -400 gives -1. Gravity 100 gives a scale of 50.
     */
    private static float aeroTrimCue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            float max = Math.max(50.0F, readout.contraption.gravity() * 0.18F);
            return Math.max(-1.0F, Math.min(1.0F, readout.contraption.verticalMargin() / max));
        }
        return 0.0F;
    }

    // Signed angle between the heading's forward vector and the direction to the target.
    private static float aeroPlanAngle(AeroFlightDeckReadout readout) {
        // With a target and a forward vector, the angle is computed here; otherwise the navigation
        // feed's own signedAngle is used. Without a target, the steering target angle beats the
        // current angle, and each is ignored at 0.5 degrees or less.
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            if (readout.heading != null && readout.heading.hasForwardVector()) {
                float targetDx = readout.navigation.targetDx();
                float targetDz = readout.navigation.targetDz();
                float f = targetDx * targetDx + targetDz * targetDz;
                // Below 1e-4 squared length the target is nearly straight above or below, so
                // normalizing is skipped and control falls through to signedAngle.
                if (f > 1.0E-4F) {
                    // Only the target direction is normalized here; the forward vector is used as
                    // given.
                    float invSqrt = Mth.invSqrt(f);
                    float f1 = targetDx * invSqrt;
                    float f2 = targetDz * invSqrt;
                    float forwardX = readout.heading.forwardX();
                    float forwardZ = readout.heading.forwardZ();
                    // The atan2 of the cross and dot products gives a signed angle, and
                    // wrapDegrees folds it into one turn. Example: forward (0, 1) and target (1,
                    // 0) give cross -1 and dot 0, so the angle is -90, shown as "Left" 90.
                    return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(forwardX * f2 - forwardZ * f1, forwardX * f1 + forwardZ * f2)));
                }
            }
            return readout.navigation.signedAngle();
        }
        if (readout.steering != null) {
            if (Math.abs(readout.steering.targetAngle()) > 0.5F) {
                return readout.steering.targetAngle();
            }
            if (Math.abs(readout.steering.angle()) > 0.5F) {
                return readout.steering.angle();
            }
        }
        return 0.0F;
    }

    /**
     * Returns a formatted angle whenever a target or steering readout exists, even if the angle is
     * 0; "--" appears only when neither exists.
     */
    private static String aeroPlanAngleValue(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return formatDeckAngle(aeroPlanAngle(readout));
        }
        if (readout.steering != null) {
            return formatDeckAngle(aeroPlanAngle(readout));
        }
        return "--";
    }

    /**
     * HELM when steering is held or in use, BOW when steering is present but idle, and PLAN when
     * there is no source at all.
     */
    private static String aeroPlanSource(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "NAV CUE";
        }
        if (readout.steering != null && (readout.steering.held() || readout.steering.inUse())) {
            return "HELM CUE";
        }
        if (readout.steering != null) {
            return "BOW CUE";
        }
        return "PLAN CUE";
    }

    private static int aeroPlanColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().color;
        }
        if (readout.steering != null) {
            return readout.steering.state().color;
        }
        return theme.dim;
    }

    /**
     * A missing gimbal yields a level frame of 0 pitch and 0 bank. Example: a plan angle of 135
     * gives 1.5, clamped to 1.
     */
    private static AerolineAnimatedFrame captureAerolineFrame(AeroFlightDeckReadout readout) {
        float f = readout.gimbal != null ? readout.gimbal.flightDeckPitch() : 0.0F;
        float f1 = readout.gimbal != null ? readout.gimbal.flightDeckBank() : 0.0F;
        float aeroTrimCue = aeroTrimCue(readout);
        float clamp = Mth.clamp(aeroPlanAngle(readout) / 90.0F, -1.0F, 1.0F);
        return new AerolineAnimatedFrame(f, f1, aeroTrimCue, clamp);
    }

    /**
     * Docking counts as a lock only when paired or powered and the pair distance exceeds 0.01.
     */
    private static boolean aeroHasTargetLock(AeroFlightDeckReadout readout) {
        return (readout.navigation != null && readout.navigation.hasTarget())
                || (readout.docking != null && (readout.docking.paired() || readout.docking.powered()) && readout.docking.closestPairDistance() > 0.01F)
                || (readout.laser != null && readout.laser.hitPresent())
                || (readout.optical != null && readout.optical.hitPresent());
    }

    /**
     * Sensor contacts come before docking, and docking before navigation. An optical ray distance
     * is the last resort, so this can return a nonzero distance while aeroHasTargetLock is false.
     */
    private static float aeroTargetDistance(AeroFlightDeckReadout readout) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return readout.laser.closestHitDistance();
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return readout.optical.hitDistance();
        }
        if (readout.docking != null && (readout.docking.paired() || readout.docking.powered()) && readout.docking.closestPairDistance() > 0.01F) {
            return readout.docking.closestPairDistance();
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.distanceToTarget();
        }
        if (readout.optical != null) {
            return readout.optical.rayDistance();
        }
        return 0.0F;
    }

    /**
     * normalizedHeight is read as a 0 to 100 figure and mapped to 0 to 1. Example: 75 gives 0.75,
     * and 130 clamps to 1.
     */
    private static float aeroAltitudeNorm(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? Mth.clamp(readout.altitude.normalizedHeight() / 100.0F, 0.0F, 1.0F) : 0.0F;
    }

    private static float aeroVerticalVelocity(AeroFlightDeckReadout readout) {
        return readout.velocity != null ? readout.velocity.axisVelocity() : 0.0F;
    }

    private static float aeroHeightRate(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? readout.altitude.heightRate() : 0.0F;
    }

    /**
     * The gauge scale is 1.25 times the larger of the two rates, with a floor of 5. Example:
     * vertical 8 and height rate -2 give 10, while rates under 4 give 5.
     */
    private static float aeroVelocityScale(AeroFlightDeckReadout readout) {
        return Math.max(5.0F, Math.max(Math.abs(aeroVerticalVelocity(readout)), Math.abs(aeroHeightRate(readout))) * 1.25F);
    }

    private static String aeroVerticalVelocityValue(AeroFlightDeckReadout readout) {
        return readout.velocity != null ? formatSignedCompact(readout.velocity.axisVelocity()) : "--";
    }

    private static String aeroHeightRateValue(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? formatSignedCompact(readout.altitude.heightRate()) : "--";
    }

    /**
     * The sign picks one of two fixed colors, and zero counts with the rising side.
     */
    private static int aeroVerticalVelocityColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.velocity == null) {
            return theme.dim;
        }
        return readout.velocity.axisVelocity() >= 0.0F ? 0xFFFFAA33 : 0xFFFF8844;
    }

    private static int aeroHeightRateColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.altitude == null) {
            return theme.dim;
        }
        return readout.altitude.heightRate() >= 0.0F ? 0xFFFFAA33 : 0xFFFF8844;
    }

    /**
     * The source order is contraption vertical margin as a signed force, then balloon lift, then
     * altitude percent. The tag, numeric, scale and color helpers below follow the same order, so
     * value, tag and gauge describe one source.
     */
    private static String aeroVerticalValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatSignedForce(readout.contraption.verticalMargin());
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return formatCompact(readout.liftEmitter.balloonLift());
        }
        if (readout.altitude != null) {
            return formatPercent(readout.altitude.normalizedHeight());
        }
        return "--";
    }

    private static String aeroVerticalTag(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return "NV";
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return "BLN";
        }
        if (readout.altitude != null) {
            return "ALT";
        }
        return "";
    }

    /**
     * The altitude fallback is centred on 50, so with the scale of 50 below, a height of 80 plots
     * as +30 of 50.
     */
    private static float aeroVerticalNumeric(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.verticalMargin();
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return readout.liftEmitter.balloonLift();
        }
        if (readout.altitude != null) {
            return readout.altitude.normalizedHeight() - 50.0F;
        }
        return 0.0F;
    }

    /**
     * Balloon lift gets a scale floor of 25, so small lift only partly fills the gauge. With no
     * source the scale is 1 and the numeric value is 0.
     */
    private static float aeroVerticalScale(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.verticalScale();
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return Math.max(25.0F, readout.liftEmitter.balloonLift());
        }
        if (readout.altitude != null) {
            return 50.0F;
        }
        return 1.0F;
    }

    /**
     * A negative live margin gets its own fixed color. The emitter state color is used whenever an
     * emitter exists, even when its lift is 0.01 or less.
     */
    private static int aeroVerticalColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.verticalMargin() >= 0.0F ? 0xFFFFAA33 : 0xFFFF4444;
        }
        if (readout.liftEmitter != null) {
            return readout.liftEmitter.state().color;
        }
        if (readout.altitude != null) {
            return readout.altitude.state().color;
        }
        return theme.dim;
    }

    /**
     * The forward group has only the contraption source. Without live force data the value is
     * "--", the tag is "", the numeric value is 0 and the scale is 1.
     */
    private static String aeroForwardValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatSignedForce(readout.contraption.thrustMargin());
        }
        return "--";
    }

    private static String aeroForwardTag(AeroFlightDeckReadout readout) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.forwardAxisTag() : "";
    }

    private static float aeroForwardNumeric(AeroFlightDeckReadout readout) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.thrustMargin() : 0.0F;
    }

    private static float aeroForwardScale(AeroFlightDeckReadout readout) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.forwardScale() : 1.0F;
    }

    private static int aeroForwardColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.thrustMargin() >= 0.0F ? 0xFFFFAA33 : 0xFFFF8844;
        }
        return theme.dim;
    }

}
