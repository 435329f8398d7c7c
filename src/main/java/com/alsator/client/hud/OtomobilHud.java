/*
 * Draws a vehicle dashboard overlay each frame from flight-controller telemetry, the player's
 * velocity and a fuel snapshot, and keeps all smoothing, trip, gear and session statistics in
 * static fields that persist between frames. The render entry point first derives frame time,
 * slip, steering, speed, acceleration and gear values and advances the accumulators. It then draws
 * the widgets one by one, each wrapped in scaleAt so the whole layout grows or shrinks around a
 * fixed anchor. Long-lived totals and the all-time top speed are pushed to OtomobilPersistedStats,
 * and warnings are gathered, sorted by severity and drawn as a stack under the heading tape.
 */
package com.alsator.client.hud;

import com.alsator.flight.FlightMode;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class OtomobilHud {

    /**
     * ARGB colours with alpha in the top byte: the 0xFF ones are opaque, and the lower alpha
     * prefixes let the world show through panels, dim text and ticks.
     */
    private static final int COL_FRAME = 0xFFB8FFE8;
    private static final int COL_FRAME_DIM = 0xC07FE2C8;
    private static final int COL_TEXT = 0xFFE8FFF4;
    private static final int COL_TEXT_DIM = 0xC0A8C8C0;
    private static final int COL_AMBER = 0xFFFFC34D;
    private static final int COL_AMBER_DIM = 0xC0E2A23D;
    private static final int COL_CYAN = 0xFF7BE6FF;
    private static final int COL_CYAN_DIM = 0xC05CC9E2;
    private static final int COL_OK = 0xFF78FFC4;
    private static final int COL_WARN = 0xFFFFC965;
    private static final int COL_DANGER = 0xFFFF6F6F;
    private static final int COL_PANEL_BG = 0x90050810;
    private static final int COL_PANEL_BG2 = 0x60050810;
    private static final int COL_TICK_DIM = 0x60B8FFE8;

    /**
     * Zero means no frame has been drawn yet, so the first call uses a fixed 1/60 s step instead
     * of a huge gap since the clock's origin.
     */
    private static long lastFrameNanos = 0L;

    /**
     * Eased display values carried from frame to frame. Because they are static, every render call
     * moves them further toward the latest target.
     */
    private static float smoothedSpeedMps = 0f;
    private static float smoothedCommandedRpm = 0f;
    private static float smoothedActualRpm = 0f;
    private static float smoothedSlipPct = 0f;
    private static float smoothedSteerDeg = 0f;
    private static float smoothedTotalFuel = 0f;
    private static float fuelBarPctSmoothed = 0f;

    /**
     * Shared 1 Hz pulse in [0, 1], recomputed each frame and used only to animate urgent warning
     * chips.
     */
    private static float warningPulse = 0f;

    /**
     * Last shown travel direction: 1 forward, -1 reverse, 0 idle. gearChangeTimeNanos marks when
     * it last changed, which drives the chip's pop animation.
     */
    private static int gearDirection = 0;
    private static long gearChangeTimeNanos = 0L;
    private static float gearChangeAnim = 0f;

    /**
     * Client-side odometer for this session. It is capped at 9,999,999 m so the trip line never
     * overflows its format.
     */
    private static double tripDistanceM = 0.0;

    private static float fuelShimmerPhase = 0f;

    /**
     * Session statistics: the top speed, plus a time-weighted average kept as the sum of speed
     * times dt over the seconds spent moving.
     */
    private static float topSpeedSessionMps = 0f;
    private static double avgSpeedSumMxS = 0.0;
    private static double avgSpeedWindowSec = 0.0;
    private static double driveTimeSessionSec = 0.0;

    /**
     * Zero means the all-time record has not been beaten this session, so the bump animation stays
     * off.
     */
    private static long topSpeedBrokenNanos = 0L;
    private static float topSpeedBumpAnim = 0f;

    /**
     * Distance and drive time not yet handed to OtomobilPersistedStats. They are flushed once each
     * reaches 1.0 so persistence is not written every frame.
     */
    private static double pendingTotalTripFlushM = 0.0;
    private static double pendingTotalDriveFlushSec = 0.0;

    /**
     * Forward and lateral velocity from the previous frame, differenced against the current frame
     * to estimate acceleration in g.
     */
    private static float prevForwardMps = 0f;
    private static float prevLateralMps = 0f;
    private static float smoothedForwardAccelG = 0f;
    private static float smoothedLateralAccelG = 0f;

    /**
     * Speed below which the vehicle counts as stopped. It gates the stat accrual, the idle-gear
     * decision and the moving dot in the stats panel.
     */
    private static final float MOVING_EPS_MPS = 0.1f;

    private OtomobilHud() {
    }

    /**
     * Must be called once per drawn frame, since every call advances the static smoothing and
     * accumulators by the measured frame time. When telemetry is null, zero-filled six-wheel
     * arrays stand in, so all wheel math still runs and reads as idle.
     */
    public static void render(GuiGraphics g, Minecraft mc, @Nullable BlockPos anchorPos,
                              int w, int h, int centerX, int centerY, float uiScale,
                              @Nullable FccTelemetryPacket telemetry,
                              @Nullable FccGuiSnapshot guiSnapshot,
                              boolean linked, boolean stale,
                              boolean differentialSteering,
                              float headingDeg, float yawDeg,
                              float velX, float velY, float velZ,
                              net.minecraft.client.DeltaTracker tickDelta) {

        long nowNanos = System.nanoTime();
        // Frame time is capped at 0.25 s, so after a pause the easing and odometer do not jump.
        // For example, a 2 s stall counts as 0.25 s, while a 50 ms frame gives dt = 0.05.
        float dt = lastFrameNanos == 0L ? (1f / 60f)
                : Math.min(0.25f, (nowNanos - lastFrameNanos) / 1_000_000_000f);
        lastFrameNanos = nowNanos;

        int[] wheels = telemetry != null ? telemetry.vehicleWheelRpm() : new int[6];
        int[] actualWheels = telemetry != null ? telemetry.actualWheelRpm() : new int[6];
        int[] steers = telemetry != null ? telemetry.vehicleWheelSteer() : new int[6];

        // The mean values feed the smoothed COM/ACT readouts, and the largest absolute value sets
        // the colour scale of the per-wheel grid.
        int vehicleCommandedRpm = mean(wheels);
        int vehicleActualRpm = mean(actualWheels);
        int totalCommandedRpm = maxAbs(wheels);
        int totalActualRpm = maxAbs(actualWheels);

        // Per-wheel slip factor: either spinning faster than ground speed allows, or stalling against the command.
        float slipMps = Math.max(0.0f, smoothedSpeedMps);
        // Fixed factor turning ground speed in m/s into an expected wheel RPM. It uses the
        // smoothed speed from the previous frame, because smoothing for this frame happens below.
        float rpmPerMpsBlank = 19.1f;
        float[] wheelSlipFacts = new float[6];
        for (int i = 0; i < 6; i++) {
            int commanded = i < wheels.length ? wheels[i] : 0;
            float actual = Math.abs(i < actualWheels.length ? actualWheels[i] : 0);
            float cAbs = Math.abs(commanded);
            float expectedRpm = slipMps * rpmPerMpsBlank;
            float overSpeed = 0f;
            // Over-speed ramps from 0 to 1 over the 200 RPM above 1.6x expected plus 30. For
            // example, at 5 m/s the threshold is 95.5*1.6+30 = 182.8, so 300 RPM actual gives
            // (300-182.8)/200 = 0.59.
            if (actual > 80f && actual > expectedRpm * 1.6f + 30f) {
                overSpeed = Mth.clamp((actual - (expectedRpm * 1.6f + 30f)) / 200f, 0f, 1f);
            }
            float underSpin = 0f;
            // Under-spin applies when the command exceeds 60 RPM and the wheel turns at less than
            // a quarter of it. For example, 200 commanded and 20 actual gives 1 - 20/50 = 0.6.
            if (cAbs > 60f && actual < cAbs * 0.25f) {
                underSpin = Mth.clamp(1f - actual / Math.max(1f, cAbs * 0.25f), 0f, 1f);
            }
            // Each wheel keeps the worse of its two factors, and the overall slip percentage is
            // the worst wheel times 100.
            wheelSlipFacts[i] = Math.max(overSpeed, underSpin);
        }
        float wheelSlipMax = 0f;
        for (float f : wheelSlipFacts) wheelSlipMax = Math.max(wheelSlipMax, f);
        float wheelSlipPct = wheelSlipMax * 100f;

        // Steering is averaged over the two front wheels.
        float steerAverage = 0f;
        int steerCount = 0;
        for (int i = 0; i < 2 && i < steers.length; i++) {
            steerAverage += steers[i]; steerCount++;
        }
        if (steerCount > 0) steerAverage /= steerCount;
        // The averaged command is scaled so that 15 maps to 450 degrees of wheel rotation and then
        // clamped. For example, an average of 7.5 gives 225 degrees.
        float steerDegrees = Mth.clamp((steerAverage / 15f) * 450f, -450f, 450f);

        // NaN marks no link: it blocks the odometer update below, and the speed widget shows
        // dashes instead.
        float speedMps = linked ? (float) Math.hypot(velX, velZ) : Float.NaN;
        smoothedSpeedMps = HudEasing.expSmooth(smoothedSpeedMps, speedMps, 0.10f, dt);
        smoothedCommandedRpm = HudEasing.expSmooth(smoothedCommandedRpm, vehicleCommandedRpm, 0.08f, dt);
        smoothedActualRpm = HudEasing.expSmooth(smoothedActualRpm, vehicleActualRpm, 0.08f, dt);
        smoothedSlipPct = HudEasing.expSmooth(smoothedSlipPct, wheelSlipPct, 0.20f, dt);
        smoothedSteerDeg = HudEasing.expSmooth(smoothedSteerDeg, steerDegrees, 0.12f, dt);

        float yawRad = (float) Math.toRadians(yawDeg);
        // Projects horizontal velocity onto the facing direction. At yaw 0 forward equals velZ,
        // and at yaw 90 it equals -velX.
        float forwardMpsRaw = (velX * -(float) Math.sin(yawRad) + velZ * (float) Math.cos(yawRad));

        // Distance integrates unsmoothed speed times dt. For example, 10 m/s over a 0.05 s frame
        // adds 0.5 m to both the trip and the pending persistence total.
        if (Float.isFinite(speedMps)) {
            double step = speedMps * dt;
            tripDistanceM += step;
            if (tripDistanceM > 9_999_999.0) tripDistanceM = 9_999_999.0;
            pendingTotalTripFlushM += step;
        }

        // Sideways component, perpendicular to the forward one above. At yaw 0 it equals velX.
        float lateralMpsRaw = velX * (float) Math.cos(yawRad) + velZ * (float) Math.sin(yawRad);
        // Acceleration is the change in velocity divided by dt and converted to g. For example, 10
        // to 12 m/s in 0.05 s is 40 m/s², about 4.08 g. Tiny dt values are skipped so the division
        // cannot blow up.
        if (Float.isFinite(forwardMpsRaw) && Float.isFinite(lateralMpsRaw) && dt > 1e-4f) {
            float aFwd = (forwardMpsRaw - prevForwardMps) / dt;
            float aLat = (lateralMpsRaw - prevLateralMps) / dt;
            float fG = aFwd / 9.81f;
            float lG = aLat / 9.81f;
            // Ignore implausible spikes (teleports, chunk reloads).
            if (Math.abs(fG) < 25f) smoothedForwardAccelG = HudEasing.expSmooth(smoothedForwardAccelG, fG, 0.18f, dt);
            if (Math.abs(lG) < 25f) smoothedLateralAccelG = HudEasing.expSmooth(smoothedLateralAccelG, lG, 0.18f, dt);
        }
        // Non-finite velocity resets the stored previous value to 0, so the next finite frame may
        // see one large delta. The 25 g filter above discards that.
        prevForwardMps = Float.isFinite(forwardMpsRaw) ? forwardMpsRaw : 0f;
        prevLateralMps = Float.isFinite(lateralMpsRaw) ? lateralMpsRaw : 0f;

        float currentSpeed = Float.isFinite(speedMps) ? speedMps : 0f;
        // Average speed, drive time and top speed only accrue while moving, so parked time does
        // not dilute the average.
        if (currentSpeed > MOVING_EPS_MPS) {
            avgSpeedSumMxS += currentSpeed * dt;
            avgSpeedWindowSec += dt;
            driveTimeSessionSec += dt;
            pendingTotalDriveFlushSec += dt;
            if (currentSpeed > topSpeedSessionMps) topSpeedSessionMps = currentSpeed;
            // A new all-time record is stored right away, and the timestamp starts the 0.7 s
            // highlight on the stats panel's TOP value.
            if (currentSpeed > OtomobilPersistedStats.getTopSpeedAllTimeMps()) {
                OtomobilPersistedStats.recordTopSpeedSample(currentSpeed);
                topSpeedBrokenNanos = nowNanos;
            }
        }
        // Persisted totals are flushed in whole units to avoid writing every frame.
        if (pendingTotalTripFlushM >= 1.0) {
            OtomobilPersistedStats.addTripDistanceM(pendingTotalTripFlushM);
            pendingTotalTripFlushM = 0.0;
        }
        if (pendingTotalDriveFlushSec >= 1.0) {
            OtomobilPersistedStats.addDriveTimeSec(pendingTotalDriveFlushSec);
            pendingTotalDriveFlushSec = 0.0;
        }
        // The bump animation starts at 1 when a record breaks and eases to 0 over 0.7 s, using 1
        // minus an ease-out curve of the elapsed fraction.
        float bumpElapsedSec = (nowNanos - topSpeedBrokenNanos) / 1_000_000_000f;
        topSpeedBumpAnim = topSpeedBrokenNanos == 0L ? 0f
                : 1f - HudEasing.easeOutCubic(Mth.clamp(bumpElapsedSec / 0.7f, 0f, 1f));

        float avgThrustSigned = vehicleThrustAverage(telemetry);
        // Hysteresis: above 0.25 m/s either way sets the direction. Below 0.1 m/s the averaged
        // thrust decides, with a 0.1 dead band giving idle. Between 0.1 and 0.25 m/s the previous
        // gear is kept, so the chip does not flicker near a stop.
        int newGear = gearDirection;
        if (forwardMpsRaw > 0.25f) newGear = 1;
        else if (forwardMpsRaw < -0.25f) newGear = -1;
        else if (Math.abs(forwardMpsRaw) < MOVING_EPS_MPS) {
            if (avgThrustSigned > 0.1f) newGear = 1;
            else if (avgThrustSigned < -0.1f) newGear = -1;
            else newGear = 0;
        }
        if (newGear != gearDirection) {
            gearDirection = newGear;
            gearChangeTimeNanos = nowNanos;
        }
        float gearElapsedSec = (nowNanos - gearChangeTimeNanos) / 1_000_000_000f;
        // Pop animation value: 1 at the moment the gear changes, falling to 0 after 0.35 s.
        gearChangeAnim = 1f - HudEasing.easeOutCubic(Mth.clamp(gearElapsedSec / 0.35f, 0f, 1f));

        warningPulse = (float) (0.5 + 0.5 * Math.sin(nowNanos / 1_000_000_000.0 * Math.PI * 2.0));

        HelmetFuelSnapshot.Snapshot fuel = HelmetFuelSnapshot.read(anchorPos);
        smoothedTotalFuel = HudEasing.expSmooth(smoothedTotalFuel, fuel.totalMb, 0.25f, dt);
        // With no real capacity (0.5 mB or less) the bar target is 0. Otherwise the target is the
        // smoothed fuel divided by capacity, itself smoothed again for the bar.
        float targetBarFill = fuel.totalCapacityMb > 0.5f
                ? Mth.clamp(smoothedTotalFuel / fuel.totalCapacityMb, 0f, 1f) : 0f;
        fuelBarPctSmoothed = HudEasing.expSmooth(fuelBarPctSmoothed, Mth.clamp(targetBarFill, 0f, 1f), 0.20f, dt);
        // The shimmer position wraps in [0, 1) and advances 0.6 per second, so one sweep across
        // the filled bar takes about 1.7 s.
        fuelShimmerPhase += dt * 0.6f;
        if (fuelShimmerPhase > 1f) fuelShimmerPhase -= 1f;

        Font font = mc.font;

        // The heading tape leaves 80 px per side on narrow screens and never grows past 260 px.
        int headingW = Math.min(w - 160, 260);
        int headingCx = centerX;
        int headingY = 18;
        // Each widget is drawn through scaleAt with its own pivot, so uiScale enlarges it around
        // that point rather than around the screen origin.
        scaleAt(g, headingCx, headingY, uiScale, () ->
                renderHeadingTape(g, font, headingCx, headingY, headingW, headingDeg));

        int linkChipY = 44;
        int linkChipW = 160;
        int linkChipLeft = centerX - linkChipW / 2;
        scaleAt(g, linkChipLeft + linkChipW / 2, linkChipY, uiScale, () ->
                renderLinkStatusChip(g, font, linkChipLeft, linkChipY, linkChipW, linked, anchorPos != null));

        int speedCx = centerX;
        int speedCy = h - 92;
        scaleAt(g, speedCx, speedCy, uiScale, () ->
                renderSpeedWidget(g, font, speedCx, speedCy, smoothedSpeedMps, gearDirection < 0, linked));

        int tripCx = centerX;
        int tripY = speedCy + 36;
        // scaleAt runs the lambda at once, so these copies hold the same values. Locals that are
        // reassigned, such as steerAverage, must be copied into effectively final variables before
        // a lambda can capture them.
        double tripLatched = tripDistanceM;
        scaleAt(g, tripCx, tripY, uiScale, () ->
                renderTripLine(g, font, tripCx, tripY, tripLatched));

        int gearCx = centerX;
        int gearCy = speedCy - 38;
        scaleAt(g, gearCx, gearCy, uiScale, () ->
                renderGearChip(g, font, gearCx, gearCy, gearDirection, gearChangeAnim));

        int steerCx = 96;
        int steerCy = h - 90;
        int steerRadius = 44;
        float steerAvgLatched = steerAverage;
        // Differential-steering vehicles show left/right track bars in place of the steering-wheel
        // dial, in the same spot.
        if (differentialSteering) {
            scaleAt(g, steerCx, steerCy, uiScale, () ->
                    renderTrackBars(g, font, steerCx, steerCy, steerRadius, wheels, actualWheels));
        } else {
            scaleAt(g, steerCx, steerCy, uiScale, () ->
                    renderSteeringWheel(g, font, steerCx, steerCy, steerRadius, smoothedSteerDeg, steerAvgLatched));
        }

        int rpmX = 18;
        int rpmY = 70;
        int rpmW = 190;
        int rpmH = 96;
        // The RPM block scales around its top-left corner, while the fuel and stats panels below
        // scale around their top-right corners.
        scaleAt(g, rpmX, rpmY, uiScale, () ->
                renderRpmBlock(g, font, rpmX, rpmY, rpmW, rpmH, differentialSteering,
                        smoothedCommandedRpm, smoothedActualRpm, smoothedSlipPct, wheels, actualWheels,
                        totalCommandedRpm, totalActualRpm, wheelSlipFacts, nowNanos));

        int fuelX = rpmX;
        int fuelY = rpmY + rpmH + 6;
        int fuelW = 190;
        // This must equal the height renderFuelBlock draws, or the stats panel placed just below
        // will overlap or leave a gap.
        int fuelH = computeFuelBlockHeight(fuel);
        scaleAt(g, fuelX + fuelW, fuelY, uiScale, () ->
                renderFuelBlock(g, font, fuelX, fuelY, fuelW, fuel, smoothedTotalFuel, fuelBarPctSmoothed,
                        fuelShimmerPhase, nowNanos));

        int statsX = fuelX;
        int statsW = fuelW;
        int statsY = fuelY + fuelH + 6;
        int statsH = 76;
        float topSessionLatched = topSpeedSessionMps;
        float topAllTimeLatched = OtomobilPersistedStats.getTopSpeedAllTimeMps();
        // The average is only shown after more than 0.1 s of moving time, which avoids dividing by
        // a near-zero window.
        float avgSpeedLatched = avgSpeedWindowSec > 0.1 ? (float)(avgSpeedSumMxS / avgSpeedWindowSec) : 0f;
        double driveTimeSessionLatched = driveTimeSessionSec;
        double driveTimeTotalLatched = OtomobilPersistedStats.getTotalDriveTimeSec();
        float topBumpAnimLatched = topSpeedBumpAnim;
        float accelForwardLatched = smoothedForwardAccelG;
        float accelStrafeLatched = smoothedLateralAccelG;
        scaleAt(g, statsX + statsW, statsY, uiScale, () ->
                renderStatsPanel(g, font, statsX, statsY, statsW, statsH,
                        smoothedSpeedMps,
                        topSessionLatched, topAllTimeLatched,
                        avgSpeedLatched,
                        driveTimeSessionLatched, driveTimeTotalLatched,
                        accelForwardLatched, accelStrafeLatched,
                        topBumpAnimLatched, nowNanos));

        // The warning stack is drawn last, so it paints over other widgets, and it is skipped
        // entirely when nothing is raised.
        List<HudWarnings.Entry> warnings = collectWarnings(fuel, smoothedSlipPct, smoothedTotalFuel, stale, guiSnapshot);
        if (!warnings.isEmpty()) {
            int warnCx = centerX;
            int warnY = headingY + 28;
            scaleAt(g, warnCx, warnY, uiScale, () ->
                    renderWarningStack(g, font, warnCx, warnY, warnings, warningPulse));
        }
    }

    /**
     * Draws a fixed 144x56 panel whose frame turns warning-coloured when unlinked, with the speed
     * right-aligned in large scaled text.
     */
    private static void renderSpeedWidget(GuiGraphics g, Font f,
                                          int cx, int cy, float speedMps, boolean reverse, boolean linked) {
        int w = 144, h = 56;
        int x = cx - w / 2, y = cy - h / 2;

        g.fill(x, y, x + w, y + h, COL_PANEL_BG);
        drawFrame(g, x, y, w, h, linked ? COL_AMBER_DIM : COL_WARN);

        String header = "SPEED  m/s";
        g.drawString(f, header, x + 8, y + 4, COL_AMBER_DIM, false);

        String valStr;
        String decStr;
        if (linked) {
            // The speed is split into a whole part and one truncated decimal. For example, 12.37
            // gives " 12" and ".3". The whole part is capped at 999 so the three-digit field
            // holds.
            float safe = Math.max(0f, Math.abs(speedMps));
            int whole = (int) Math.floor(safe);
            int dec = (int) Math.floor((safe - whole) * 10f);
            valStr = String.format(Locale.ROOT, "%3d", Math.min(whole, 999));
            decStr = String.format(Locale.ROOT, ".%d", dec);
        } else {
            valStr = "---";
            decStr = ".-";
        }

        float scale = 2.6f;
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        int bigW = f.width(valStr);
        int decW = f.width(decStr);
        // The scaled width is used to right-align the big digits 8 px from the panel edge, since
        // the pose scale happens after the translate.
        int totalW = (int)Math.ceil(bigW * scale);
        int valX = x + w - 8 - totalW;
        int valY = y + 18;
        pose.pushPose();
        pose.translate(valX, valY, 0);
        pose.scale(scale, scale, 1f);
        g.drawString(f, valStr, 0, 0, COL_AMBER, false);
        pose.popPose();

        g.drawString(f, decStr, x + w - 6 - decW, y + h - 14, COL_AMBER_DIM, false);

        // A small warning-coloured square in the lower left marks reverse travel.
        if (reverse) {
            int dotX = x + 8, dotY = y + h - 12;
            g.fill(dotX, dotY, dotX + 6, dotY + 6, COL_WARN);
        }
    }

    /**
     * Labels the gear and scales the chip around its own centre by up to 12% while anim is near 1,
     * giving a brief pop after each change.
     */
    private static void renderGearChip(GuiGraphics g, Font f,
                                       int cx, int cy, int gear, float anim) {
        String label;
        int col;
        switch (gear) {
            case -1 -> { label = "\u25BC  REV"; col = COL_WARN; }
            case 1 -> { label = "\u25B2  FWD"; col = COL_OK; }
            default -> { label = "\u25A0  IDLE"; col = COL_TEXT_DIM; }
        }
        int w = f.width(label) + 20;
        int px = cx - w / 2;
        int py = cy - (f.lineHeight + 6) / 2;
        float popScale = 1f + anim * 0.12f;
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        pose.pushPose();
        // Translate, scale, translate back: this makes (cx, cy) the fixed point of the scale, so
        // the chip grows in place.
        pose.translate(cx, cy, 0);
        pose.scale(popScale, popScale, 1f);
        pose.translate(-cx, -cy, 0);
        g.fill(px, py, px + w, py + f.lineHeight + 6, COL_PANEL_BG);
        drawFrame(g, px, py, w, f.lineHeight + 6, col);
        g.drawString(f, label, px + 10, py + 3, col, false);
        pose.popPose();
    }

    /**
     * Dial with 0 degrees pointing up. Angles are offset by -90 because screen y grows downward,
     * so positive deg turns the needle clockwise, toward R.
     */
    private static void renderSteeringWheel(GuiGraphics g, Font f,
                                            int cx, int cy, int r,
                                            float deg, float avgCommand) {
        int pad = r + 18;
        g.fill(cx - pad, cy - pad, cx + pad, cy + pad, COL_PANEL_BG2);

        drawDottedCircle(g, cx, cy, r, COL_CYAN_DIM, 5);
        drawDottedCircle(g, cx, cy, r - 4, COL_TICK_DIM, 9);

        // Twelve ticks, one every 30 degrees, run from just inside to just outside the radius.
        for (int i = 0; i < 360; i += 30) {
            float a = (float) Math.toRadians(i - 90);
            int x1 = cx + Math.round(Mth.cos(a) * (r - 2));
            int y1 = cy + Math.round(Mth.sin(a) * (r - 2));
            int x2 = cx + Math.round(Mth.cos(a) * (r + 3));
            int y2 = cy + Math.round(Mth.sin(a) * (r + 3));
            drawLine(g, x1, y1, x2, y2, COL_FRAME_DIM);
        }

        float rad = (float) Math.toRadians(deg - 90);
        int xTip = cx + Math.round(Mth.cos(rad) * (r - 6));
        int yTip = cy + Math.round(Mth.sin(rad) * (r - 6));

        drawLine(g, cx, cy, xTip, yTip, COL_AMBER);
        drawFilledDiamond(g, xTip, yTip, 3, COL_AMBER);

        g.fill(cx - 3, cy - 3, cx + 4, cy + 4, COL_CYAN);

        // The tag shows both the smoothed dial angle and the raw averaged steer command on its
        // -15..15 scale.
        String tag = String.format(Locale.ROOT, "STEER  %+4d\u00B0  (%+d/15)",
                Math.round(deg), Math.round(avgCommand));
        int tagW = f.width(tag);
        g.drawString(f, tag, cx - tagW / 2, cy + r + 6, COL_TEXT_DIM, false);

        g.drawString(f, "L", cx - r - 14, cy - 4, COL_FRAME_DIM, false);
        g.drawString(f, "R", cx + r + 8, cy - 4, COL_FRAME_DIM, false);
    }

    /**
     * Draws the left-hand text readouts plus a 2x3 wheel grid in FL/FR, ML/MR, RL/RR order,
     * matching wheel array indices 0 to 5.
     */
    private static void renderRpmBlock(GuiGraphics g, Font f,
                                       int x, int y, int w, int h, boolean differentialSteering,
                                       float commandedRpm, float actualRpm, float slipPct,
                                       int[] wheels, int[] actualWheels,
                                       int totalCommandedRpm, int totalActualRpm,
                                       float[] wheelSlipFacts, long nowNanos) {

        g.fill(x, y, x + w, y + h, COL_PANEL_BG);
        drawFrame(g, x, y, w, h, COL_CYAN_DIM);

        String header = differentialSteering ? "TRACK RPM" : "WHEEL RPM";
        g.drawString(f, header, x + 8, y + 4, COL_CYAN, false);

        g.drawString(f, String.format(Locale.ROOT, "COM  %+5d", Math.round(commandedRpm)),
                x + 8, y + 18, COL_AMBER, false);
        g.drawString(f, String.format(Locale.ROOT, "ACT  %+5d", Math.round(actualRpm)),
                x + 8, y + 30, COL_OK, false);

        // Slip colour bands: under 10% is OK, under 30% is a warning, and anything higher is
        // danger.
        int slipCol = slipPct < 10f ? COL_OK : slipPct < 30f ? COL_WARN : COL_DANGER;
        g.drawString(f, String.format(Locale.ROOT, "SLIP %4.0f%%", Math.min(slipPct, 999f)),
                x + 8, y + 42, slipCol, false);

        // 2x3 wheel grid, each cell tinted by actual RPM relative to the peak.
        int gridX = x + 110;
        int gridY = y + 18;
        int cell = 10;
        int gap = 6;
        String[] lbl = {"FL", "FR", "ML", "MR", "RL", "RR"};
        // The colour reference never drops below 64 RPM, so near-idle wheels do not saturate the
        // scale.
        int maxRef = Math.max(totalActualRpm, Math.max(totalCommandedRpm, 64));
        for (int i = 0; i < 6; i++) {
            int col = i % 2, row = i / 2;
            // Columns are 34 px apart, leaving room for each label, and rows are 18 px apart.
            int cx = gridX + col * (cell + gap + 18);
            int cy = gridY + row * (cell + gap + 2);

            float v = maxRef <= 0 ? 0f :
                    Math.min(1f, Math.abs((float) actualWheels[i]) / maxRef);
            // Four-stop ramp: dim under 5%, dim to OK up to 35%, OK to amber up to 75%, then amber
            // to danger. For example, v = 0.5 blends OK to amber at 0.375.
            int fill = v < 0.05f ? COL_TEXT_DIM :
                    v < 0.35f ? HudEasing.blendArgb(COL_TEXT_DIM, COL_OK, v * 2f) :
                            v < 0.75f ? HudEasing.blendArgb(COL_OK, COL_AMBER, (v - 0.35f) / 0.40f) :
                                    HudEasing.blendArgb(COL_AMBER, COL_DANGER, Math.min(1f, (v - 0.75f) / 0.25f));
            g.fill(cx, cy, cx + cell, cy + cell, fill);

            // A danger outline marks a wheel turning at under a quarter of its command, using
            // integer division. For example, 200 commanded and 49 actual qualifies.
            if (wheels[i] != 0 && Math.abs(actualWheels[i]) < Math.abs(wheels[i]) / 4) {
                drawRect(g, cx - 1, cy - 1, cell + 2, cell + 2, COL_DANGER);
            }

            g.drawString(f, lbl[i], cx + cell + 2, cy + 1, COL_TEXT_DIM, false);

            float slipFact = wheelSlipFacts != null && i < wheelSlipFacts.length ? wheelSlipFacts[i] : 0f;
            if (slipFact > 0.05f) {
                drawTractionWarning(g, cx + cell + 2 + 12, cy - 1, slipFact, nowNanos);
            }
        }
    }

    /**
     * Flashes faster as severity grows, at 3 Hz plus 5 Hz times severity, so a factor of 1 pulses
     * at 8 Hz. Alpha ranges from 55% to 100% depending on pulse times severity.
     */
    private static void drawTractionWarning(GuiGraphics g, int x, int y, float severity, long nanos) {

        float pulseSpeed = 3f + severity * 5f;
        float pulse = (float) (0.5 + 0.5 * Math.sin((nanos / 1_000_000_000.0) * pulseSpeed * Math.PI * 2.0));
        int col = HudEasing.blendArgb(COL_WARN, COL_DANGER, Mth.clamp(severity, 0f, 1f));
        int alpha = Math.round(255f * (0.55f + 0.45f * pulse * severity)) << 24 | (col & 0x00FFFFFF);
        // Small warning triangle, one row at a time.
        int w = 9;
        for (int yy = 0; yy < 8; yy++) {
            // Row widths grow from 1 to 9 pixels over eight rows and stay centred, forming the
            // triangle.
            int thisW = Math.max(1, Math.round(w * (yy + 1) / 8f));
            int rx = x + (w - thisW) / 2;
            g.fill(rx, y + yy, rx + thisW, y + yy + 1, alpha);
        }

        g.fill(x + w / 2, y, x + w / 2 + 1, y + 1, 0xFF000000);

        // The white marks are drawn only in the brighter part of each pulse, so they blink.
        if (pulse > 0.4f) {
            int dotCol = 0xFFFFFFFF;
            g.fill(x + w / 2, y + 8 - 3, x + w / 2 + 1, y + 8 - 2, dotCol);
            g.fill(x + w / 2, y + 8 - 5, x + w / 2 + 1, y + 8 - 4, dotCol);
        }
    }

    /**
     * Here h is the half-height of each bar, and the shared reference of at least 64 RPM keeps
     * both sides on one scale.
     */
    private static void renderTrackBars(GuiGraphics g, Font f,
                                        int cx, int cy, int h, int[] wheels, int[] actualWheels) {

        int pad = h + 18;
        g.fill(cx - pad, cy - pad, cx + pad, cy + pad, COL_PANEL_BG2);

        float leftActual = sideMeanRpm(actualWheels, 0);
        float rightActual = sideMeanRpm(actualWheels, 1);
        float leftCmd = sideMeanRpm(wheels, 0);
        float rightCmd = sideMeanRpm(wheels, 1);

        float maxRpmRef = Math.max(64f, Math.max(Math.max(Math.abs(leftActual), Math.abs(rightActual)),
                Math.max(Math.abs(leftCmd), Math.abs(rightCmd))));

        int barW = 14;
        int barGap = 24;
        int leftX = cx - barGap - barW;
        int rightX = cx + barGap;
        drawTrackBar(g, f, leftX, cy, barW, h, leftActual, leftCmd, maxRpmRef, "L");
        drawTrackBar(g, f, rightX, cy, barW, h, rightActual, rightCmd, maxRpmRef, "R");

        // An arrow appears when the sides differ by more than 12% of the reference. For example,
        // with a reference of 200, the sides must differ by over 24 RPM. "<<" means the right side
        // is turning faster.
        float skew = rightActual - leftActual;
        if (Math.abs(skew) > maxRpmRef * 0.12f) {
            String arrow = skew > 0 ? "<<" : ">>";
            int aw = f.width(arrow);
            g.drawString(f, arrow, cx - aw / 2, cy - 4, COL_AMBER, false);
        }

        String tag = String.format(Locale.ROOT, "TRACKS  L %+d  R %+d",
                Math.round(leftActual), Math.round(rightActual));
        int tw = f.width(tag);
        g.drawString(f, tag, cx - tw / 2, cy + h + 6, COL_TEXT_DIM, false);
    }

    private static void drawTrackBar(GuiGraphics g, Font f,
                                     int x, int cy, int w, int h,
                                     float actualRpm, float commandedRpm, float maxRef,
                                     String label) {
        g.fill(x, cy - h, x + w, cy + h, COL_PANEL_BG);
        drawRect(g, x, cy - h, w, h * 2, COL_CYAN_DIM);
        g.fill(x, cy, x + w, cy + 1, COL_FRAME_DIM);

        // Filled bar shows actual RPM, the white marker shows the commanded RPM.
        float actNorm = Mth.clamp(actualRpm / maxRef, -1f, 1f);
        // The filled bar grows up from the centre line for positive RPM and down for negative,
        // reaching at most h - 2 px.
        int actPx = Math.round(Math.abs(actNorm) * (h - 2));
        int actCol = Math.abs(actNorm) > 0.75f ? COL_AMBER : COL_OK;
        if (actNorm >= 0f) {
            g.fill(x + 2, cy - actPx, x + w - 2, cy, actCol);
        } else {
            g.fill(x + 2, cy, x + w - 2, cy + actPx, actCol);
        }

        float cmdNorm = Mth.clamp(commandedRpm / maxRef, -1f, 1f);
        // The commanded marker keeps its sign, so a negative command places the white line below
        // centre.
        int cmdPx = Math.round(cmdNorm * (h - 2));
        int markY = cy - cmdPx;
        g.fill(x, markY, x + w, markY + 1, 0xFFFFFFFF);

        int lw = f.width(label);
        g.drawString(f, label, x + w / 2 - lw / 2, cy + h + 3, COL_TEXT_DIM, false);
    }

    /**
     * Averages every other entry up to index 5: side 0 uses indices 0, 2 and 4, and side 1 uses 1,
     * 3 and 5.
     */
    private static float sideMeanRpm(int[] arr, int side) {
        if (arr == null) return 0f;
        long sum = 0; int n = 0;
        for (int i = side; i < Math.min(6, arr.length); i += 2) {
            sum += arr[i]; n++;
        }
        return n == 0 ? 0f : (float) sum / n;
    }

    private static void renderFuelBlock(GuiGraphics g, Font f,
                                        int x, int y, int w,
                                        HelmetFuelSnapshot.Snapshot fuel,
                                        float currentMb, float barPct,
                                        float shimmerPhase, long nowNanos) {
        int headerH = 18;
        // Must stay identical to computeFuelBlockHeight. Each entry adds 11 px and content is
        // capped at 72, so 3 entries give 18 + 47 = 65 px.
        int contentH = fuel.linked ? Math.min(72, 14 + fuel.entries.size() * 11) : 14;
        int h = headerH + contentH;

        g.fill(x, y, x + w, y + h, COL_PANEL_BG);
        drawFrame(g, x, y, w, h, COL_AMBER_DIM);

        float blinkT = (float)(0.5 + 0.5 * Math.sin((nowNanos / 1_000_000_000.0) * Math.PI * 2.0 * 0.9));
        int dotCol = fuel.hasFuel() ? fuel.dominantKind.color : COL_FRAME_DIM;
        int dotX = x + 6, dotY = y + 6;
        // When fuel is present, the dot blends between 15% and 40% toward white at 0.9 Hz.
        g.fill(dotX, dotY, dotX + 6, dotY + 6,
                fuel.hasFuel() ? HudEasing.blendArgb(dotCol, 0xFFFFFFFF, 0.15f + 0.25f * blinkT) : dotCol);

        String head = fuel.linked
                ? (fuel.hasFuel() ? fuel.dominantKind.displayName.toUpperCase(Locale.ROOT) : "NO FUEL")
                : "FUEL LINK?";
        int headCol = fuel.linked ? COL_AMBER : COL_TEXT_DIM;
        g.drawString(f, head, x + 18, y + 4, headCol, false);

        String cap;
        if (!fuel.linked) cap = ",";
        else if (fuel.totalCapacityMb > 0.5f)
            cap = String.format(Locale.ROOT, "%.0f / %.0f mB  (%.0f%%)",
                    currentMb, fuel.totalCapacityMb, 100f * fuel.fillPct());
        else cap = String.format(Locale.ROOT, "%6.0f mB", currentMb);
        int capW = f.width(cap);
        g.drawString(f, cap, x + w - 8 - capW, y + 4, COL_TEXT, false);

        int barX = x + 8, barY = y + headerH, barW = w - 16, barH = 4;
        g.fill(barX, barY, barX + barW, barY + barH, COL_PANEL_BG2);
        if (fuel.linked && barPct > 0f) {
            // A non-empty bar is always at least 1 px wide. Its colour turns warning below 35% and
            // danger below 15%.
            int fillPx = Math.max(1, Math.round(barW * Mth.clamp(barPct, 0f, 1f)));
            int fillCol = barPct < 0.15f ? COL_DANGER : barPct < 0.35f ? COL_WARN : COL_AMBER;
            g.fill(barX, barY, barX + fillPx, barY + barH, fillCol);

            // The shimmer highlight is at least 2 px wide and is clipped to the filled part, so it
            // never runs past the fuel level.
            int shimmerX = barX + Math.round(shimmerPhase * fillPx);
            int shimmerEnd = Math.min(barX + fillPx, shimmerX + Math.max(2, fillPx / 8));
            if (shimmerEnd > shimmerX) g.fill(shimmerX, barY, shimmerEnd, barY + barH, 0x80FFFFFF);
        }

        if (fuel.linked && !fuel.entries.isEmpty()) {
            int listY = y + 28;
            // At most five rows are shown. Their dot sizes scale against the largest shown amount,
            // floored at 1 mB so the division stays finite.
            int visible = Math.min(5, fuel.entries.size());
            float maxAmount = 0f;
            for (int i = 0; i < visible; i++)
                maxAmount = Math.max(maxAmount, fuel.entries.get(i).amountMb);
            if (maxAmount < 1f) maxAmount = 1f;

            float pulseT = (float)((nowNanos / 1_000_000_000.0) * 1.5);
            for (int i = 0; i < visible; i++) {
                HelmetFuelSnapshot.Entry e = fuel.entries.get(i);
                int rowY = listY + i * 11;
                g.fill(barX, rowY + 1, barX + 4, rowY + 5, e.kind.color);
                float norm = e.amountMb / maxAmount;
                // Dot width grows from 2 px for tiny amounts up to 3 px for the largest entry.
                int dotSize = Math.max(2, Math.round(3 * (0.4f + 0.6f * norm)));
                int pulseY = rowY + 2 + (int)(Math.sin(pulseT + i * 0.8f) * 1.5);
                g.fill(barX + 6, pulseY, barX + 6 + dotSize, pulseY + 2, e.kind.color);
                // Trim long names and append an ellipsis.
                String name = e.label;
                // Characters are dropped from the end until the name plus the ellipsis fits barW -
                // 70 px, which is 104 px at the default 190 width. At least one character is kept.
                if (f.width(name) > barW - 70) {
                    while (name.length() > 1 && f.width(name + "\u2026") > barW - 70) name = name.substring(0, name.length() - 1);
                    name = name + "\u2026";
                }
                g.drawString(f, name, barX + 14, rowY, COL_TEXT_DIM, false);
                String amt = String.format(Locale.ROOT, "%5.0f", e.amountMb);
                int an = f.width(amt);
                g.drawString(f, amt, x + w - 8 - an, rowY, COL_TEXT, false);
            }
            if (fuel.entries.size() > visible) {
                int n = fuel.entries.size() - visible;
                String more = "+ " + n + " more";
                g.drawString(f, more, barX, listY + visible * 11, COL_TEXT_DIM, false);
            }
        } else if (!fuel.linked) {
            String hint = "Right-click a Stats Display panel to link.";
            g.drawString(f, hint, x + 8, y + 26, COL_TEXT_DIM, false);
        }
    }

    /**
     * Below 1 km distance is shown in whole metres, and above it in kilometres with two decimals.
     * For example, 2500 m shows as " 2.50 km".
     */
    private static void renderTripLine(GuiGraphics g, Font f, int cx, int y, double distanceM) {
        String txt;
        if (distanceM < 1000.0)
            txt = String.format(Locale.ROOT, "TRIP  %4.0f m", distanceM);
        else
            txt = String.format(Locale.ROOT, "TRIP  %5.2f km", distanceM / 1000.0);
        int tw = f.width(txt);
        g.drawString(f, txt, cx - tw / 2, y, COL_TEXT_DIM, false);
    }

    private static int computeFuelBlockHeight(HelmetFuelSnapshot.Snapshot fuel) {
        int headerH = 18;
        int contentH = fuel.linked ? Math.min(72, 14 + fuel.entries.size() * 11) : 14;
        return headerH + contentH;
    }

    /**
     * Five 12 px rows below an 11 px title strip fit the 76 px height set by render.
     */
    private static void renderStatsPanel(GuiGraphics g, Font f,
                                         int x, int y, int w, int h,
                                         float currentSpeedMps, float topSessionMps,
                                         float topAllTimeMps, float avgMps,
                                         double driveSessionSec, double driveTotalSec,
                                         float accelFwdG, float accelStrafeG,
                                         float topBumpAnim, long nowNanos) {
        g.fill(x, y, x + w, y + h, COL_PANEL_BG);
        drawFrame(g, x, y, w, h, COL_FRAME_DIM);

        g.fill(x + 1, y + 1, x + w - 1, y + 11, COL_PANEL_BG2);
        g.drawString(f, "STATS", x + 6, y + 2, COL_AMBER_DIM, false);

        boolean isMoving = currentSpeedMps > MOVING_EPS_MPS;
        int dotCol = isMoving ? COL_OK : COL_TEXT_DIM;
        int dotX = x + w - 8, dotY = y + 5;
        g.fill(dotX, dotY, dotX + 3, dotY + 3, dotCol);

        int rowY = y + 14;

        g.drawString(f, "TOP", x + 6, rowY, COL_TEXT_DIM, false);
        String topStr = String.format(Locale.ROOT, "%4.1f", topSessionMps);
        // While the record bump runs, the session top value tints toward cyan and grows by up to
        // 12%. Its scaled width then positions the unit label.
        int topCol = topBumpAnim > 0.01f ?
                HudEasing.blendArgb(COL_AMBER, COL_CYAN, topBumpAnim) : COL_AMBER;
        float topScale = 1f + 0.12f * topBumpAnim;
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        int topValX = x + 6 + 30;
        pose.pushPose();
        pose.translate(topValX, rowY, 0);
        pose.scale(topScale, topScale, 1f);
        g.drawString(f, topStr, 0, 0, topCol, false);
        pose.popPose();
        int topEffW = (int)(f.width(topStr) * topScale);
        g.drawString(f, "m/s", topValX + topEffW + 2, rowY, COL_TEXT_DIM, false);

        String tagAll = String.format(Locale.ROOT, "\u25B2 %.1f", topAllTimeMps);
        int tagAllW = f.width(tagAll);
        g.drawString(f, tagAll, x + w - 6 - tagAllW, rowY, COL_CYAN_DIM, false);
        rowY += 12;

        g.drawString(f, "AVG", x + 6, rowY, COL_TEXT_DIM, false);
        String avgStr = String.format(Locale.ROOT, "%.1f m/s", avgMps);
        g.drawString(f, avgStr, x + 6 + 30, rowY, COL_TEXT, false);
        rowY += 12;

        g.drawString(f, "DRIVE", x + 6, rowY, COL_TEXT_DIM, false);
        String driveStr = formatDuration(driveSessionSec, false);
        g.drawString(f, driveStr, x + 6 + 36, rowY, COL_TEXT, false);
        String driveTotalTag = "\u03A3 " + formatDuration(driveTotalSec, true);
        int dtW = f.width(driveTotalTag);
        g.drawString(f, driveTotalTag, x + w - 6 - dtW, rowY, COL_CYAN_DIM, false);
        rowY += 12;

        g.drawString(f, "CLOCK", x + 6, rowY, COL_TEXT_DIM, false);

        // In-game time: day time 0 corresponds to 06:00.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        long mcTime = (mc != null && mc.level != null) ? mc.level.getDayTime() % 24000L : 0L;
        if (mcTime < 0L) mcTime += 24000L;
        // Hours are shifted by 6 and wrapped at 24. For example, a day time of 6500 gives 12.5,
        // shown as 12:30. The earlier modulo plus the negative fix keep the value in 0..23999.
        double hoursF = ((mcTime / 1000.0) + 6.0) % 24.0;
        int hh = (int) Math.floor(hoursF);
        int mm = (int) Math.floor((hoursF - hh) * 60.0);
        g.drawString(f, String.format(Locale.ROOT, "%02d:%02d", hh, mm),
                x + 6 + 36, rowY, COL_AMBER, false);

        // The right side of the clock row shows the local wall-clock time from java.time next to
        // the in-game time.
        java.time.LocalTime now = java.time.LocalTime.now();
        String rlTag = String.format(Locale.ROOT, "%02d:%02d",
                now.getHour(), now.getMinute());
        int rlW = f.width(rlTag);
        g.drawString(f, rlTag, x + w - 6 - rlW, rowY, COL_CYAN, false);
        rowY += 12;

        g.drawString(f, "ACCEL", x + 6, rowY, COL_TEXT_DIM, false);
        String fwdStr = String.format(Locale.ROOT, "%+.2fg", accelFwdG);
        int fwdCol = colorForG(Math.abs(accelFwdG));
        g.drawString(f, fwdStr, x + 6 + 36, rowY, fwdCol, false);
        // The bar is scaled so 1 g fills its 26 px half-width.
        drawCenteredAccelBar(g, x + 100, rowY + 2, 26, accelFwdG, 1.0f);
        String latStr = String.format(Locale.ROOT, "LAT %+.2fg", accelStrafeG);
        int latCol = colorForG(Math.abs(accelStrafeG));
        int latW = f.width(latStr);
        g.drawString(f, latStr, x + w - 6 - latW, rowY, latCol, false);

        if (nowNanos == Long.MIN_VALUE) return;
    }

    /**
     * Centred horizontal bar: positive values extend right of the centre tick and negative ones
     * left, clamped at maxRef.
     */
    private static void drawCenteredAccelBar(GuiGraphics g, int cx, int cy, int halfW, float g2, float maxRef) {
        g.fill(cx - halfW, cy, cx + halfW, cy + 1, COL_PANEL_BG2);
        g.fill(cx, cy - 1, cx + 1, cy + 2, COL_FRAME_DIM);
        float norm = Mth.clamp(g2 / maxRef, -1f, 1f);
        int px = Math.round(Math.abs(norm) * halfW);
        int col = colorForG(Math.abs(g2));
        if (norm >= 0f) {
            g.fill(cx, cy, cx + px, cy + 1, col);
        } else {
            g.fill(cx - px, cy, cx, cy + 1, col);
        }
    }

    /**
     * Colour bands for acceleration magnitude: under 0.2 g dim, under 0.5 g OK, under 0.9 g amber,
     * otherwise danger.
     */
    private static int colorForG(float g) {
        if (g < 0.2f) return COL_CYAN_DIM;
        if (g < 0.5f) return COL_OK;
        if (g < 0.9f) return COL_AMBER;
        return COL_DANGER;
    }

    /**
     * Negative input counts as 0 and fractions are truncated. Examples: 59 s gives "00:59", 3725 s
     * gives "01:02:05", and 90061 s gives "1d 01:01" with days or "25:01:01" without.
     */
    private static String formatDuration(double totalSec, boolean allowDays) {
        long t = (long) Math.max(0, totalSec);
        long d = t / 86400L;
        long hh = (t / 3600L) % 24L;
        long mm = (t / 60L) % 60L;
        long ss = t % 60L;
        if (allowDays && d > 0L)
            return String.format(Locale.ROOT, "%dd %02d:%02d", d, hh, mm);
        if (t >= 3600L)
            return String.format(Locale.ROOT, "%02d:%02d:%02d", hh + d * 24L, mm, ss);
        return String.format(Locale.ROOT, "%02d:%02d", mm, ss);
    }

    private static void renderWarningChip(GuiGraphics g, Font f,
                                          int cx, int y, String text, float pulse, int baseCol) {
        int padX = 10, padY = 3;
        int w = f.width(text) + padX * 2;
        int h = f.lineHeight + padY * 2;
        int x = cx - w / 2;

        // Background alpha swings between 96 and 160 with the pulse over a fixed dark red base.
        // The frame and text blend up to 35% toward white.
        int bgAlpha = Math.round(96f + 64f * pulse);
        g.fill(x, y, x + w, y + h, (bgAlpha << 24) | 0x180000);

        int frameCol = pulse > 0 ? HudEasing.blendArgb(baseCol, 0xFFFFFFFF, pulse * 0.35f) : baseCol;
        drawFrame(g, x, y, w, h, frameCol);

        g.drawString(f, text, x + padX, y + padY, frameCol, true);
    }

    /**
     * Two status indicators, FCC on the left and fuel on the right, each showing a filled or
     * hollow circle and the OK colour when linked.
     */
    private static void renderLinkStatusChip(GuiGraphics g, Font f,
                                             int x, int y, int w,
                                             boolean fccLinked, boolean fuelLinked) {
        int h = 14;
        g.fill(x, y, x + w, y + h, COL_PANEL_BG2);
        drawFrame(g, x, y, w, h, COL_FRAME_DIM);
        String a = fccLinked ? "FCC \u25CF" : "FCC \u25CB";
        String bT = fuelLinked ? "FUEL \u25CF" : "FUEL \u25CB";
        g.drawString(f, a, x + 6, y + 3, fccLinked ? COL_OK : COL_TEXT_DIM, false);
        int bw = f.width(bT);
        g.drawString(f, bT, x + w - 6 - bw, y + 3, fuelLinked ? COL_OK : COL_TEXT_DIM, false);
    }

    private static void renderHeadingTape(GuiGraphics g, Font f,
                                          int cx, int y, int width, float headingDeg) {
        int half = width / 2;
        int left = cx - half;
        g.fill(left, y, left + width, y + 14, COL_PANEL_BG2);
        drawFrame(g, left, y, width, 14, COL_FRAME_DIM);

        // Wraps any heading, including negative ones, into [0, 360). For example, -30 becomes 330.
        float center = (headingDeg % 360f + 360f) % 360f;
        // Ticks every 10 degrees across +/-90 around the current heading, labelled every 30.
        for (int off = -90; off <= 90; off += 10) {
            float a = center + off;
            float t = off / 90f;
            int px = cx + Math.round(t * half);
            int h = (off % 30 == 0) ? 8 : 4;
            g.fill(px, y + 1, px + 1, y + 1 + h, COL_FRAME);
            if (off % 30 == 0) {
                String lbl = cardinalOrAngle(a);
                int lw = f.width(lbl);
                g.drawString(f, lbl, px - lw / 2, y + 14, COL_TEXT_DIM, false);
            }
        }

        drawLine(g, cx - 4, y - 2, cx, y + 2, COL_AMBER);
        drawLine(g, cx + 4, y - 2, cx, y + 2, COL_AMBER);

        String numStr = String.format(Locale.ROOT, "%03d\u00B0", Math.round(center));
        int nw = f.width(numStr);
        g.drawString(f, numStr, cx - nw / 2, y - 12, COL_AMBER, true);
    }

    /**
     * Only angles within 1 degree of a cardinal get a letter, so with a fractional heading most
     * labels show three-digit angles. For example, 90.3 gives "E" but 92.4 gives "092".
     */
    private static String cardinalOrAngle(float angle) {
        float a = angle % 360f;
        if (a < 0) a += 360f;
        if (Math.abs(a - 0) < 1f || Math.abs(a - 360) < 1f) return "N";
        if (Math.abs(a - 90) < 1f) return "E";
        if (Math.abs(a - 180) < 1f) return "S";
        if (Math.abs(a - 270) < 1f) return "W";
        return String.format(Locale.ROOT, "%03d", Math.round(a));
    }

    /**
     * Averages all entries and rounds to the nearest int. A long sum keeps large arrays of RPM
     * values from overflowing.
     */
    private static int mean(int[] arr) {
        if (arr == null || arr.length == 0) return 0;
        long sum = 0; int n = 0;
        for (int v : arr) { sum += v; n++; }
        return n == 0 ? 0 : (int)Math.round((double) sum / n);
    }

    private static int maxAbs(int[] arr) {
        int best = 0;
        if (arr == null) return 0;
        for (int v : arr) {
            int a = Math.abs(v);
            if (a > best) best = a;
        }
        return best;
    }

    /**
     * Non-finite thrust entries are skipped, so one NaN does not poison the average used for the
     * idle-gear decision.
     */
    private static float vehicleThrustAverage(FccTelemetryPacket t) {
        if (t == null) return 0f;
        float[] sign = t.thrustSigned();
        if (sign == null || sign.length == 0) return 0f;
        float sum = 0f; int n = 0;
        for (float v : sign) if (Float.isFinite(v)) { sum += v; n++; }
        return n == 0 ? 0f : sum / n;
    }

    /**
     * Builds warnings from the stale flag, fuel link and level, slip and controller state. The
     * fuel checks are exclusive, so at most one fuel message appears.
     */
    private static List<HudWarnings.Entry> collectWarnings(
            HelmetFuelSnapshot.Snapshot fuel,
            float wheelSlipPct,
            float currentMb,
            boolean stale,
            @Nullable FccGuiSnapshot gui) {
        List<HudWarnings.Entry> out = new ArrayList<>();
        if (stale) out.add(new HudWarnings.Entry(HudWarnings.Severity.ALARM, "FCC SIGNAL STALE"));
        if (fuel.linked && !fuel.panelPresent) {
            out.add(new HudWarnings.Entry(HudWarnings.Severity.WARNING, "FUEL LINK LOST"));
        }
        if (fuel.linked && fuel.panelPresent) {
            if (!fuel.hasFuel()) {
                out.add(new HudWarnings.Entry(HudWarnings.Severity.WARNING, "NO FUEL SOURCES"));
            } else if (fuel.totalCapacityMb > 0.5f ? (fuel.fillPct() <= 0.08f) : (currentMb < 50f)) {
                out.add(new HudWarnings.Entry(HudWarnings.Severity.ALARM, "FUEL CRITICAL"));
            } else if (fuel.totalCapacityMb > 0.5f && fuel.fillPct() <= 0.20f) {
                out.add(new HudWarnings.Entry(HudWarnings.Severity.CAUTION, "FUEL LOW " + Math.round(fuel.fillPct()*100) + "%"));
            }
        }
        if (wheelSlipPct >= 40f) {
            out.add(new HudWarnings.Entry(HudWarnings.Severity.WARNING, "WHEEL SLIP " + Math.round(wheelSlipPct) + "%"));
        }
        if (gui != null) {
            String last = gui.lastWarning();
            if (last != null && !last.isBlank()) {
                // The controller's last warning text is cut to its first 26 characters to keep the
                // chip width bounded.
                out.add(new HudWarnings.Entry(HudWarnings.Severity.WARNING,
                        last.length() > 26 ? last.substring(0, 26) : last));
            }
            if (!gui.fePowered()) {
                out.add(new HudWarnings.Entry(HudWarnings.Severity.ALARM, "NO POWER"));
            } else if (gui.feBufferPct() < 20f) {
                out.add(new HudWarnings.Entry(HudWarnings.Severity.CAUTION,
                        "LOW POWER " + Math.round(gui.feBufferPct()) + "%"));
            }
            if (gui.mode() == FlightMode.OFF) {
                out.add(new HudWarnings.Entry(HudWarnings.Severity.INFO, "DISARMED"));
            }
        }
        // Most severe first.
        out.sort((a, b) -> b.severity().ordinal() - a.severity().ordinal());
        return out;
    }

    /**
     * Only the first three sorted entries become chips. Chips at or above WARNING pulse while
     * lower ones stay steady, and the rest are counted in a "+N more" line.
     */
    private static void renderWarningStack(GuiGraphics g, Font f,
                                           int cx, int topY, List<HudWarnings.Entry> list, float pulse) {
        int y = topY;
        int maxShow = Math.min(3, list.size());
        for (int i = 0; i < maxShow; i++) {
            HudWarnings.Entry e = list.get(i);
            boolean urgent = e.severity().ordinal() >= HudWarnings.Severity.WARNING.ordinal();
            float phase = urgent ? pulse : 0f;
            renderWarningChip(g, f, cx, y, "\u26A0 " + e.text(), phase, e.severity().color);
            // Each step is the chip height of lineHeight + 6 plus a 3 px gap.
            y += f.lineHeight + 9;
        }
        if (list.size() > 3) {
            String more = "+" + (list.size() - 3) + " more";
            int w = f.width(more);
            g.drawString(f, more, cx - w / 2, y, COL_TEXT_DIM, true);
        }
    }

    // Bresenham line, capped to guard against runaway loops.
    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // Integer error-term stepping plots one pixel per iteration, both endpoints included. The
        // guard stops after about 4096 pixels, so absurd coordinates cannot stall a frame.
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx - dy, x = x0, y = y0, guard = 0;
        while (true) {
            g.fill(x, y, x + 1, y + 1, col);
            if (x == x1 && y == y1) break;
            if (guard++ > 4096) break;
            int e2 = err * 2;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx) { err += dx; y += sy; }
        }
    }

    /**
     * One-pixel outline drawn inside the w by h box, unlike drawFrame, whose lines reach x + w and
     * y + h.
     */
    private static void drawRect(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.fill(x, y, x + w, y + 1, col);
        g.fill(x, y + h - 1, x + w, y + h, col);
        g.fill(x, y, x + 1, y + h, col);
        g.fill(x + w - 1, y, x + w, y + h, col);
    }

    // Full side edges with short corner segments along the top and bottom.
    private static void drawFrame(GuiGraphics g, int x, int y, int w, int h, int col) {
        // The corner segments are 18 px long, or the full width for narrower boxes, in which case
        // the top and bottom edges become solid.
        int notch = Math.min(w, 18);
        drawLine(g, x, y, x + notch, y, col);
        drawLine(g, x, y, x, y + h, col);
        drawLine(g, x + w - notch, y, x + w, y, col);
        drawLine(g, x + w, y, x + w, y + h, col);
        drawLine(g, x, y + h, x + notch, y + h, col);
        drawLine(g, x + w - notch, y + h, x + w, y + h, col);
    }

    /**
     * Plots one pixel every stepDeg degrees starting at the top. For example, a step of 5 gives 72
     * dots.
     */
    private static void drawDottedCircle(GuiGraphics g, int cx, int cy, int r, int col, int stepDeg) {
        for (int i = 0; i < 360; i += stepDeg) {
            float a = (float) Math.toRadians(i - 90);
            int x = cx + Math.round(Mth.cos(a) * r);
            int y = cy + Math.round(Mth.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    /**
     * Row widths run 1, 3, 5, ..., 2r+1, ..., 1. For r = 3 that is 1, 3, 5, 7, 5, 3, 1 pixels.
     */
    private static void drawFilledDiamond(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, col);
        }
    }

    // Runs the draw call scaled around (px, py); skips the pose push when the scale is 1.
    private static void scaleAt(GuiGraphics g, float px, float py, float s, Runnable r) {
        // The push, translate-scale-translate and pop must stay paired, so the scale applies only
        // inside r and does not leak into later widgets.
        if (Math.abs(s - 1f) < 0.001f) { r.run(); return; }
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(px, py, 0);
        pose.scale(s, s, 1f);
        pose.translate(-px, -py, 0);
        r.run();
        pose.popPose();
    }
}
