/*
 * Turns the latest readouts from a panel's bound sources into the text shown on a client-side aero
 * flight-deck panel: subtitles, footers, mode words, state badges, pilot orders, legend rows and
 * the values on the pinned cards. A readout component that is null counts as "not bound", and
 * nearly every builder walks a fixed priority chain where the first matching condition supplies
 * the whole string. buildAerolineMode picks a mode word, and buildAerolineOrder uses that word to
 * choose which of the heading, vertical and drive orders to join. describeAerolineState follows
 * the same kind of priority to pick the StateInfo badge. The methods keep no state; each call
 * reads only its arguments.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Loaded only on the client. The class is final, and its members are static helpers plus private
 * value types.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Engine snapshot. trendChannel carries the history channel, superheated raises the OVERHEAT
     * badge in describeAerolineState, and infiniteFuel replaces the burn figures with fixed text.
     */
    private record PortableEngineReadout(
        StatsDisplayPanelBE.DataChannel trendChannel,
        float currentBurn,
        float totalBurn,
        float burnPercent,
        float generatedSpeed,
        boolean infiniteFuel,
        boolean superheated,
        StateInfo state
    ) {
        /**
         * The denominator is max(totalBurn, currentBurn), so the shown total is never below the
         * current value. For example, current 120 and total 80 gives "120 / 120" after BURN_TIME
         * formatting. With infinite fuel, both sides become the infinity sign.
         */
        private String burnLabel() {
            return this.infiniteFuel
                ? "\u221e / \u221e t"
                : MetricType.BURN_TIME.formatValue(this.currentBurn) + " / "
                    + MetricType.BURN_TIME.formatValue(Math.max(this.totalBurn, this.currentBurn));
        }
    }

    /**
     * Docking snapshot. Elsewhere a closestPairDistance of 0.01 or less means there is no
     * measurable partner. locked wins over paired, and paired wins over extended, wherever these
     * flags are ranked.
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
     * Navigation snapshot. hasTarget gates every navigation-driven line. distanceToTarget drives
     * range and speed choices, and signedAngle is the bearing shown in the footer.
     */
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
        StateInfo state
    ) {
    }

    /**
     * Resolved heading of the vehicle. sourceLabel names where the heading came from and is shown
     * in subtitles and footers. fromGimbal switches the first legend cell.
     */
    private record HeadingReadout(
        float yaw,
        float forwardX,
        float forwardZ,
        String sourceLabel,
        float confidence,
        boolean fromGimbal,
        boolean velocityAssistReady
    ) {
        /**
         * A heading counts only if neither component is NaN and the squared length is above
         * 0.0001, so the vector must be longer than 0.01. For example, (0.005, 0.005) gives
         * 0.00005 and is rejected. Every heading-dependent line checks this first.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(this.forwardX) && !Float.isNaN(this.forwardZ)
                && this.forwardX * this.forwardX + this.forwardZ * this.forwardZ > 0.0001F;
        }
    }

    /**
     * Per-preset thresholds returned by profileForPreset. The angles are compared against the
     * absolute plan angle in buildAerolineHeadingOrder. The distance and speed fields set the
     * desired and floor speeds in buildAerolineDriveOrder.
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
        float lowRangeCruiseFloor
    ) {
    }

    /**
     * Snapshot of a linked typewriter. hasText and text drive the operator-note footers, and
     * powered selects the status wording.
     */
    private record LinkedTypewriterReadout(
        String text,
        boolean hasText,
        boolean powered,
        float typedLength,
        float activeKeys,
        StateInfo state
    ) {
        /**
         * Powered with text is checked first. After that, powered alone, then stored text alone,
         * and finally the empty case each get their own line.
         */
        private String statusLine() {
            if (this.powered && this.hasText) {
                return "Operator linked \u2022 live text buffered";
            }

            return this.powered
                ? "Operator linked \u2022 awaiting input"
                : this.hasText
                    ? "Stored entry available for later flight-deck views"
                    : "No buffered entry";
        }
    }

    /**
     * Everything one flight-deck frame needs. Each component is null when its source is absent.
     * boundSources counts wired feeds and liveSources counts those with fresh samples. state,
     * deckLine and footerText are the fallbacks used when no more specific rule applies.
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
    ) {
    }

    /**
     * Immutable badge: a long label, a short label and a colour int. Some builders return
     * instances taken from component readouts unchanged.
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
     * With nothing bound, the method returns a fixed prompt before any counts are shown. Without a
     * usable forward vector, it reports that the heading resolver is waiting.
     */
    private static String buildAeroDeckSubtitle(GimbalReadout gimbal, HeadingReadout heading, ContraptionInfoReadout contraption,
                                                StatsDisplaySettings.VehiclePreset preset, int boundSources, int liveSources) {
        if (boundSources <= 0) {
            return "No aero feeds bound yet";
        }

        if (heading != null && heading.hasForwardVector()) {
            // The heading is reported as a fallback only when there is no gimbal and no live
            // contraption force data.
            if (gimbal == null && (contraption == null || !contraption.hasLiveForceData())) {
                return liveSources + "/" + boundSources + " live \u2022 " + heading.sourceLabel() + " fallback active";
            }

            // This branch and the next differ only in the word "connected" versus "live". Both
            // append the preset's display name.
            if (contraption != null && contraption.hasLiveForceData()) {
                return liveSources + "/" + boundSources + " connected \u2022 " + heading.sourceLabel()
                    + " \u2022 " + preset.getDisplayName();
            }

            return liveSources + "/" + boundSources + " live \u2022 " + heading.sourceLabel()
                + " \u2022 " + preset.getDisplayName();
        }

        return liveSources + "/" + boundSources + " live \u2022 heading resolver waiting for a feed";
    }

    /**
     * The footer is chosen by strict priority: typewriter note, docking, contraption forces, lift
     * emitter, navigation, powered typewriter, binding status, then heading. The first match wins,
     * so a buffered note hides every other system.
     */
    private static String buildAeroFooter(LinkedTypewriterReadout typewriter, HeadingReadout heading,
                                          StatsDisplaySettings.VehiclePreset preset, ContraptionInfoReadout contraption,
                                          HotAirBurnerReadout liftEmitter, NavigationReadout navigation,
                                          DockingReadout docking, int boundSources, int liveSources) {
        if (typewriter != null && typewriter.hasText() && !typewriter.text().isEmpty()) {
            return "Operator note \u2022 " + typewriter.text();
        }

        if (docking != null && (docking.locked() || docking.paired() || docking.extended())) {
            // The state word follows the same order as the guard: LOCKED first, then DOCKED or
            // LINKED depending on whether the pair is loaded, then SEARCH while extended.
            String dockState = docking.locked()
                ? "LOCKED"
                : docking.paired()
                    ? (docking.loaded() ? "DOCKED" : "LINKED")
                    : docking.extended()
                        ? "SEARCH"
                        : docking.state().shortLabel;
            return "Dock " + docking.state().label + " \u2022 " + dockState;
        }

        // Both margins are signed forces, so a negative support or forward value shows as a
        // deficit.
        if (contraption != null && contraption.hasLiveForceData()) {
            return "Support " + formatSignedForce(contraption.verticalMargin()) + " \u2022 Forward "
                + formatSignedForce(contraption.thrustMargin()) + " \u2022 Mass "
                + formatMass(contraption.totalMass());
        }

        // This applies while the emitter is powered or a balloon is present. The gas label is
        // shortened and followed by the flow, target volume and capacity.
        if (liftEmitter != null && (liftEmitter.powered() || liftEmitter.balloonPresent())) {
            return shortGasLabel(liftEmitter.gasTypeText()) + " " + liftEmitter.flowValue() + " \u2022 target "
                + formatCompact(liftEmitter.targetVolume()) + " / cap "
                + formatCompact(liftEmitter.capacityVolume());
        }

        if (navigation != null && navigation.hasTarget()) {
            return "Navigation " + navigation.state().label + " \u2022 range "
                + formatCompact(navigation.distanceToTarget()) + " \u2022 bearing "
                + formatAngle(navigation.signedAngle());
        }

        if (typewriter != null && typewriter.powered()) {
            return typewriter.statusLine();
        }

        // These three checks run only after every system-specific branch has failed. They separate
        // the cases "nothing bound", "bound but no fresh samples" and "live with a heading".
        if (boundSources <= 0) {
            return "Bind Simulated aeronautics outputs; missing systems gracefully stay on standby.";
        }

        if (liveSources <= 0) {
            return "Sources are wired, but the deck is still waiting for fresh samples.";
        }

        if (heading != null && heading.hasForwardVector()) {
            return preset.getDisplayName() + " preset \u2022 heading via " + heading.sourceLabel();
        }

        return "Shipboard composite is live; absent systems stay parked at --.";
    }

    /**
     * The order of the checks sets the mode. For example, with docking powered and the pair 5 away
     * the mode is DOCK, and at 10 away it is APPROACH. With a navigation target 30 away and a plan
     * angle of 8, it is APPROACH; at a plan angle of 40, it is INTERCEPT.
     */
    private static String buildAerolineMode(AeroFlightDeckReadout readout) {
        if (readout.boundSources() <= 0) {
            return "STANDBY";
        }

        if (readout.docking() != null && readout.docking().locked()) {
            return "DOCKED";
        }

        // A docking flag alone is not enough. The pair distance must also exceed 0.01, otherwise
        // evaluation falls through to navigation.
        if (readout.docking() != null && (readout.docking().paired() || readout.docking().extended() || readout.docking().powered())
            && readout.docking().closestPairDistance() > 0.01F) {
            return readout.docking().closestPairDistance() <= 6.0F ? "DOCK" : "APPROACH";
        }

        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            if (readout.navigation().distanceToTarget() <= 24.0F
                || Math.abs(aeroPlanAngle(readout)) <= 12.0F) {
                return "APPROACH";
            }

            return "INTERCEPT";
        }

        // Speeds above 0.05 on either axis count as cruising. Below that, helm activity or an
        // angle above 1 degree can still select CRUISE.
        if (readout.velocity() != null && (Math.abs(readout.velocity().axisVelocity()) > 0.05F
            || Math.abs(readout.velocity().horizontalVelocity()) > 0.05F)) {
            return "CRUISE";
        }

        if (readout.steering() != null && (readout.steering().held() || readout.steering().inUse()
            || Math.abs(readout.steering().targetAngle()) > 1.0F || Math.abs(readout.steering().angle()) > 1.0F)) {
            return "CRUISE";
        }

        return "HOLD";
    }

    /**
     * This priority differs from the mode chain. A missing heading or an overheating engine
     * overrides docking and navigation. Docking, lift-emitter, navigation and steering badges are
     * reused from their own readouts.
     */
    private static StateInfo describeAerolineState(AeroFlightDeckReadout readout) {
        if (readout.boundSources() <= 0) {
            return new StateInfo("STANDBY", "WAIT", themeNeutral());
        }

        if (readout.heading() == null || !readout.heading().hasForwardVector()) {
            return new StateInfo("HEADING OFFLINE", "HDG", -30652);
        }

        if (readout.engine() != null && readout.engine().superheated()) {
            return new StateInfo("OVERHEAT", "HOT", -48060);
        }

        if (readout.docking() != null && readout.docking().locked()) {
            return readout.docking().state();
        }

        if (readout.liftEmitter() != null && readout.liftEmitter().powered() && !readout.liftEmitter().canOutput()) {
            return readout.liftEmitter().state();
        }

        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            // The support threshold is the larger of 25 and 12% of gravity. For example, gravity
            // 500 gives 60, so a margin of -70 reads LOW SUPPORT. Gravity 100 gives 12, which is
            // raised to the floor of 25.
            float verticalThreshold = Math.max(25.0F, readout.contraption().gravity() * 0.12F);
            if (readout.contraption().verticalMargin() <= -verticalThreshold) {
                return new StateInfo("LOW SUPPORT", "SINK", -48060);
            }

            // The drag threshold is the larger of 25 and 15% of forwardScale, so forwardScale 100
            // still uses 25.
            float dragThreshold = Math.max(25.0F, readout.contraption().forwardScale() * 0.15F);
            if (readout.contraption().thrustMargin() <= -dragThreshold) {
                return new StateInfo("DRAGGING", "DRAG", -30652);
            }
        }

        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return readout.navigation().state();
        }

        if (readout.steering() != null && (readout.steering().held() || readout.steering().inUse())) {
            return readout.steering().state();
        }

        return readout.state();
    }

    /**
     * The missing-gimbal case is checked before the guidance check, so without a gimbal the text
     * always reports a heading fallback.
     */
    private static String buildAerolineSubtitle(AeroFlightDeckReadout readout) {
        if (readout.boundSources() <= 0) {
            return "Bind heading plus nav, dock, or helm to arm the director";
        }

        if (readout.heading() != null && readout.heading().hasForwardVector()) {
            if (readout.gimbal() == null) {
                return readout.liveSources() + "/" + readout.boundSources()
                    + " connected \u2022 " + readout.heading().sourceLabel() + " fallback active";
            }

            if (readout.navigation() == null && readout.docking() == null && readout.steering() == null) {
                return readout.liveSources() + "/" + readout.boundSources()
                    + " connected \u2022 waiting for guidance authority";
            }

            return readout.liveSources() + "/" + readout.boundSources()
                + " fused aero feeds \u2022 " + readout.effectivePreset().getDisplayName();
        }

        return readout.liveSources() + "/" + readout.boundSources() + " connected \u2022 heading feed offline";
    }

    /**
     * Nav angle cues are tested in the order hold, hard, bank. For example, with hold 5, bank 20
     * and hard 45, an angle of 30 gives BANK INTO THE NAV CUE and an angle of 3 gives HOLD THE
     * LINE.
     */
    private static String buildAerolineHeadingOrder(AeroFlightDeckReadout readout) {
        if (readout.heading() == null || !readout.heading().hasForwardVector()) {
            return "REACQUIRE HEADING";
        }

        VehicleBehaviorProfile profile = profileForPreset(readout.effectivePreset());

        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            float planAngle = Math.abs(aeroPlanAngle(readout));
            if (planAngle <= profile.holdAngle()) {
                return "HOLD THE LINE";
            }
            if (planAngle >= profile.hardCueAngle()) {
                return "ROLL HARD INTO CUE";
            }
            if (planAngle >= profile.bankCueAngle()) {
                return "BANK INTO THE NAV CUE";
            }
            return "EASE ONTO THE CUE";
        }

        if (readout.steering() != null) {
            if (readout.steering().held()) {
                return "HELM IN HAND";
            }
            if (readout.steering().inUse()) {
                return "HELM RESERVED";
            }
            // The helm is off-order when the target and actual angles differ by more than 2
            // degrees, or when the command and target angles differ by more than 1 degree.
            if (Math.abs(readout.steering().targetAngle() - readout.steering().angle()) > 2.0F
                || Math.abs(readout.steering().commandAngle() - readout.steering().targetAngle()) > 1.0F) {
                return "TRACK THE HELM ORDER";
            }
        }

        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F) {
            return "KEEP THE FRAME LEVEL";
        }

        return "HOLD ATTITUDE";
    }

    /**
     * A stalled powered emitter outranks force margins, and force margins outrank the altitude
     * band. The band check allows one block of slack on each side before ordering a climb or
     * descent.
     */
    private static String buildAerolineVerticalOrder(AeroFlightDeckReadout readout) {
        if (readout.liftEmitter() != null && readout.liftEmitter().powered() && !readout.liftEmitter().canOutput()) {
            return "CLEAR THE GAS FEED";
        }

        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            float verticalThreshold = Math.max(25.0F, readout.contraption().gravity() * 0.12F);
            if (readout.contraption().verticalMargin() <= -verticalThreshold) {
                return "ADD SUPPORT";
            }
            // The same symmetric threshold as describeAerolineState is used, so a surplus beyond
            // it asks to bleed support.
            if (readout.contraption().verticalMargin() >= verticalThreshold) {
                return "BLEED SUPPORT";
            }
        }

        if (readout.altitude() != null) {
            if (readout.altitude().worldHeight() < readout.altitude().lowBandHeight() - 1.0F) {
                return "CLIMB INTO BAND";
            }
            if (readout.altitude().worldHeight() > readout.altitude().highBandHeight() + 1.0F) {
                return "DESCEND INTO BAND";
            }
        }

        return "HOLD LEVEL";
    }

    /**
     * Docking checks come before navigation. The approach speed steps down below 16 and again
     * below 4 blocks of separation.
     */
    private static String buildAerolineDriveOrder(AeroFlightDeckReadout readout) {
        VehicleBehaviorProfile profile = profileForPreset(readout.effectivePreset());

        if (readout.docking() != null && readout.docking().locked()) {
            return "HOLD LOCK";
        }

        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F
            && (readout.docking().powered() || readout.docking().paired())) {
            if (readout.docking().closestPairDistance() < 4.0F) {
                return "CREEP AHEAD";
            }
            if (readout.docking().closestPairDistance() < 16.0F) {
                return "CLOSE SLOW";
            }
            return "CLOSE THE GAP";
        }

        if (readout.navigation() != null && readout.navigation().hasTarget() && readout.velocity() != null) {
            float target = readout.navigation().distanceToTarget();
            float actualSpeed = aeroActualSpeed(readout);
            // Desired cruise speed scales with range, clamped to the preset's cruise band.
            float desiredSpeed = target <= profile.closeRangeDistance()
                ? profile.closeRangeSpeed()
                : Mth.clamp(target / profile.rangeSpeedDivider(), profile.minCruiseSpeed(), profile.maxCruiseSpeed());
            // A target beyond 192 uses the high-range floor. For example, with divider 10, minimum
            // 4 and maximum 20, a target 100 away wants speed 10, and a target 500 away is clamped
            // to 20.
            float floorSpeed = target > 192.0F ? profile.highRangeCruiseFloor() : profile.lowRangeCruiseFloor();

            if (actualSpeed >= desiredSpeed) {
                return "BLEED SPEED";
            }
            // ADD DRIVE needs both a speed at or below the floor and a target more than 48 away. A
            // slow approach that is already close falls through.
            if (actualSpeed <= floorSpeed && target > 48.0F) {
                return "ADD DRIVE";
            }
            if (actualSpeed > 0.1F) {
                return "STEADY DRIVE";
            }
        }

        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            float dragThreshold = Math.max(25.0F, readout.contraption().forwardScale() * 0.15F);
            if (readout.contraption().thrustMargin() <= -dragThreshold) {
                return "FEED THRUST";
            }
        }

        if (readout.velocity() != null && (Math.abs(readout.velocity().axisVelocity()) > 0.01F
            || Math.abs(readout.velocity().horizontalVelocity()) > 0.01F)) {
            return "STEADY DRIVE";
        }

        return "STAY READY";
    }

    /**
     * The mode comes from buildAerolineMode. Each mode pairs two sub-orders in a fixed order. Any
     * word not listed, such as HOLD, leads with the vertical order.
     */
    private static String buildAerolineOrder(AeroFlightDeckReadout readout, String mode) {
        return switch (mode) {
            case "STANDBY" -> "BIND GUIDANCE FEEDS \u2022 ARM THE DIRECTOR";
            case "DOCKED" -> "HOLD LOCK \u2022 KEEP THE FRAME STILL";
            case "DOCK" -> buildAerolineDriveOrder(readout) + " \u2022 " + buildAerolineVerticalOrder(readout);
            case "APPROACH", "INTERCEPT" -> buildAerolineHeadingOrder(readout) + " \u2022 " + buildAerolineDriveOrder(readout);
            case "CRUISE" -> buildAerolineHeadingOrder(readout) + " \u2022 " + buildAerolineVerticalOrder(readout);
            default -> buildAerolineVerticalOrder(readout) + " \u2022 " + buildAerolineHeadingOrder(readout);
        };
    }

    /**
     * The chain ends with deckLine, so the result is never left empty by this method itself.
     */
    private static String buildAerolineFooter(AeroFlightDeckReadout readout) {
        if (readout.typewriter() != null && readout.typewriter().hasText() && !readout.typewriter().text().isEmpty()) {
            return "NOTE \u2022 " + readout.typewriter().text();
        }
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return aeroSpeedRateSummary(readout);
        }
        if (readout.docking() != null && readout.steering() != null) {
            return "DOCK " + aeroDockValue(readout) + " \u2022 HELM " + aeroHelmValue(readout);
        }
        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            return "SUP " + aeroVerticalValue(readout) + " \u2022 DRIVE " + aeroForwardValue(readout);
        }
        if (readout.altitude() != null) {
            return "ALT " + formatCoordinate(readout.altitude().worldHeight()) + "Y \u2022 AIR "
                + formatPercent(readout.altitude().airPressure());
        }
        if (readout.heading() != null && readout.heading().hasForwardVector()) {
            return readout.effectivePreset().getDisplayName() + " \u2022 heading via " + readout.heading().sourceLabel();
        }
        return readout.deckLine();
    }

    /**
     * Returns three rows of two legend cells. Only the first cell and the navigation label change
     * with the readout.
     */
    private static String[][] buildAerolineLegendRows(AeroFlightDeckReadout readout) {
        String navLabel = readout.navigation() != null && readout.navigation().hasTarget()
            ? "NAV nav-table target"
            : "NAV guidance cue";
        return new String[][] {
            {
                readout.heading() != null && readout.heading().fromGimbal()
                    ? "ATT gimbal attitude"
                    : "HDG velocity/body heading",
                navLabel
            },
            {
                "DOCK docking connector",
                "HELM steering order"
            },
            {
                "RNG target/contact range",
                "SPD speed \u2022 RATE closure"
            }
        };
    }

    private static String buildAerolineRangeText(AeroFlightDeckReadout readout) {
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return "Range " + formatCompact(readout.navigation().distanceToTarget())
                + " \u2022 " + aeroRangeTrendText(readout);
        }
        // aeroRangeValue returns "--" when there is no range. In that case the text falls back to
        // the live/bound source counts.
        String rangeValue = aeroRangeValue(readout);
        if (!"--".equals(rangeValue)) {
            return aeroRangeLabel(readout) + " " + rangeValue;
        }
        return readout.liveSources() + "/" + readout.boundSources() + " live";
    }

    private static String buildPinnedAeroAltitudeDetail(AeroFlightDeckReadout readout) {
        // The altitude band's low and high heights are shown as a Y range.
        if (readout.altitude != null) {
            return "Band " + formatCoordinate(readout.altitude.lowBandHeight()) + ".."
                + formatCoordinate(readout.altitude.highBandHeight()) + "Y";
        }
        return "Waiting on altitude";
    }

    private static String buildPinnedAeroAltitudeValue(AeroFlightDeckReadout readout) {
        String altitudeValue = aeroAltitudeValue(readout);
        // "Y" is appended only to a real altitude, never to the "--" placeholder.
        return "--".equals(altitudeValue) ? altitudeValue : altitudeValue + "Y";
    }

    private static String buildPinnedAeroRangeDetail(AeroFlightDeckReadout readout) {
        // A laser hit outranks an optical hit, which outranks a navigation target. An optical
        // sensor with no hit is still reported as a live scan.
        if (readout.laser != null && readout.laser.hitPresent()) {
            return "Laser contact ahead";
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return sentenceCase(truncate(readout.optical.blockName(), 16)) + " in view";
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "Navigation target";
        }
        if (readout.optical != null) {
            return "Optical scan live";
        }
        return "No target range";
    }

    private static String buildPinnedAeroRangeLabel(AeroFlightDeckReadout readout) {
        // A navigation target is labelled "Target" even when a laser or optical contact is also
        // present.
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "Target";
        }
        if ((readout.laser != null && readout.laser.hitPresent())
            || (readout.optical != null && readout.optical.hitPresent())) {
            return "Contact";
        }
        return "Range";
    }

    private static String buildPinnedAeroPropulsionValue(AeroFlightDeckReadout readout) {
        if (readout.engine == null) {
            return "No engine feed";
        }
        return aeroEngineFuelText(readout.engine, false);
    }

    /**
     * The compact flag shortens only the infinite-fuel text. The suffix reads "burn" when either
     * burn figure is positive and "fuel" otherwise; for example, 0.5 with no burn data reads as
     * the formatted percent plus " fuel".
     */
    private static String aeroEngineFuelText(PortableEngineReadout readout, boolean compact) {
        if (readout == null) {
            return "No engine feed";
        }
        if (readout.infiniteFuel()) {
            return compact ? "INF FUEL" : "INFINITE FUEL";
        }

        boolean hasBurnData = readout.currentBurn() > 0.0F || readout.totalBurn() > 0.0F;
        return formatPercent(readout.burnPercent()) + (hasBurnData ? " burn" : " fuel");
    }

    private static String buildPinnedAeroPropulsionDetail(AeroFlightDeckReadout readout) {
        // With no engine feed, the detail falls back to the overall deck state label.
        if (readout.engine == null) {
            return sentenceCase(readout.state.label);
        }
        return sentenceCase(readout.engine.state().label) + " \u2022 "
            + MetricType.RPM.formatValue(readout.engine.generatedSpeed());
    }

    private static String buildPinnedAeroGuidanceValue(AeroFlightDeckReadout readout) {
        // Docking proximity outranks navigation, which outranks helm status. Live contraption
        // forces show their own state label, and the final fallback is a fixed steady message.
        if (readout.docking != null && readout.docking.locked()) {
            return "Dock locked";
        }
        if (readout.docking != null && readout.docking.closestPairDistance() > 0.01F) {
            return "Dock " + formatCompact(readout.docking.closestPairDistance()) + " away";
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return buildPinnedAeroCourseValue(readout);
        }
        if (readout.steering != null && readout.steering.held()) {
            return "Helm in hand";
        }
        if (readout.steering != null && readout.steering.inUse()) {
            return "Helm reserved";
        }
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return sentenceCase(readout.contraption.state().label);
        }
        return "Systems steady";
    }

    private static String buildPinnedAeroGuidanceDetail(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "Target " + formatCompact(readout.navigation.distanceToTarget()) + " away";
        }
        if (readout.laser != null && readout.laser.hitPresent()) {
            return "Obstacle " + formatCompact(readout.laser.closestHitDistance()) + " ahead";
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return sentenceCase(truncate(readout.optical.blockName(), 16))
                + " " + formatCompact(readout.optical.hitDistance()) + " away";
        }
        // When no target or contact exists, the footer text is cut to 26 characters and
        // sentence-cased.
        return sentenceCase(truncate(readout.footerText, 26));
    }

}
