/*
 * Sorts flight and machine readings into state badges and one-line status messages for a
 * client-side stats panel. Each readout record bundles the values for one source type together
 * with a precomputed StateInfo. The describe*State methods map raw values to a StateInfo through
 * ordered threshold checks, where the first matching branch wins. describeAeroFlightDeckState and
 * buildAeroDeckLine then walk whichever readouts are non-null in a fixed priority order, so a
 * single badge and a single sentence summarise many sources. All members are static, and no state
 * is shared between calls.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Marked client-only, so the class must only be loaded on the client distribution, where the GUI
 * types it uses exist.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Readings for one engine source, with its already-derived StateInfo carried alongside so
     * callers do not recompute it.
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
         * The denominator is max(totalBurn, currentBurn), so the shown total never falls below the
         * current value. For example, current 300 and total 200 displays as 300 / 300 in BURN_TIME
         * format. Infinite fuel skips formatting entirely.
         */
        private String burnLabel() {
            return infiniteFuel
                    ? "∞ / ∞ t"
                    : MetricType.BURN_TIME.formatValue(currentBurn) + " / " + MetricType.BURN_TIME.formatValue(Math.max(totalBurn, currentBurn));
        }
    }

    /**
     * Motion readings plus heading data; forwardX and forwardZ may be NaN when no heading vector
     * is available.
     */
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
            StateInfo state
    ) {
        /**
         * Rejects NaN components and any vector whose squared length is at most 0.0001, meaning
         * length at most 0.01. For example, (0.005, 0.005) gives 0.00005 and is treated as having
         * no forward vector.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(forwardX) && !Float.isNaN(forwardZ) && forwardX * forwardX + forwardZ * forwardZ > 0.0001f;
        }
    }

    /**
     * Height readings with a control band (lowBandHeight to highBandHeight); the flight deck
     * compares airPressure, not worldHeight, against the vacuum threshold.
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
     * Connector readings; stateText is matched case-insensitively in describeDockingState, so its
     * wording drives the state ahead of the boolean flags.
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
     * Wheel readings: current angle, the target angle, and the latest command angle, plus speeds
     * and operator flags.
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
         * Scale for drawing the angles, never below 45. For example, angles 10, 20 and -60 give
         * 60, while 5, 0 and 0 give 45.
         */
        private float maxAngle() {
            return Math.max(45f, Math.max(Math.abs(angle), Math.max(Math.abs(targetAngle), Math.abs(commandAngle))));
        }

        /**
         * held outranks inUse, matching the order in describeSteeringState.
         */
        private String activityLine() {
            if (held) return "Operator hands on wheel";
            if (inUse) return "Wheel is reserved for helm control";
            return "Wheel is waiting for pilot input";
        }
    }

    /**
     * Laser readings; describeLaserState uses only powered, hitPresent and currentPower.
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
     * Optical sensor readings; blockName is inserted as-is into the deck line when a hit is
     * present.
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
     * Navigation readings; distanceDelta is the change in distance to the target, and signedAngle
     * is what the deck line prints.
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
     * Immutable badge data: a full label for wide layouts, a short label for compact ones, and a
     * packed colour int.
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
     * Draws the panel frame, then two centred lines around the vertical middle. The fixed heading
     * sits one line height plus 2 above the middle, and the title sits 4 below it, so the pair
     * straddles the centre.
     */
    private static void drawUnsupportedGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme, String title) {
        drawGuiChrome(graphics, x, y, width, height, theme);
        graphics.drawCenteredString(font, "SPECIALIZED MODE", x + width / 2, y + height / 2 - font.lineHeight - 2, theme.text);
        graphics.drawCenteredString(font, title, x + width / 2, y + height / 2 + 4, theme.dim);
    }

    /**
     * Thresholds are tested from highest to lowest, so each band is a lower bound. For example,
     * stress 90 without the overstressed flag gives NEAR LIMIT, and 100 or more always gives
     * OVERSTRESSED.
     */
    private static StateInfo describeStressState(float stress, boolean overstressed) {
        if (overstressed || stress >= 100f) return new StateInfo("OVERSTRESSED", "CRITICAL", 0xFFFF4444);
        if (stress >= 85f) return new StateInfo("NEAR LIMIT", "LIMIT", 0xFFFF4444);
        if (stress >= 60f) return new StateInfo("HIGH LOAD", "HIGH", 0xFFFF8844);
        return new StateInfo("HEALTHY", "STABLE", 0xFFFFAA33);
    }

    /**
     * Superheated wins over infinite fuel. Burning is detected either from remaining burn or from
     * a speed magnitude above 0.01, so a spinning engine at 0 burn still reads BURNING.
     */
    private static StateInfo describePortableEngineState(float burn, boolean infinite, boolean superheated, float speed) {
        if (superheated) return new StateInfo("SUPERHEATED", "SUPER", 0xFFFF4444);
        if (infinite) return new StateInfo("INFINITE", "INF", 0xFFFFAA33);
        if (burn > 0f || Math.abs(speed) > 0.01f) return new StateInfo("BURNING", "LIVE", 0xFFFF8844);
        return new StateInfo("IDLE", "IDLE", themeNeutral());
    }

    /**
     * A redstone stop outranks fuel, and fuel outranks activity. A running engine with fuel 0
     * therefore shows NO FUEL, and fuel 15 shows LOW FUEL even while generating.
     */
    private static StateInfo describeDieselEngineState(boolean running, boolean armed, boolean hasFuelSource, boolean redstoneStopped, float fuel, float speed) {
        if (redstoneStopped) return new StateInfo("REDSTONE STOP", "STOP", 0xFFFF4444);
        if (!hasFuelSource || fuel <= 0f) return new StateInfo("NO FUEL", "FUEL", 0xFFFF4444);
        if (fuel < 20f) return new StateInfo("LOW FUEL", "LOW", 0xFFFF8844);
        if (running || Math.abs(speed) > 0.01f) return new StateInfo("GENERATING", "LIVE", 0xFFFFAA33);
        if (armed) return new StateInfo("ARMED", "READY", 0xFFFF8844);
        return new StateInfo("IDLE", "IDLE", themeNeutral());
    }

    /**
     * The process is chosen by exact name match. The two named machines get their own rules, and
     * every other name falls to the generic busy/stored checks.
     */
    private static StateInfo describeDieselProcessState(String processName, boolean busy, float stored, float heat, float pumpRate, float reserve) {
        if ("Oil Pumpjack".equals(processName)) {
            if (pumpRate > 0f && busy) return new StateInfo("PUMPING", "FLOW", 0xFFFFAA33);
            if (pumpRate > 0f) return new StateInfo("PRIMED", "OIL", 0xFFFF8844);
            return new StateInfo("DRY", "DRY", themeNeutral());
        }
        // For the burner, any heat means BURNING regardless of stored fuel; otherwise either
        // stored or reserve fuel counts as READY.
        if ("Diesel Burner".equals(processName)) {
            if (heat > 0f) return new StateInfo("BURNING", "HEAT", 0xFFFFAA33);
            if (stored > 0f || reserve > 0f) return new StateInfo("READY", "FUEL", 0xFFFF8844);
            return new StateInfo("EMPTY", "EMPTY", themeNeutral());
        }
        // busy is checked before the heat test, so a busy tower never shows NEEDS HEAT. That state
        // applies only to the tower name with stored input and heat at or below 0.
        if (busy) return new StateInfo("PROCESSING", "FLOW", 0xFFFFAA33);
        if (stored > 0f && heat <= 0f && "Diesel Distillation Tower".equals(processName)) {
            return new StateInfo("NEEDS HEAT", "HEAT", 0xFFFF8844);
        }
        if (stored > 0f) return new StateInfo("STORED", "HOLD", 0xFFFFAA33);
        return new StateInfo("EMPTY", "EMPTY", themeNeutral());
    }

    /**
     * Treated as still when horizontal speed is at most 0.01 and axis speed magnitude is at most
     * 0.01. A redstone drive magnitude above 0.5 while still reads as HELD.
     */
    private static StateInfo describeVelocityState(float axisVelocity, float horizontalVelocity, float signedRedstone) {
        // NaN compares false with every value, so without this substitution a NaN horizontal speed
        // would always skip the still branch.
        float sanitizedHorizontal = Float.isNaN(horizontalVelocity) ? 0f : horizontalVelocity;
        if (sanitizedHorizontal <= 0.01f && Math.abs(axisVelocity) <= 0.01f) {
            return new StateInfo(Math.abs(signedRedstone) > 0.5f ? "HELD" : "STILL", "STILL", themeNeutral());
        }
        // Axis speed and redstone sign both pick the direction, and forward is tested first. For
        // example, axis 0.03 with horizontal 2 and no redstone matches neither direction and
        // becomes LATERAL.
        if (axisVelocity > 0.05f || signedRedstone > 0.5f) return new StateInfo("FORWARD", "FWD", 0xFFFFAA33);
        if (axisVelocity < -0.05f || signedRedstone < -0.5f) return new StateInfo("REVERSE", "REV", 0xFFFF8844);
        return new StateInfo("LATERAL", "LAT", 0xFFFF8844);
    }

    /**
     * Uses the larger absolute tilt. For example, pitch 10 and roll -30 give 30, which is
     * TRACKING; 45 or more is HARD BANK.
     */
    private static StateInfo describeGimbalState(float pitch, float roll) {
        float maxTilt = Math.max(Math.abs(pitch), Math.abs(roll));
        if (maxTilt >= 45f) return new StateInfo("HARD BANK", "BANK", 0xFFFF4444);
        if (maxTilt >= 20f) return new StateInfo("TRACKING", "TRACK", 0xFFFF8844);
        return new StateInfo("LEVEL", "LEVEL", 0xFFFFAA33);
    }

    /**
     * Bounds are inclusive upper limits. For example, 35 gives THIN AIR, 35.1 gives HIGH ALT, and
     * above 70 gives STABLE.
     */
    private static StateInfo describeAltitudeState(float altitude) {
        if (altitude <= 5f) return new StateInfo("VACUUM", "VAC", 0xFFFF4444);
        if (altitude <= 35f) return new StateInfo("THIN AIR", "THIN", 0xFFFF8844);
        if (altitude <= 70f) return new StateInfo("HIGH ALT", "HIGH", 0xFFFF8844);
        return new StateInfo("STABLE", "OK", 0xFFFFAA33);
    }

    /**
     * Recognised stateText values decide first; the locked, paired, loaded and extended flags are
     * only consulted when the text matches none of them.
     */
    private static StateInfo describeDockingState(String stateText, boolean powered, boolean paired, boolean loaded, boolean locked, boolean extended) {
        if ("Locked".equalsIgnoreCase(stateText)) return new StateInfo("LOCKED", "LOCK", 0xFFFFAA33);
        if ("Locking".equalsIgnoreCase(stateText)) return new StateInfo("LOCKING", "LOCK", 0xFFFF8844);
        // Unpowered text counts only while powered is false; otherwise evaluation continues to the
        // flag checks.
        if ("Unpowered".equalsIgnoreCase(stateText) && !powered) return new StateInfo("UNPOWERED", "OFF", 0xFF555555);
        if ("Extended".equalsIgnoreCase(stateText)) return new StateInfo("EXTENDED", "SCAN", 0xFFFF8844);
        if (locked) return new StateInfo("LOCKED", "LOCK", 0xFFFFAA33);
        // Paired with a loaded partner reads DOCKED, while paired alone reads LINKED.
        if (paired && loaded) return new StateInfo("DOCKED", "PAIR", 0xFFFFAA33);
        if (paired) return new StateInfo("LINKED", "LINK", 0xFFFF8844);
        if (extended) return new StateInfo("SEARCHING", "SCAN", 0xFFFF8844);
        return new StateInfo("RETRACTED", "RET", themeNeutral());
    }

    /**
     * Gas supply, outlet and heater flags are screened first; the temperature, lift and setpoint
     * checks apply only once the heater is lit.
     */
    private static StateInfo describeHotAirBurnerState(boolean gasSupplied, boolean outletOpen, boolean heaterLit, float temperature, float lift, float setpoint, float vertical) {
        if (!gasSupplied && !heaterLit) return new StateInfo("IDLE", "IDLE", themeNeutral());
        if (gasSupplied && !outletOpen) return new StateInfo("BLOCKED", "HOLD", 0xFFFF8844);
        if (outletOpen && !heaterLit) return new StateInfo("VENTING", "FLOW", 0xFFFFAA33);
        // The trim threshold is setpoint minus 2 with a floor of 5. For example, setpoint 20 needs
        // lift 18, and setpoint 4 needs lift 5.
        if (heaterLit && lift >= Math.max(5f, setpoint - 2f)) return new StateInfo("TRIMMED", "TRIM", 0xFFFFAA33);
        if (heaterLit && (temperature >= 60f || vertical > 0.01f)) return new StateInfo("LIFTING", "LIFT", 0xFFFFAA33);
        if (heaterLit) return new StateInfo("BOUND", "BND", 0xFFFF8844);
        return new StateInfo(gasSupplied ? "HEATING" : "STANDBY", gasSupplied ? "HEAT" : "STBY", gasSupplied ? 0xFFFF8844 : themeNeutral());
    }

    /**
     * Combines vertical and thrust force margins into one badge, with a magnetic-hold case when
     * neither margin is significant.
     */
    private static StateInfo describeContraptionInfoState(float gravity, float lift, float verticalMargin, float forwardScale, float thrustMargin, float reverseScale, float holdForce, float demand, boolean resolved, boolean thrustEnabled) {
        // When demand and every force magnitude are at or below 0.01, the readout is treated as
        // having no contraption at all.
        if (demand <= 0.01f && Math.max(Math.max(lift, gravity), Math.max(Math.max(forwardScale, reverseScale), holdForce)) <= 0.01f) {
            return new StateInfo("NO CONTRAPTION", "WAIT", themeNeutral());
        }
        if (!resolved) return new StateInfo("UNRESOLVED", "UNRES", 0xFFFF8844);

        // Margins must exceed 12 % of gravity to count, with a floor of 25. For example, gravity
        // 1000 needs 120, and gravity 100 still needs 25.
        float verticalThreshold = Math.max(25f, gravity * 0.12f);
        float thrustScale = Math.max(forwardScale, reverseScale);
        // The thrust threshold uses the larger of forward and reverse scale. For example, 400 and
        // 600 give 90.
        float thrustThreshold = Math.max(25f, thrustScale * 0.15f);
        boolean climbing = verticalMargin >= verticalThreshold;
        boolean sinking = verticalMargin <= -verticalThreshold;
        boolean thrustUp = thrustEnabled && thrustMargin >= thrustThreshold;
        boolean thrustDown = thrustEnabled && thrustMargin <= -thrustThreshold;
        // MAG LOCK needs quiet margins and a hold force of at least 80 % of thrust scale, with a
        // floor of 50. For example, scale 600 needs 480.
        if (!climbing && !sinking && !thrustUp && !thrustDown && holdForce >= Math.max(50f, thrustScale * 0.8f)) {
            return new StateInfo("MAG LOCK", "LOCK", 0xFFFFAA33);
        }
        if (!climbing && !sinking && !thrustUp && !thrustDown) {
            return new StateInfo("TRIMMED", "TRIM", 0xFFFFAA33);
        }

        String verticalLabel = climbing ? "ASCEND" : sinking ? "SINK" : "";
        String verticalShort = climbing ? "ASC" : sinking ? "SNK" : "";
        String thrustLabel = thrustUp ? "THRUST" : thrustDown ? "BRAKE" : "";
        String thrustShort = thrustUp ? "THR" : thrustDown ? "BRK" : "";

        // When both a vertical and a thrust label are present they are joined, as in "ASCEND +
        // THRUST" and the short form "ASC+THR".
        String label;
        if (verticalLabel.isEmpty()) label = thrustLabel;
        else if (thrustLabel.isEmpty()) label = verticalLabel;
        else label = verticalLabel + " + " + thrustLabel;

        String shortLabel;
        if (verticalShort.isEmpty()) shortLabel = thrustShort;
        else if (thrustShort.isEmpty()) shortLabel = verticalShort;
        else shortLabel = verticalShort + "+" + thrustShort;

        // Sinking takes colour precedence over climbing, and a thrust-only state gets the
        // remaining colour.
        int color = sinking ? 0xFFFF4444 : climbing ? 0xFFFFAA33 : 0xFFFF8844;
        return new StateInfo(label, shortLabel, color);
    }

    /**
     * Operator flags come first, then live speed; the angle comparisons apply only to a wheel at
     * rest.
     */
    private static StateInfo describeSteeringState(float angle, float targetAngle, float commandAngle, float generatedSpeed, float logicalSpeed, boolean held, boolean inUse) {
        if (held) return new StateInfo("HELD", "HAND", 0xFFFF8844);
        if (inUse) return new StateInfo("RESERVED", "LINK", 0xFFFF8844);
        if (Math.abs(generatedSpeed) > 0.01f || Math.abs(logicalSpeed) > 0.01f) {
            return new StateInfo("TURNING", "LIVE", 0xFFFF8844);
        }
        // A command more than 0.5 away from the target means an order is still pending. An angle
        // more than 1 away from the target means the wheel is still moving toward it.
        if (Math.abs(commandAngle - targetAngle) > 0.5f) return new StateInfo("QUEUED", "QUEUE", 0xFFFF8844);
        if (Math.abs(angle - targetAngle) > 1.0f) return new StateInfo("TRACKING", "TRK", 0xFFFF8844);
        // All three angles within 1 of zero reads CENTERED. For example, angle, target and command
        // all at 30 fall through to SET.
        if (Math.abs(angle) <= 1.0f && Math.abs(targetAngle) <= 1.0f && Math.abs(commandAngle) <= 1.0f) {
            return new StateInfo("CENTERED", "CTR", 0xFFFFAA33);
        }
        return new StateInfo("SET", "SET", 0xFFFFAA33);
    }

    /**
     * A strong hit requires power, a hit, and currentPower of at least 12.
     */
    private static StateInfo describeLaserState(boolean powered, boolean hitPresent, float currentPower) {
        if (powered && hitPresent && currentPower >= 12f) return new StateInfo("STRONG HIT", "LOCK", 0xFFFFAA33);
        if (powered && hitPresent) return new StateInfo("TRACKING", "HIT", 0xFFFFAA33);
        if (powered) return new StateInfo("POWERED", "LIVE", 0xFFFF8844);
        return new StateInfo("CLEAR", "IDLE", themeNeutral());
    }

    /**
     * A hit without power still reads SEEING, so the hit flag is evaluated independently of power.
     */
    private static StateInfo describeOpticalState(boolean powered, boolean hitPresent) {
        if (powered && hitPresent) return new StateInfo("MATCHED", "LOCK", 0xFFFFAA33);
        if (hitPresent) return new StateInfo("SEEING", "VIEW", 0xFFFF8844);
        if (powered) return new StateInfo("POWERED", "ON", 0xFFFF8844);
        return new StateInfo("CLEAR", "CLR", themeNeutral());
    }

    /**
     * A negative distanceDelta means the target is getting nearer. Changes within ±0.25 fall
     * through to the angle checks, and ALIGNED also requires positive alignment.
     */
    private static StateInfo describeNavigationState(boolean hasTarget, float distanceDelta, float relativeAngle, float alignment) {
        if (!hasTarget) return new StateInfo("NO TARGET", "NONE", themeNeutral());
        if (distanceDelta <= -0.25f) return new StateInfo("CLOSING", "IN", 0xFFFFAA33);
        if (distanceDelta >= 0.25f) return new StateInfo("OPENING", "OUT", 0xFFFF8844);
        if (Math.abs(relativeAngle) <= 10f && alignment > 0f) return new StateInfo("ALIGNED", "SET", 0xFFFFAA33);
        // Tracking takes a warmer colour when the target lies more than 90 degrees off the
        // relative heading.
        return new StateInfo("TRACKING", "NAV", Math.abs(relativeAngle) > 90f ? 0xFFFF8844 : 0xFFFFAA33);
    }

    /**
     * Both flags give LIVE ENTRY, and either flag alone gives its own state.
     */
    private static StateInfo describeLinkedTypewriterState(boolean armed, boolean buffered) {
        if (armed && buffered) return new StateInfo("LIVE ENTRY", "LIVE", 0xFFFFAA33);
        if (armed) return new StateInfo("READY", "ARMED", 0xFFFF8844);
        if (buffered) return new StateInfo("BUFFERED", "TEXT", 0xFFFFAA33);
        return new StateInfo("IDLE", "IDLE", themeNeutral());
    }

    /**
     * Picks a single badge for the whole deck, and every readout may be null. Checks run in strict
     * priority: signal, engine heat, fuel, docking lock, strong vertical force, sensor contact,
     * blocked burner, navigation, helm, motion, vacuum, general force, burner, then READY.
     */
    private static StateInfo describeAeroFlightDeckState(
            PortableEngineReadout engine,
            VelocityReadout velocity,
            AltitudeReadout altitude,
            DockingReadout docking,
            SteeringReadout steering,
            LaserReadout laser,
            OpticalReadout optical,
            NavigationReadout navigation,
            HotAirBurnerReadout hotAirBurner,
            ContraptionInfoReadout contraption,
            int sourceCount
    ) {
        if (sourceCount <= 0)
            return new StateInfo("NO SIGNAL", "WAIT", themeNeutral());
        if (engine != null && engine.superheated())
            return new StateInfo("OVERHEAT", "HOT", 0xFFFF4444);
        // A burnPercent of exactly 0 is excluded, so an empty engine does not raise LOW FUEL here;
        // only values in the open range 0 to 20 do.
        if (engine != null && !engine.infiniteFuel() && engine.burnPercent() > 0f && engine.burnPercent() < 20f)
            return new StateInfo("LOW FUEL", "FUEL", 0xFFFF8844);
        if (docking != null && docking.locked())
            return new StateInfo("DOCKED", "LOCK", 0xFFFFAA33);
        // Uses the same vertical threshold formula as describeContraptionInfoState, so only a
        // climbing or sinking contraption takes priority at this point. Thrust-only states wait
        // until after motion and altitude.
        if (contraption != null && contraption.hasLiveForceData()) {
            float verticalThreshold = Math.max(25f, contraption.gravity() * 0.12f);
            if (contraption.verticalMargin() <= -verticalThreshold || contraption.verticalMargin() >= verticalThreshold)
                return contraption.state();
        }
        // Either sensor reporting a hit yields CONTACT, ahead of navigation and helm.
        if (((laser != null && laser.hitPresent()) || (optical != null && optical.hitPresent())))
            return new StateInfo("CONTACT", "PING", 0xFFFF8844);
        if (hotAirBurner != null && hotAirBurner.powered() && !hotAirBurner.canOutput())
            return hotAirBurner.state();
        if (navigation != null && navigation.hasTarget())
            return navigation.state();
        if (steering != null && (steering.held() || steering.inUse()))
            return steering.state();
        // Motion uses absolute values on both speeds, unlike describeVelocityState, which checks
        // the raw horizontal value.
        if (velocity != null && (Math.abs(velocity.horizontalVelocity()) > 0.01f || Math.abs(velocity.axisVelocity()) > 0.01f))
            return velocity.state();
        // Vacuum is detected from airPressure at 5 or below, matching the VACUUM bound of
        // describeAltitudeState.
        if (altitude != null && altitude.airPressure() <= 5f)
            return altitude.state();
        if (contraption != null && contraption.hasLiveForceData())
            return contraption.state();
        if (hotAirBurner != null)
            return hotAirBurner.state();
        return new StateInfo("READY", "AERO", 0xFFFFAA33);
    }

    /**
     * Builds the single status sentence shown under the badge. Its priority order is close to
     * describeAeroFlightDeckState but not identical: engine heat and fuel are not checked first,
     * and laser and optical hits are reported separately.
     */
    private static String buildAeroDeckLine(
            PortableEngineReadout engine,
            VelocityReadout velocity,
            AltitudeReadout altitude,
            DockingReadout docking,
            SteeringReadout steering,
            NavigationReadout navigation,
            LaserReadout laser,
            OpticalReadout optical,
            HotAirBurnerReadout hotAirBurner,
            ContraptionInfoReadout contraption,
            int sourceCount
    ) {
        if (sourceCount <= 0)
            return "Bind motion, helm, lift, and force sources to light the bridge.";
        if (docking != null && docking.locked())
            return "Dock lock confirmed • connector holding position.";
        // The vertical threshold matches the badge logic. For example, gravity 500 gives max(25,
        // 60) = 60, so a margin of -80 produces the losing-to-gravity message.
        if (contraption != null && contraption.hasLiveForceData()) {
            float verticalThreshold = Math.max(25f, contraption.gravity() * 0.12f);
            if (contraption.verticalMargin() <= -verticalThreshold)
                return "Net vertical " + formatSignedForce(contraption.verticalMargin()) + " • support is losing to gravity.";
            if (contraption.verticalMargin() >= verticalThreshold)
                return "Net vertical " + formatSignedForce(contraption.verticalMargin()) + " • craft is climbing with margin.";
            // Here the braking threshold is based on forwardScale alone, so it can differ from the
            // badge's threshold when reverseScale is larger.
            float thrustThreshold = Math.max(25f, contraption.forwardScale() * 0.15f);
            if (contraption.thrustMargin() <= -thrustThreshold)
                return "Braking forces are beating thrust by " + formatSignedForce(contraption.thrustMargin()) + ".";
        }
        // The gas type text is passed through shortGasLabel before being placed at the start of
        // the sentence.
        if (hotAirBurner != null && hotAirBurner.powered() && !hotAirBurner.canOutput())
            return shortGasLabel(hotAirBurner.gasTypeText()) + " feed is commanded but blocked • inspect balloon and plumbing.";
        if (navigation != null && navigation.hasTarget())
            return "Nav " + navigation.state().shortLabel + " • " + formatCompact(navigation.distanceToTarget())
                    + " out at " + formatAngle(navigation.signedAngle()) + ".";
        if (laser != null && laser.hitPresent())
            return "Laser contact at " + formatCompact(laser.closestHitDistance()) + " • watch the bow.";
        if (optical != null && optical.hitPresent())
            return "Optical contact on " + optical.blockName() + " at " + formatCompact(optical.hitDistance()) + ".";
        if (steering != null && (steering.held() || steering.inUse()))
            return steering.activityLine() + ".";
        if (velocity != null && (Math.abs(velocity.horizontalVelocity()) > 0.01f || Math.abs(velocity.axisVelocity()) > 0.01f)) {
            // Prefers horizontal speed when it is above 0.01, otherwise uses axis speed magnitude.
            // For example, horizontal 0 and axis -3 reports 3.
            float speed = velocity.horizontalVelocity() > 0.01f ? velocity.horizontalVelocity() : Math.abs(velocity.axisVelocity());
            if (contraption != null && contraption.hasLiveForceData()) {
                // With live force data the cruise line reports thrust margin instead of the engine
                // state.
                return "Cruising " + formatCompact(speed) + " horizontal • thrust margin "
                        + formatSignedForce(contraption.thrustMargin()) + ".";
            }
            return "Cruising " + formatCompact(speed) + " horizontal with "
                    + (engine != null ? engine.state().shortLabel : "quiet") + " drive.";
        }
        if (contraption != null && contraption.hasLiveForceData()) {
            return "Force trim vertical " + formatSignedForce(contraption.verticalMargin())
                    + " • thrust " + formatSignedForce(contraption.thrustMargin()) + ".";
        }
        // Any altitude readout reaching this point produces the holding line, so the branches
        // below only run when altitude is null.
        if (altitude != null)
            return "Holding " + formatCoordinate(altitude.worldHeight()) + "y • control band "
                    + formatCoordinate(altitude.lowBandHeight()) + ".." + formatCoordinate(altitude.highBandHeight()) + ".";
        // Passes false to aeroEngineFuelText for the engine's fuel text.
        if (engine != null)
            return "Drive line " + engine.state().label + " • " + aeroEngineFuelText(engine, false) + ".";
        // Reached only when altitude and engine are null and no earlier branch matched, so the
        // height part prints "--".
        if (velocity != null || altitude != null)
            return "Cruise steady • " + (velocity != null ? formatCompact(velocity.horizontalVelocity() > 0.01f ? velocity.horizontalVelocity() : Math.abs(velocity.axisVelocity())) : "--") + " horizontal at " + (altitude != null ? formatCoordinate(altitude.worldHeight()) + "y" : "--") + ".";
        // Fallback when at least one source is counted but no readout produced a message.
        return "Flight deck assembled • systems are live.";
    }

}
