/*
 * Client-only helpers that turn the data channels of a panel's bound sources into typed readout
 * records for the specialized panel views. A SourceSelection carries one source's channels (and,
 * for the aero deck, the sources grouped by type); each resolve method looks metrics up by an id
 * and a label, fills absent ones from fallbacks, derives values and picks a StateInfo. A resolve
 * method returns null when none of its key metrics is bound, and every later step accepts a null
 * part. The aero flight deck readout merges many per-type readouts, then derives heading, the
 * effective vehicle preset, the state and text lines. Both the aeroline director readout and the
 * public vehicle settings status are built on top of it.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.display.StatsDisplaySettings.VehiclePreset;
import com.alsator.display.VehicleForwardAuthority;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The class exists only in the client distribution, so server-side code must never reference it;
 * every member is static and it is never instantiated.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Display state chosen for a readout: a full label, a short label for tight layouts, and a
     * packed int colour.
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

    /** The bound source a panel shows, with its channels and, for aero decks, the sources grouped by type. */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<DataChannel> channels;
        /**
         * Starts empty rather than null, so callers can iterate it without a check.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * Insertion-ordered map from a source type name, such as "Velocity Sensor", to that type's
         * selection; getAeroSource is called with these type names.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        /**
         * Both counts are clamped to zero or more before use in resolveAeroFlightDeckReadout, so
         * negative values never reach the deck text.
         */
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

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
     * signedAngle holds relativeAngle mapped from 0..360 into -180..180, and hasTarget is derived
     * from distances and signal strength rather than read from a channel.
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

    private record LaserReadout(
            float currentPower,
            float closestHitDistance,
            boolean hitPresent,
            boolean powered,
            StateInfo state
    ) {
    }

    private record OpticalReadout(
            float rayDistance,
            float hitDistance,
            boolean hitPresent,
            boolean powered,
            String blockName,
            StateInfo state
    ) {
    }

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
         * Scale floor of 45 degrees, raised to the largest magnitude among the three angles; for
         * example angle -60, target 30 and command 10 give 60, while all angles under 45 give 45.
         */
        private float maxAngle() {
            return Math.max(45.0F, Math.max(Math.abs(this.angle),
                    Math.max(Math.abs(this.targetAngle), Math.abs(this.commandAngle))));
        }

        private String activityLine() {
            // held is tested before inUse, so a wheel that is both held and in use reports the
            // hands-on line.
            if (this.held) {
                return "Operator hands on wheel";
            }
            if (this.inUse) {
                return "Wheel is reserved for helm control";
            }
            return "Wheel is waiting for pilot input";
        }
    }

    private record PortableEngineReadout(
            DataChannel trendChannel,
            float currentBurn,
            float totalBurn,
            float burnPercent,
            float generatedSpeed,
            boolean infiniteFuel,
            boolean superheated,
            StateInfo state
    ) {
        /**
         * The total is raised to at least the current burn, so the label never shows a current
         * value above its total; current 120 with total 100 prints the formatted 120 on both
         * sides.
         */
        private String burnLabel() {
            if (this.infiniteFuel) {
                return "∞ / ∞ t";
            }
            return MetricType.BURN_TIME.formatValue(this.currentBurn)
                    + " / "
                    + MetricType.BURN_TIME.formatValue(Math.max(this.totalBurn, this.currentBurn));
        }
    }

    private record VelocityReadout(
            DataChannel trendChannel,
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
            StateInfo state
    ) {
        /**
         * A forward vector counts only when neither part is NaN and its squared length exceeds
         * 0.0001, that is a length above 0.01; (0.005, 0.005) gives 0.00005 and is rejected.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(this.forwardX) && !Float.isNaN(this.forwardZ)
                    && (this.forwardX * this.forwardX + this.forwardZ * this.forwardZ) > 0.0001F;
        }
    }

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
         * Uses the same test as VelocityReadout so gimbal-derived and velocity-derived headings
         * are judged by one rule.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(this.forwardX) && !Float.isNaN(this.forwardZ)
                    && (this.forwardX * this.forwardX + this.forwardZ * this.forwardZ) > 0.0001F;
        }
    }

    private record LinkedTypewriterReadout(
            String text,
            boolean hasText,
            boolean powered,
            float typedLength,
            float activeKeys,
            StateInfo state
    ) {
        private String statusLine() {
            // powered is checked first, so the text flag only changes the wording; an unpowered
            // entry with text still reports a stored entry.
            if (this.powered && this.hasText) {
                return "Operator linked • live text buffered";
            }
            if (this.powered) {
                return "Operator linked • awaiting input";
            }
            if (this.hasText) {
                return "Stored entry available for later flight-deck views";
            }
            return "No buffered entry";
        }
    }

    /**
     * Any component readout may be null when its source type is not bound or exposes none of its
     * key metrics; the counts, state and three text lines are always filled.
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
            VehiclePreset effectivePreset,
            int boundSources,
            int liveSources,
            StateInfo state,
            String subTitle,
            String deckLine,
            String footerText
    ) {
    }

    /**
     * Returns null only when all four distance and angle metrics are absent; target offsets and
     * power signals alone never produce a readout.
     */
    private static NavigationReadout resolveNavigationReadout(SourceSelection sel) {
        DataChannel dist = findMetric(sel, "distance_to_target", "Distance to Target");
        DataChannel last = findMetric(sel, "last_distance_to_target", "Last Distance");
        DataChannel delta = findMetric(sel, "distance_delta", "Distance Delta");
        DataChannel rel = findMetric(sel, "relative_angle", "Relative Angle");
        if (dist == null && last == null && delta == null && rel == null) {
            return null;
        }
        float distance = valueOr(dist, 0.0F);
        // Fallbacks chain: a missing last distance takes the current distance, and a missing delta
        // is then computed from the two, so distance 50 with neither bound gives last 50 and delta
        // 0.
        float lastDistance = valueOr(last, distance);
        float distanceDelta = valueOr(delta, distance - lastDistance);
        float relativeAngle = valueOr(rel, 0.0F);
        // Angles above 180 become negative; 270 becomes -90, while exactly 180 stays 180.
        float signedAngle = relativeAngle > 180.0F ? relativeAngle - 360.0F : relativeAngle;
        float dx = valueOr(findMetric(sel, "target_dx", "Target Delta X"), 0.0F);
        float dz = valueOr(findMetric(sel, "target_dz", "Target Delta Z"), 0.0F);
        float down = valueOr(findMetric(sel, "power_down", "Power Down"), 0.0F);
        float up = valueOr(findMetric(sel, "power_up", "Power Up"), 0.0F);
        float north = valueOr(findMetric(sel, "power_north", "Power North"), 0.0F);
        float south = valueOr(findMetric(sel, "power_south", "Power South"), 0.0F);
        float west = valueOr(findMetric(sel, "power_west", "Power West"), 0.0F);
        float east = valueOr(findMetric(sel, "power_east", "Power East"), 0.0F);
        float maxSignal = Math.max(Math.max(down, up), Math.max(Math.max(north, south), Math.max(west, east)));
        // A target counts as present if either distance exceeds 0.01 or any directional power is
        // above zero, so a zero-distance reading with a live signal still shows a target.
        boolean hasTarget = distance > 0.01F || lastDistance > 0.01F || maxSignal > 0.0F;
        StateInfo state = describeNavigationState(hasTarget, distanceDelta, signedAngle, maxSignal);
        return new NavigationReadout(distance, lastDistance, distanceDelta, relativeAngle, signedAngle,
                dx, dz, down, up, north, south, west, east, hasTarget, state);
    }

    /**
     * Returns null only when the text, length, key and powered metrics are all absent.
     */
    private static LinkedTypewriterReadout resolveLinkedTypewriterReadout(SourceSelection sel) {
        DataChannel text = findMetric(sel, "typed_text", "Text");
        DataChannel typedLength = findMetric(sel, "typed_length", "Typed Length");
        DataChannel activeKeys = findMetric(sel, "active_keys", "Active Keys");
        DataChannel powered = findMetric(sel, "powered", "Powered");
        if (text == null && typedLength == null && activeKeys == null && powered == null) {
            return null;
        }
        float typedCount = valueOr(typedLength, 0.0F);
        float activeCount = valueOr(activeKeys, 0.0F);
        // Text is present when the typed length exceeds 0.5 or the text channel's own value does,
        // so either channel alone can signal an entry.
        boolean hasText = typedCount > 0.5F || valueOr(text, 0.0F) > 0.5F;
        boolean operatorLinked = valueOr(powered, 0.0F) > 0.5F;
        // The entry text comes from the channel's label, not its value: the "Text: " prefix is
        // removed and the "--" placeholder becomes an empty string.
        String linkedText = labelOr(text, "Text: --");
        linkedText = stripPrefix(linkedText, "Text: ").trim();
        if ("--".equals(linkedText)) {
            linkedText = "";
        }
        StateInfo state = describeLinkedTypewriterState(operatorLinked, hasText);
        return new LinkedTypewriterReadout(linkedText, hasText, operatorLinked, typedCount, activeCount, state);
    }

    private static AeroFlightDeckReadout resolveAeroFlightDeckReadout(SourceSelection sel) {
        // Engine candidates are resolved in the order portable, huge diesel, modular diesel,
        // diesel, diesel group, and chooseEngineReadout decides which one the deck uses.
        PortableEngineReadout engine = chooseEngineReadout(
                resolvePortableEngineReadout(getAeroSource(sel, "Portable Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Huge Diesel Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Modular Diesel Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Diesel Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Diesel Engine Group")));
        VelocityReadout velocity = resolveVelocityReadout(getAeroSource(sel, "Velocity Sensor"));
        GimbalReadout gimbal = resolveGimbalReadout(getAeroSource(sel, "Gimbal Sensor"));
        AltitudeReadout altitude = resolveAltitudeReadout(getAeroSource(sel, "Altitude Sensor"));
        DockingReadout docking = resolveDockingReadout(getAeroSource(sel, "Docking Connector"));
        SteeringReadout steering = resolveSteeringReadout(getAeroSource(sel, "Steering Wheel"));
        LaserReadout laser = resolveLaserReadout(getAeroSource(sel, "Laser Sensor"));
        OpticalReadout optical = resolveOpticalReadout(getAeroSource(sel, "Optical Sensor"));
        NavigationReadout navigation = resolveNavigationReadout(getAeroSource(sel, "Navigation Table"));
        HotAirBurnerReadout liftEmitter = chooseLiftEmitterReadout(
                resolveHotAirBurnerReadout(getAeroSource(sel, "Hot Air Burner")),
                resolveHotAirBurnerReadout(getAeroSource(sel, "Steam Vent")));
        ContraptionInfoReadout contraption = resolveContraptionInfoReadout(getAeroSource(sel, "Contraption Info"));
        LinkedTypewriterReadout typewriter = resolveLinkedTypewriterReadout(getAeroSource(sel, "Linked Typewriter"));
        // Heading must be resolved after the gimbal and velocity readouts because it is derived
        // from them, and the preset after all readouts it inspects.
        HeadingReadout heading = resolveHeadingReadout(gimbal, velocity);
        VehiclePreset effectivePreset = resolveEffectiveVehiclePreset(sel.settings, engine, velocity, altitude, liftEmitter, steering);
        // Clamped to zero or more so negative counts never reach the state or text builders.
        int boundSources = Math.max(0, sel.aeroSourceCount);
        int liveSources = Math.max(0, sel.aeroLiveSourceCount);
        StateInfo state = describeAeroFlightDeckState(engine, velocity, altitude, docking, steering,
                laser, optical, navigation, liftEmitter, contraption, boundSources);
        String subtitle = buildAeroDeckSubtitle(gimbal, heading, contraption, effectivePreset, boundSources, liveSources);
        String deckLine = buildAeroDeckLine(engine, velocity, altitude, docking, steering,
                navigation, laser, optical, liftEmitter, contraption, liveSources);
        String footer = buildAeroFooter(typewriter, heading, effectivePreset, contraption,
                liftEmitter, navigation, docking, boundSources, liveSources);
        return new AeroFlightDeckReadout(engine, velocity, gimbal, altitude, docking, steering, laser, optical,
                navigation, liftEmitter, contraption, typewriter, heading, effectivePreset,
                boundSources, liveSources, state, subtitle, deckLine, footer);
    }

    /**
     * Builds the full flight deck first; the mode is computed before the rest because the order
     * text depends on it.
     */
    private static AerolineDirectorReadout resolveAerolineDirectorReadout(SourceSelection sel) {
        AeroFlightDeckReadout deck = resolveAeroFlightDeckReadout(sel);
        String mode = buildAerolineMode(deck);
        return new AerolineDirectorReadout(deck, mode,
                buildAerolineSubtitle(deck),
                buildAerolineOrder(deck, mode),
                buildAerolineFooter(deck),
                buildAerolineRangeText(deck),
                describeAerolineState(deck));
    }

    /**
     * Groups the channels by source, builds the aero selection and reports heading and preset
     * status for the settings view. With no selection, the configured preset is reported as both
     * configured and effective, with zero correction and an empty authority label.
     */
    public static VehicleSettingsStatus describeVehicleSettings(StatsDisplayPanelBE be, List<DataChannel> channels) {
        SourceSelection selection = buildAeroFlightDeckSelection(be, groupBySource(channels));
        StatsDisplaySettings settings = be.getSettings();
        if (selection == null) {
            return new VehicleSettingsStatus(settings.getNoseSetting(), settings.getVehiclePreset(),
                    settings.getVehiclePreset(), "Unavailable", "No aero heading feeds are bound yet.",
                    false, false, "Add a gimbal or velocity sensor to unlock heading fallbacks.", 0.0F, "");
        }
        AeroFlightDeckReadout deck = resolveAeroFlightDeckReadout(selection);
        HeadingReadout heading = deck.heading();
        // The source label and heading summary are shown only when a usable forward vector exists;
        // otherwise fixed placeholder text is used.
        String sourceLabel = heading != null && heading.hasForwardVector() ? heading.sourceLabel() : "Unavailable";
        String headingSummary = heading != null && heading.hasForwardVector()
                ? formatCardinalHeading(heading.yaw()) + " • " + deck.effectivePreset().getDisplayName() + " preset"
                : "Waiting for pose, velocity, or cached heading authority.";
        // Vertical assist is ready when either the heading or the velocity readout reports it,
        // since the heading may come from the gimbal while velocity still offers a fallback.
        boolean verticalAssist = (heading != null && heading.velocityAssistReady())
                || (deck.velocity() != null && deck.velocity().velocityAssistReady());
        String verticalAssistDetail = verticalAssist
                ? (heading != null && VehicleForwardAuthority.ForwardSource.VELOCITY_AXIS.getLabel().equalsIgnoreCase(heading.sourceLabel())
                ? "Using velocity-axis fallback; reverse motion will hold heading."
                : "Velocity assist is ready if pose authority drops.")
                : "Velocity assist unavailable.";
        float horizontalCorrectionDegrees = heading != null && heading.hasForwardVector() ? heading.yaw() : 0.0F;
        return new VehicleSettingsStatus(
                settings.getNoseSetting(),
                settings.getVehiclePreset(),
                deck.effectivePreset(),
                sourceLabel,
                headingSummary,
                heading != null && heading.hasForwardVector(),
                verticalAssist,
                verticalAssistDetail,
                horizontalCorrectionDegrees,
                selection.authorityLabel);
    }

    /**
     * The gimbal takes precedence when it has a usable forward vector; velocity is used only
     * otherwise, and null is returned when neither has one. In the gimbal branch the assist flag
     * still comes from velocity, and a NaN velocity yaw is shown as 0.
     */
    private static HeadingReadout resolveHeadingReadout(GimbalReadout gimbal, VelocityReadout velocity) {
        if (gimbal != null && gimbal.hasForwardVector()) {
            return new HeadingReadout(gimbal.flightDeckYaw(), gimbal.forwardX(), gimbal.forwardZ(),
                    gimbal.headingSource(), gimbal.headingConfidence(), true,
                    velocity != null && velocity.velocityAssistReady());
        }
        if (velocity != null && velocity.hasForwardVector()) {
            return new HeadingReadout(
                    Float.isNaN(velocity.headingYaw()) ? 0.0F : velocity.headingYaw(),
                    velocity.forwardX(),
                    velocity.forwardZ(),
                    velocity.headingSource(),
                    velocity.headingConfidence(),
                    false,
                    velocity.velocityAssistReady());
        }
        return null;
    }

    /**
     * A configured preset other than AUTO always wins, and null settings count as AUTO. Automatic
     * checks run in order: any lift-emitter activity means AIRSHIP; steering plus engine at 6 or
     * more horizontal speed means PLANE; altitude at 6 or less means HELICOPTER; an engine alone
     * means PLANE; otherwise CUSTOM.
     */
    private static VehiclePreset resolveEffectiveVehiclePreset(
            StatsDisplaySettings settings,
            PortableEngineReadout engine,
            VelocityReadout velocity,
            AltitudeReadout altitude,
            HotAirBurnerReadout liftEmitter,
            SteeringReadout steering
    ) {
        VehiclePreset configured = settings != null ? settings.getVehiclePreset() : VehiclePreset.AUTO;
        if (configured != VehiclePreset.AUTO) {
            return configured;
        }
        if (liftEmitter != null && (liftEmitter.balloonPresent() || liftEmitter.canOutput() || liftEmitter.gasOutput() > 0.01F)) {
            return VehiclePreset.AIRSHIP;
        }
        // A NaN or missing horizontal velocity counts as 0, so a deck with an altitude sensor and
        // no velocity resolves to HELICOPTER.
        float horizontal = velocity != null && !Float.isNaN(velocity.horizontalVelocity()) ? velocity.horizontalVelocity() : 0.0F;
        // At exactly 6 this check runs first, so steering plus engine gives PLANE even when an
        // altitude sensor would also qualify for HELICOPTER.
        if (steering != null && engine != null && horizontal >= 6.0F) {
            return VehiclePreset.PLANE;
        }
        if (altitude != null && horizontal <= 6.0F) {
            return VehiclePreset.HELICOPTER;
        }
        if (engine != null) {
            return VehiclePreset.PLANE;
        }
        return VehiclePreset.CUSTOM;
    }

    /**
     * Returns a fixed profile for each preset; CUSTOM and AUTO share one. The switch has no
     * default, so a new preset constant fails to compile until it gets a case here.
     */
    private static VehicleBehaviorProfile profileForPreset(VehiclePreset preset) {
        return switch (preset) {
            case PLANE -> new VehicleBehaviorProfile(4.0F, 12.0F, 35.0F, 20.0F, 3.0F, 20.0F, 8.0F, 40.0F, 2.5F, 1.2F);
            case HELICOPTER -> new VehicleBehaviorProfile(6.0F, 18.0F, 48.0F, 18.0F, 1.5F, 32.0F, 3.0F, 18.0F, 0.9F, 0.3F);
            case AIRSHIP -> new VehicleBehaviorProfile(8.0F, 20.0F, 54.0F, 16.0F, 1.0F, 40.0F, 2.0F, 12.0F, 0.5F, 0.2F);
            case HYBRID -> new VehicleBehaviorProfile(5.0F, 15.0F, 42.0F, 20.0F, 2.0F, 26.0F, 4.0F, 24.0F, 1.5F, 0.6F);
            case CUSTOM, AUTO -> new VehicleBehaviorProfile(5.0F, 15.0F, 45.0F, 24.0F, 2.0F, 24.0F, 6.0F, 32.0F, 2.0F, 0.75F);
        };
    }

    private static String formatCardinalHeading(float yaw) {
        String[] cardinal = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
        // The wrapped yaw is divided into 45-degree sectors and rounded, and floorMod maps
        // negative sectors into the array; yaw 100 gives sector 2 and N, while yaw 200 wraps to
        // -160, rounds to sector -4 and maps to index 4, W.
        int index = Math.floorMod(Math.round(Mth.wrapDegrees(yaw) / 45.0F), cardinal.length);
        // The printed degrees are the wrapped value, so yaw 200 prints as "-160° W".
        return Math.round(Mth.wrapDegrees(yaw)) + "° " + cardinal[index];
    }

    /**
     * Returns null unless the fill percentage metric is bound; every other stockpile metric falls
     * back to a value derived from the others.
     */
    private static StockpileReadout resolveStockpileReadout(SourceSelection sel) {
        DataChannel fill = findMetric(sel, "fill_pct", "Fill Level %");
        if (fill == null) {
            return null;
        }
        DataChannel stock = findMetric(sel, "stock_level", "Stock Level");
        DataChannel capacity = findMetric(sel, "stock_capacity", "Capacity");
        DataChannel min = findMetric(sel, "min_level", "Minimum Level");
        DataChannel lowerThreshold = findMetric(sel, "lower_thresh", "Lower Threshold");
        DataChannel upperThreshold = findMetric(sel, "upper_thresh", "Upper Threshold");
        DataChannel signal = findMetric(sel, "powered", "Signal Output");

        float fillPct = valueOr(fill, 0.0F);
        float minLevel = valueOr(min, 0.0F);
        float stockLevel = valueOr(stock, 0.0F);
        // Missing thresholds chain downward: the lower threshold defaults to the minimum level and
        // the upper threshold to the lower threshold.
        float lowerThresh = valueOr(lowerThreshold, minLevel);
        float upperThresh = valueOr(upperThreshold, lowerThresh);
        // Capacity is raised to at least the stock, the upper threshold and the minimum, so
        // threshold percentages stay in range; with no capacity, stock 40, upper 64 and minimum 0
        // give a capacity of 64.
        float capacityValue = Math.max(Math.max(valueOr(capacity, stockLevel), stockLevel),
                Math.max(upperThresh, minLevel));
        float lowerPercent = percentOfRange(lowerThresh, minLevel, capacityValue);
        float upperPercent = percentOfRange(upperThresh, minLevel, capacityValue);
        boolean powered = valueOr(signal, 0.0F) > 0.5F;
        // The unit type comes from the stock channel, then the capacity channel, else the generic
        // type.
        MetricType metricType = stock != null ? stock.getStore().getMetricType()
                : capacity != null ? capacity.getStore().getMetricType() : MetricType.GENERIC;
        StateInfo state = describeStockpileState(fillPct, lowerPercent, upperPercent, powered);
        // The fill channel drives the trend when it has samples; otherwise the stock channel does,
        // and fill is kept as the trend when stock is not bound.
        DataChannel trendChannel = fill.getStore().getSampleCount() > 0 ? fill : stock;
        if (trendChannel == null) {
            trendChannel = fill;
        }
        return new StockpileReadout(trendChannel, fillPct, stockLevel, capacityValue, lowerThresh,
                upperThresh, lowerPercent, upperPercent, powered, metricType, state);
    }

}
