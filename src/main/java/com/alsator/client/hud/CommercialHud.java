/*
 * Draws an airline-style flight display over the game screen each frame from an optional telemetry
 * packet and an optional controller snapshot. render is the single entry point. It first advances
 * every eased value once using the real time since the previous call, then lays out each panel
 * (mode strip, control readout, speed, altitude and climb tapes, attitude, heading, engines,
 * systems, route strip, signal banner) around the given centre. Each panel is wrapped in
 * scaleAround so the HUD scale zooms it about its own anchor. The eased values, their velocities
 * and the last seen mode live in static fields shared by every call, so each call moves them
 * forward by the elapsed time.
 */
package com.alsator.client.hud;

import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Airline-style glass-cockpit HUD.
 *
 * <p>Flight values (tapes, attitude, heading, engine bars, power readout) are
 * eased toward their targets across frames instead of stepping. Lamps, mode
 * annunciators and warnings stay discrete.
 */
@OnlyIn(Dist.CLIENT)
public final class CommercialHud {
    /**
     * Colours are packed ARGB ints with alpha in the top byte, so entries starting 0xFF are opaque
     * while, for example, COL_PANEL2 with alpha 0x40 lets the world show through.
     */
    private static final int COL_FRAME       = 0xFF8FE8FF;
    private static final int COL_FRAME_DIM   = 0x9052B6CC;
    private static final int COL_TEXT        = 0xFFEAF6FF;
    private static final int COL_TEXT_DIM    = 0xC0A6C2CE;
    private static final int COL_GREEN       = 0xFF6CFF9E;
    private static final int COL_GREEN_DIM   = 0xA049C77A;
    private static final int COL_MAGENTA     = 0xFFE389FF;
    private static final int COL_AMBER       = 0xFFFFC24D;
    private static final int COL_RED         = 0xFFFF6B6B;
    private static final int COL_PANEL       = 0x66060B12;
    private static final int COL_PANEL2      = 0x40060B12;
    private static final int COL_TICK        = 0x66B8FFE8;
    private static final int COL_TICK_DIM    = 0x34B8FFE8;
    private static final int COL_WHITE       = 0xFFFFFFFF;
    /**
     * Full-scale RPM for the power readout and the engine bars: a value is divided by it to get a
     * 0..1 fraction, so 128 RPM gives half a bar or 50%.
     */
    private static final float MAX_PROP_RPM = 256f;

    /* ---- Eased presentation state (carried across frames) ---- */
    private static long lastFrameNanos = 0L;
    /**
     * Each smoothed value has a one-element velocity array that springTo or compassNeedleStep
     * write back into, so spring motion carries over between frames. A lastFrameNanos of 0 means
     * no frame has been drawn yet.
     */
    private static float smoothedSpeed = 0f;     private static final float[] speedVel = new float[1];
    private static float smoothedAltitude = 0f;  private static final float[] altitudeVel = new float[1];
    private static float smoothedClimb = 0f;     private static final float[] climbVel = new float[1];
    private static float smoothedPitch = 0f;     private static final float[] pitchVel = new float[1];
    private static float smoothedRoll = 0f;      private static final float[] rollVel = new float[1];
    private static float smoothedHeading = 0f;   private static final float[] headingVel = new float[1];
    /**
     * Eased average commanded power in percent, shown in the throttle cell and used there to
     * choose between a percentage and IDLE.
     */
    private static float smoothedAvgN1 = 0f;
    /**
     * Flash intensity from 0 to 1: set to 1 when the mode changes, then lowered by 1.6 per second,
     * so a flash fades out in about 0.63 s.
     */
    private static float fmaFlash = 0f;
    /**
     * Starts null, so a first snapshot carrying a non-null mode counts as a change and flashes the
     * mode cells.
     */
    private static FlightMode lastMode = null;
    /** Per-engine EICAS bar/value smoothing, index-aligned with the prop list. */
    private static float[] smoothedEngActual = new float[0];
    /**
     * Always resized together with smoothedEngActual, because render compares only the actual
     * array's length against the engine count.
     */
    private static float[] smoothedEngCmd = new float[0];

    /**
     * Only static members are used, so no instances are made.
     */
    private CommercialHud() {}

    /**
     * Renders the whole airline HUD layer. {@code centerX}/{@code centerY} are the
     * screen coordinates every element is laid out around; {@code hudScale} zooms
     * each element about its own anchor via {@link #scaleAround}.
     */
    public static void render(
        GuiGraphics g,
        Minecraft mc,
        int width,
        int height,
        int centerX,
        int centerY,
        float hudScale,
        @Nullable FccTelemetryPacket telemetry,
        @Nullable FccGuiSnapshot snapshot,
        boolean hasTelemetry,
        boolean signalStale,
        float viewHeading,
        float craftHeading,
        float displayPitch,
        float roll,
        double displaySpeed,
        double displayAltitude,
        double displayClimb,
        float gLoad
    ) {
        // The shadowed string helpers below all draw with this one font.
        Font font = mc.font;

        /* ---- 0. Advance all smoothers once for this frame ---- */
        long now = System.nanoTime();
        // The first frame assumes 1/60 s. Later frames use the measured gap capped at 0.25 s, so
        // after a 2 s pause the smoothers move as if only 0.25 s had passed instead of jumping.
        float dt = (lastFrameNanos == 0L) ? (1f / 60f)
            : Math.min(0.25f, (now - lastFrameNanos) / 1_000_000_000f);
        // Stored after dt is computed so the next frame measures from this one.
        lastFrameNanos = now;

        // Chase the flight-data targets with critically-damped springs
        // ({@link HudAnim#spring}); each value has its own half-life.
        smoothedSpeed    = springTo(smoothedSpeed, (float) displaySpeed, speedVel, dt, 0.08f);
        smoothedAltitude = springTo(smoothedAltitude, (float) displayAltitude, altitudeVel, dt, 0.09f);
        // Half-lives run from 0.05 s for pitch and roll up to 0.13 s for climb, so the VSI readout
        // trails its target the most.
        smoothedClimb    = springTo(smoothedClimb, (float) displayClimb, climbVel, dt, 0.13f);
        smoothedPitch    = springTo(smoothedPitch, displayPitch, pitchVel, dt, 0.05f);
        smoothedRoll     = springTo(smoothedRoll, roll, rollVel, dt, 0.05f);
        // Heading swings toward the craft heading like a compass needle; a
        // non-finite craft heading keeps the last value.
        smoothedHeading  = Float.isFinite(craftHeading)
            ? wrap360(HudEffects.compassNeedleStep(smoothedHeading, craftHeading, headingVel, dt, 0.06f))
            : smoothedHeading;

        // A negative bound count is treated as zero, and missing telemetry gives zero engines with
        // empty RPM arrays.
        int engCount = telemetry != null ? Math.max(0, telemetry.propBoundCount()) : 0;
        int[] cmd = telemetry != null ? telemetry.commandedRpm() : new int[0];
        int[] act = telemetry != null ? telemetry.actualRpm() : new int[0];
        // Arrays.copyOf keeps the eased values at indices that still exist and zero-fills new
        // ones, so a newly bound engine eases up from 0; shrinking drops the trailing entries.
        if (smoothedEngActual.length != engCount) {
            smoothedEngActual = Arrays.copyOf(smoothedEngActual, engCount);
            smoothedEngCmd = Arrays.copyOf(smoothedEngCmd, engCount);
        }
        float sumCmd = 0f;
        // RPM arrays shorter than the engine count are padded with 0 for the missing indices.
        for (int i = 0; i < engCount; i++) {
            float a = i < act.length ? (float) act[i] : 0f;
            float c = i < cmd.length ? (float) cmd[i] : 0f;
            smoothedEngActual[i] = HudEasing.expSmooth(smoothedEngActual[i], a, 0.1f, dt);
            smoothedEngCmd[i] = HudEasing.expSmooth(smoothedEngCmd[i], c, 0.1f, dt);
            // Absolute values are summed, so an engine commanded in reverse still counts toward
            // the power figure.
            sumCmd += Math.abs(c);
        }
        // Example: two engines commanded 128 and -64 give a sum of 192, an average of 96, and 96 /
        // 256 * 100 = 37.5%. With no engines the target is 0.
        float avgN1Target = engCount > 0 ? (sumCmd / (float) engCount / MAX_PROP_RPM) * 100f : 0f;
        smoothedAvgN1 = HudEasing.expSmooth(smoothedAvgN1, avgN1Target, 0.1f, dt);

        // FMA flash on autopilot mode change.
        FlightMode mode = snapshot != null ? snapshot.mode() : null;
        // Enum values are compared by reference. A change from null to a mode or back also counts,
        // so losing or gaining the snapshot flashes the cells.
        if (mode != lastMode) {
            fmaFlash = 1f;
            lastMode = mode;
        }
        // The decay runs in the same frame that sets the flash, so at 60 fps a new flash is first
        // drawn at about 0.97 rather than 1.
        fmaFlash = Math.max(0f, fmaFlash - dt * 1.6f);

        /* ---- 1. FMA strip (top, centered) ---- */
        scaleAround(g, centerX, 14, hudScale, () ->
            renderFma(g, font, centerX, 14, mode, snapshot, smoothedAvgN1, fmaFlash));

        /* ---- 1b. Live control-state readout (top-left): every control channel
         * currently away from neutral with its resolved value. ---- */
        if (snapshot != null && !snapshot.controlEntries().isEmpty()) {
            // Anchored at the top-left corner (12, 28), below the mode strip labels, and skipped
            // when the snapshot reports no controls at all.
            scaleAround(g, 12, 28, hudScale, () -> renderControls(g, font, 12, 28, snapshot));
        }

        /* ---- 2. Speed tape (left of the attitude indicator) ---- */
        int tapeH = Math.max(0, Math.min(150, height - 96));
        // Tape height is the screen height minus 96, clamped to 0..150 (a 200 px tall screen gives
        // 104), and tapeY centres it vertically.
        int tapeY = centerY - tapeH / 2;
        // Placed 150 px left of centre but never closer than 14 px to the left edge.
        int spdX = Math.max(14, centerX - 150);
        scaleAround(g, spdX, centerY, hudScale, () ->
            renderSpeedTape(g, font, spdX, tapeY, tapeH, smoothedSpeed,
                snapshot != null ? snapshot.navTableMaxSpeed() : -1f));

        /* ---- 3. Altitude tape + (3b) VSI to its right ---- */
        int altX = Math.min(width - 64, centerX + 110);
        scaleAround(g, altX, centerY, hudScale, () ->
            renderAltTape(g, font, altX, tapeY, tapeH, smoothedAltitude,
                snapshot != null ? snapshot.targetAlt() : Double.NaN));
        // The VSI starts 50 px right of the altitude tape, which is 46 px wide, leaving a 4 px
        // gap.
        int vsiX = altX + 50;
        scaleAround(g, vsiX, centerY, hudScale, () ->
            renderVsi(g, font, vsiX, tapeY, tapeH, smoothedClimb));

        /* ---- 4. Attitude indicator (center) ---- */
        scaleAround(g, centerX, centerY, hudScale, () ->
            renderAttitude(g, font, centerX, centerY, smoothedPitch, smoothedRoll, gLoad));

        /* ---- 5. Heading / nav tape (bottom) ---- */
        scaleAround(g, centerX, height - 30, hudScale, () ->
            renderHeadingTape(g, font, centerX, height - 30, Math.min(width - 200, 280),
                smoothedHeading, mode));

        /* ---- 6. Engine / EICAS panel (right) ---- */
        int eicasW = 150;
        // Right-aligned 12 px from the screen edge. The top sits 70 px below centre, or higher on
        // short screens so that a 150 px band stays above the bottom.
        int eicasX = width - eicasW - 12;
        int eicasY = Math.min(height - 150, centerY + 70);
        scaleAround(g, eicasX, eicasY, hudScale, () ->
            renderEicas(g, font, eicasX, eicasY, eicasW, telemetry, snapshot,
                smoothedEngActual, smoothedEngCmd));

        /* ---- 7. Systems / warnings (left) ---- */
        int sysX = 12;
        // The systems panel uses the same vertical rule as the engine panel, so the two line up on
        // opposite sides.
        int sysY = Math.min(height - 150, centerY + 70);
        scaleAround(g, sysX, sysY, hudScale, () -> renderSystems(g, font, sysX, sysY, snapshot));

        /* ---- 8. Nav / route strip (only under pathfinder) ---- */
        if (snapshot != null && snapshot.pathfinderRouteWaypointCount() > 0) {
            // Centred 200 px strip placed 58 px above the bottom, above the heading tape.
            int navW = 200;
            int navX = centerX - navW / 2;
            int navY = height - 58;
            scaleAround(g, navX, navY, hudScale, () ->
                renderNav(g, font, navX, navY, navW, snapshot));
        }

        /* ---- 9. No-signal banner (does NOT hide anything above) ---- */
        if (!hasTelemetry) {
            // Drawn last so it sits on top of everything and is not wrapped in scaleAround, placed
            // 62 px above the attitude centre.
            renderNoSignalBanner(g, font, centerX, centerY - 62,
                signalStale ? "SIGNAL STALE" : "NO SIGNAL");
        }
    }

    /**
     * Guards the spring so HudAnim.spring only ever receives finite inputs; a NaN telemetry value
     * freezes the display instead of spreading.
     */
    private static float springTo(float current, float target, float[] vel, float dt, float halfLife) {
        // A non-finite target keeps the current value; a non-finite current value
        // lands on the target. Either way the chaser velocity is cleared.
        if (!Float.isFinite(target)) {
            vel[0] = 0f;
            return current;
        }
        if (!Float.isFinite(current)) {
            vel[0] = 0f;
            return target;
        }
        return HudAnim.spring(current, target, vel, dt, halfLife);
    }

    /**
     * The box is the text width plus 14 px of padding and 13 px tall, with a dark red fill under a
     * bright red border and label.
     */
    private static void renderNoSignalBanner(GuiGraphics g, Font font, int centerX, int y, String txt) {
        int w = font.width(txt) + 14;
        int x = centerX - (w / 2);
        g.fill(x, y, x + w, y + 13, 0xC0260000);
        frame(g, x, y, w, 13, 0xFFFF4D4D);
        textC(g, font, txt, centerX, y + 3, 0xFFFF4D4D);
    }

    /* -------------------------------------------------------------------- FMA */

    private static void renderFma(
        GuiGraphics g, Font font, int cx, int top, @Nullable FlightMode mode,
        @Nullable FccGuiSnapshot snap, float avgN1, float flash
    ) {
        // Three 78 px cells with 2 px gaps give a total width of 238 px, centred on cx.
        int cellW = 78;
        int cellH = 18;
        int gap = 2;
        int totalW = cellW * 3 + gap * 2;
        int x = cx - (totalW / 2);

        // Engaged means a snapshot with a mode other than OFF; it selects magenta or dim text for
        // the steering and altitude cells.
        boolean engaged = mode != null && mode != FlightMode.OFF;

        // Three annunciator cells (autothrottle / lateral / vertical).
        textC(g, font, "THROTTLE", x + cellW / 2, top - 9, COL_FRAME_DIM);
        // The cell labels sit 9 px above the cells, centred at x+39, x+119 and x+199, the middles
        // of the three cells.
        textC(g, font, "STEERING", x + cellW + gap + cellW / 2, top - 9, COL_FRAME_DIM);
        textC(g, font, "ALTITUDE", x + (cellW + gap) * 2 + cellW / 2, top - 9, COL_FRAME_DIM);

        // Below 1% the cell reads IDLE; otherwise for example 42.3 renders as "42% PWR".
        String thrTxt = avgN1 >= 1f ? String.format(Locale.ROOT, "%2.0f%% PWR", avgN1) : "IDLE";
        fmaCell(g, font, x, top, cellW, cellH, thrTxt,
            avgN1 >= 1f ? COL_GREEN : COL_TEXT_DIM, flash);

        // Only two lateral states exist: MANUAL without an engaged mode and STABILIZE for any
        // other mode.
        String latTxt = lateralModeText(mode);
        fmaCell(g, font, x + cellW + gap, top, cellW, cellH, latTxt,
            engaged ? COL_MAGENTA : COL_TEXT_DIM, flash);

        String vertTxt = "MANUAL";
        // HOLD is shown only when engaged and the target altitude is finite and positive; a target
        // of 120.4 reads "HOLD 120".
        if (engaged && snap != null && Double.isFinite(snap.targetAlt()) && snap.targetAlt() > 0) {
            vertTxt = "HOLD " + Math.round(snap.targetAlt());
        }
        fmaCell(g, font, x + (cellW + gap) * 2, top, cellW, cellH, vertTxt,
            engaged ? COL_MAGENTA : COL_TEXT_DIM, flash);

        // Status line under the cells.
        if (snap != null) {
            int subY = top + cellH + 3;
            // This reads the mode from the same snapshot render took it from, so ARMED matches the
            // engaged test above.
            boolean armed = snap.mode() != null && snap.mode() != FlightMode.OFF;
            // The four status items are centred at offsets 29, 89, 148 and 208, spread across the
            // 238 px strip.
            textC(g, font, armed ? "ARMED" : "SAFE", x + 29, subY,
                armed ? COL_GREEN : COL_TEXT_DIM);
            textC(g, font, "NOSE " + noseAxisText(snap.noseAxis()), x + 89, subY, COL_TEXT_DIM);
            Float trimPct = trimPercent(snap);
            // The "%+.0f" format always shows a sign, so a trim entry at a quarter below neutral
            // reads "TRM -25%".
            String trmTxt = trimPct != null
                ? String.format(Locale.ROOT, "TRM %+.0f%%", trimPct) : "TRM --";
            textC(g, font, trmTxt, x + 148, subY, COL_TEXT_DIM);
            // Sensor readiness here comes from the same warm-up flag the systems panel uses for
            // its sensor lights.
            boolean warm = snap.sensorsWarmedUp();
            textC(g, font, warm ? "SENS RDY" : "SENS WARM", x + 208, subY,
                warm ? COL_GREEN_DIM : COL_AMBER);
        }
    }

    /**
     * Returns the signed position of the first control whose lowercased label contains "trim",
     * scaled to -100..100. A null label is treated as empty, and null is returned when no entry
     * matches so the caller shows "TRM --".
     */
    @Nullable
    private static Float trimPercent(FccGuiSnapshot snap) {
        for (FccGuiControlEntry e : snap.controlEntries()) {
            String label = e.label() == null ? "" : e.label().toLowerCase(Locale.ROOT);
            if (label.contains("trim")) {
                return normalizeSigned(e) * 100f;
            }
        }
        return null;
    }

    /**
     * The flash overlay is a white frame whose alpha is flash times 0xC0, so a flash of 0.5 gives
     * alpha 0x60; values at or below 0.01 skip it. The text offset (18 - 8) / 2 + 1 = 6 centres 8
     * px tall glyphs in an 18 px cell.
     */
    private static void fmaCell(GuiGraphics g, Font font, int x, int y, int w, int h, String txt, int col, float flash) {
        g.fill(x, y, x + w, y + h, COL_PANEL);
        frame(g, x, y, w, h, COL_FRAME_DIM);
        if (flash > 0.01f) {
            int a = (int) (flash * 0xC0) << 24;
            frame(g, x, y, w, h, a | 0xFFFFFF);
        }
        textC(g, font, txt, x + w / 2, y + (h - 8) / 2 + 1, col);
    }

    /**
     * Both null and OFF read as MANUAL.
     */
    private static String lateralModeText(@Nullable FlightMode mode) {
        if (mode == null || mode == FlightMode.OFF) {
            return "MANUAL";
        }
        return "STABILIZE";
    }

    /* ---------------------------------------------------- Live controls */

    /**
     * Live control-state readout: the controls currently away from neutral and
     * what they resolve to. Each row shows the channel's name and its resolved
     * output — a centred bipolar bar + signed % for a lever, an ON/OFF switch for a
     * toggle or button. A craft with every control at neutral shows a compact
     * "all neutral" panel.
     */
    private static void renderControls(
        GuiGraphics g, Font font, int x, int y, FccGuiSnapshot snap
    ) {
        // The header compares the number of active controls against this full list.
        List<FccGuiControlEntry> all = snap.controlEntries();
        // Only channels the player is actively commanding.
        List<FccGuiControlEntry> entries = new ArrayList<>();
        for (FccGuiControlEntry e : all) {
            // A control counts as active when it is more than 2% of its range away from neutral on
            // either side.
            if (Math.abs(normalizeSigned(e)) > 0.02f) {
                entries.add(e);
            }
        }

        int w = 146;
        int rowH = 13;
        int headH = 12;
        // At most five rows are drawn; the rest are counted in extra for a "+N MORE" line.
        int shown = Math.min(entries.size(), 5);
        int extra = entries.size() - shown;
        // Example: 7 active controls give 5 rows plus 2 extra, so h = 12 + 65 + 9 + 4 = 90. With
        // none active, one row is kept for the ALL NEUTRAL text, giving h = 29.
        int h = headH + Math.max(1, shown) * rowH + (extra > 0 ? 9 : 0) + 4;
        g.fill(x, y, x + w, y + h, COL_PANEL);
        frame(g, x, y, w, h, COL_FRAME_DIM);
        g.fill(x, y, x + w, y + 1, COL_FRAME);
        text(g, font, "CONTROLS", x + 5, y + 2, COL_FRAME);
        textR(g, font, entries.size() + "/" + all.size() + " ACT", x + w - 5, y + 2,
            entries.isEmpty() ? COL_TEXT_DIM : COL_GREEN_DIM);

        if (entries.isEmpty()) {
            textC(g, font, "ALL NEUTRAL", x + w / 2, y + headH + 2, COL_TEXT_DIM);
            return;
        }

        for (int i = 0; i < shown; i++) {
            FccGuiControlEntry e = entries.get(i);
            int ry = y + headH + i * rowH;
            String type = e.widgetType() == null ? "" : e.widgetType();
            // Only the TOGGLE and BUTTON widget types draw as switches; a null or any other type
            // draws as a centred lever bar.
            boolean discrete = type.equals("TOGGLE") || type.equals("BUTTON");
            // A missing or blank label falls back to the widget type, which may itself be empty.
            String lbl = (e.label() == null || e.label().isBlank()) ? type : e.label();

            // Labels are cut to 70 px with an ellipsis so they stay clear of the control graphic
            // at x + 80.
            text(g, font, trimTo(font, lbl, 70), x + 5, ry + 1, COL_TEXT);

            int ctlX = x + 80;
            int ctlW = 58;
            if (discrete) {
                // A switch reads ON only when its value exceeds neutral by more than 0.001, so a
                // value at or below neutral is OFF.
                boolean on = e.value() > e.neutralValue() + 0.001;
                g.fill(ctlX, ry + 2, ctlX + ctlW, ry + 9, 0x60000000);
                frame(g, ctlX, ry + 2, ctlW, 7, COL_FRAME_DIM);
                int knobW = ctlW / 2;
                // The knob covers half the track and sits on the right half when on.
                int knobX = on ? ctlX + ctlW - knobW : ctlX;
                g.fill(knobX, ry + 2, knobX + knobW, ry + 9, on ? COL_GREEN : COL_FRAME_DIM);
                textR(g, font, on ? "ON" : "OFF", x + w - 5, ry + 1, on ? COL_GREEN : COL_TEXT_DIM);
            } else {
                float n = normalizeSigned(e);
                g.fill(ctlX, ry + 4, ctlX + ctlW, ry + 5, COL_FRAME_DIM);
                int midX = ctlX + ctlW / 2;
                g.fill(midX, ry + 2, midX + 1, ry + 8, COL_TICK);
                // The knob moves at most 27 px (half the 58 px track minus 2) from centre; n = 0.5
                // puts it 14 px right after rounding.
                int knobX = Math.round(midX + n * (ctlW / 2f - 2f));
                g.fill(knobX - 1, ry + 1, knobX + 2, ry + 9, COL_MAGENTA);
                // Only positive values get a "+" prefix; negative ones carry their own minus sign
                // and zero prints as "0".
                int pct = Math.round(n * 100f);
                textR(g, font, (pct > 0 ? "+" : "") + pct, x + w - 5, ry + 1, COL_TEXT_DIM);
            }
        }

        if (extra > 0) {
            // The overflow line sits just below the last shown row.
            textC(g, font, "+" + extra + " MORE", x + w / 2, y + headH + shown * rowH + 1, COL_TEXT_DIM);
        }
    }

    /** Position of a control value normalized to [-1, 1] where 0 is the neutral point
     *  — centred +/- sweep for a two-sided lever or wheel, 0..1 for a one-sided one. */
    private static float normalizeSigned(FccGuiControlEntry e) {
        // Each side of neutral is scaled by its own span, so an asymmetric range still reaches ±1
        // at both ends. With min 0, neutral 0, max 15 and value 7.5 the result is 0.5. The 1e-4
        // floor avoids division by zero when neutral equals an end, and any value below such a
        // floor clamps to -1.
        double neutral = e.neutralValue();
        double value = e.value();
        if (value >= neutral) {
            double span = Math.max(1.0E-4D, e.inputMax() - neutral);
            return (float) Mth.clamp((value - neutral) / span, 0.0D, 1.0D);
        }
        double span = Math.max(1.0E-4D, neutral - e.inputMin());
        return (float) (-Mth.clamp((neutral - value) / span, 0.0D, 1.0D));
    }

    /**
     * Covers all four axis constants; a null axis shows "?".
     */
    private static String noseAxisText(@Nullable NoseAxis axis) {
        if (axis == null) return "?";
        return switch (axis) {
            case POS_X -> "+X (E)";
            case NEG_X -> "-X (W)";
            case POS_Z -> "+Z (S)";
            case NEG_Z -> "-Z (N)";
        };
    }

    /* ------------------------------------------------------------ Speed tape */

    private static void renderSpeedTape(
        GuiGraphics g, Font font, int x, int y, int h, float speed, float selSpeed
    ) {
        // At 4 px per speed unit with a 150 px tape, range is 41, so values within ±41 of the
        // rounded speed are tried and those off the tape are skipped.
        int w = 42;
        g.fill(x, y, x + w, y + h, COL_PANEL2);
        frame(g, x, y, w, h, COL_FRAME_DIM);

        int midY = y + h / 2;
        float pxPerUnit = 4f;
        int range = (int) (h / pxPerUnit) + 4;
        int base = Math.round(speed);
        for (int v = base - range; v <= base + range; v++) {
            // No ticks are drawn for negative speeds, so the tape bottoms out at 0.
            if (v < 0) continue;
            // Larger values sit above the centre line, and the fractional speed offset makes ticks
            // scroll smoothly.
            int ty = Math.round(midY - (v - speed) * pxPerUnit);
            if (ty < y + 2 || ty > y + h - 2) continue;
            // Every fifth value gets a long tick and a number; the others get a short dim tick.
            if (v % 5 == 0) {
                g.fill(x + w - 12, ty, x + w - 2, ty + 1, COL_TICK);
                text(g, font, Integer.toString(v), x + 4, ty - 4, COL_TEXT_DIM);
            } else {
                g.fill(x + w - 7, ty, x + w - 2, ty + 1, COL_TICK_DIM);
            }
        }

        // Selected-speed bug (arrow at the tape edge) when a nav table caps speed.
        if (selSpeed > 0f) {
            // The bug is clamped to the tape ends, so a selected speed far off scale pins to the
            // top or bottom edge instead of vanishing.
            int by = Math.round(Mth.clamp(midY - (selSpeed - speed) * pxPerUnit, y + 1, y + h - 1));
            triangleRight(g, x + w - 2, by, 4, COL_MAGENTA);
        }

        // Digital readout box.
        int boxH = 14;
        // The readout box reaches 2 px left and 6 px right of the tape so it overlaps the tick
        // column and the selected-speed bug.
        g.fill(x - 2, midY - boxH / 2, x + w + 6, midY + boxH / 2, 0xE0060B12);
        frame(g, x - 2, midY - boxH / 2, w + 8, boxH, COL_FRAME);
        // Negative speed is shown as 0 to match the tape, which has no negative ticks.
        textC(g, font, String.format(Locale.ROOT, "%3.0f", Math.max(0f, speed)), x + w / 2 + 2, midY - 3, COL_TEXT);
        textC(g, font, "SPD m/s", x + w / 2, y - 10, COL_FRAME_DIM);
    }

    /* --------------------------------------------------------- Altitude tape */

    private static void renderAltTape(
        GuiGraphics g, Font font, int x, int y, int h, float alt, double targetAlt
    ) {
        // The altitude tape uses 2 px per unit, so it covers twice the range of the speed tape for
        // the same height.
        int w = 46;
        g.fill(x, y, x + w, y + h, COL_PANEL2);
        frame(g, x, y, w, h, COL_FRAME_DIM);

        int midY = y + h / 2;
        float pxPerUnit = 2f;
        int range = (int) (h / pxPerUnit) + 6;
        int base = Math.round(alt);
        for (int v = base - range; v <= base + range; v++) {
            int ty = Math.round(midY - (v - alt) * pxPerUnit);
            if (ty < y + 2 || ty > y + h - 2) continue;
            // Java's % keeps the sign of the value, but multiples of 10 still give 0, so negative
            // altitudes get labelled ticks too, while values that are not multiples of 5 get none.
            if (v % 10 == 0) {
                g.fill(x + 2, ty, x + 12, ty + 1, COL_TICK);
                text(g, font, Integer.toString(v), x + 14, ty - 4, COL_TEXT_DIM);
            } else if (v % 5 == 0) {
                g.fill(x + 2, ty, x + 8, ty + 1, COL_TICK_DIM);
            }
        }

        // Uses the same finite-and-positive rule as the mode strip, so the bug and the HOLD text
        // appear together.
        if (Double.isFinite(targetAlt) && targetAlt > 0) {
            int by = Math.round(Mth.clamp(midY - ((float) targetAlt - alt) * pxPerUnit, y + 1, y + h - 1));
            triangleLeft(g, x + 2, by, 4, COL_MAGENTA);
        }

        int boxH = 14;
        g.fill(x - 6, midY - boxH / 2, x + w + 2, midY + boxH / 2, 0xE0060B12);
        frame(g, x - 6, midY - boxH / 2, w + 8, boxH, COL_FRAME);
        // "%4.0f" pads to four characters, so altitudes up to 9999 keep the box width steady.
        textC(g, font, String.format(Locale.ROOT, "%4.0f", alt), x + w / 2 - 2, midY - 3, COL_TEXT);
        textC(g, font, "ALT", x + w / 2, y - 10, COL_FRAME_DIM);
    }

    /* ----------------------------------------------------------------- VSI */

    private static void renderVsi(
        GuiGraphics g, Font font, int x, int y, int h, float climb
    ) {
        // The climb scale spans ±10 m/s across the tape height less 6 px margins at each end.
        int w = 26;
        g.fill(x, y, x + w, y + h, COL_PANEL2);
        frame(g, x, y, w, h, COL_FRAME_DIM);

        int midY = y + h / 2;
        // climb rate m/s, magnitude 10 span.
        g.fill(x, midY, x + w, midY + 1, COL_TICK);
        float maxRate = 10f;
        // With a 150 px tape this is (75 - 6) / 10 = 6.9 px per m/s.
        float pxPer = (h / 2f - 6f) / maxRate;
        // Ticks every 2 m/s from -10 to +10.
        for (int v = -10; v <= 10; v += 2) {
            int ty = Math.round(midY - v * pxPer);
            if (ty < y + 2 || ty > y + h - 2) continue;
            g.fill(x + w - 6, ty, x + w - 2, ty + 1, COL_TICK_DIM);
        }
        // The pointer is clamped to ±10 so it stays inside the scale, while the text below shows
        // the unclamped rate.
        float c = Mth.clamp(climb, -maxRate, maxRate);
        int ny = Math.round(midY - c * pxPer);
        // Rates beyond 6 m/s in either direction turn amber.
        int col = Math.abs(climb) > 6 ? COL_AMBER : COL_GREEN;
        // Filled column from the centre line to the pointer, using the pointer colour with its
        // alpha replaced by 0x66.
        g.fill(x + 2, Math.min(midY, ny), x + w - 2, Math.max(midY, ny) + 1, (col & 0x00FFFFFF) | 0x66000000);
        g.fill(x + 1, ny - 1, x + w - 1, ny + 1, col);

        textC(g, font, "VS", x + w / 2, y - 10, COL_FRAME_DIM);
        textC(g, font, String.format(Locale.ROOT, "%+.1f", climb), x + w / 2, y + h + 2, col);
    }

    /* ------------------------------------------------------ Attitude ball */

    /**
     * Pitch ladder + roll arc. The horizon and ladder are drawn inside a
     * {@code g.pose()} translate/rotate by the roll angle; the roll arc and its
     * pointer are placed at fixed screen positions with {@code Math.sin/cos}.
     * Heading is rendered separately as the tape at the bottom.
     */
    private static void renderAttitude(
        GuiGraphics g, Font font, int cx, int cy, float pitch, float roll, float gLoad
    ) {
        // 2.6 px per degree of pitch; halfW is the half-length of each ladder rung.
        float pxPerDeg = 2.6f;
        int halfW = 54;

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0);
        // The horizon and ladder are drawn about a (0, 0) origin at the screen centre and rotated
        // by -roll.
        pose.mulPose(Axis.ZP.rotationDegrees(-roll));

        // Horizon line.
        int py = Math.round(pitch * pxPerDeg);
        // The horizon sits pitch * 2.6 px below the centre in the rotated frame, so a pitch of 10
        // moves it 26 px.
        g.fill(-halfW - 16, py, halfW + 16, py + 1, COL_FRAME);

        // Pitch ladder rungs ±10 / ±20 / ±30.
        for (int p = -30; p <= 30; p += 10) {
            if (p == 0) continue;
            // Each rung sits (pitch + p) * 2.6 px from the centre. Rungs beyond ±64 px, about 24
            // degrees, are skipped to keep the ladder compact.
            int ry = Math.round((pitch + p) * pxPerDeg);
            if (ry < -64 || ry > 64) continue;
            boolean up = p > 0;
            g.fill(-halfW, ry, -32, ry + 1, COL_FRAME_DIM);
            g.fill(32, ry, halfW, ry + 1, COL_FRAME_DIM);
            // Short end ticks.
            int cap = up ? 3 : -3;
            // The end ticks point one way for positive rungs and the other way for negative ones,
            // telling the two halves apart.
            g.fill(-33, ry, -32, ry + cap, COL_FRAME_DIM);
            g.fill(32, ry, 33, ry + cap, COL_FRAME_DIM);
            text(g, font, Integer.toString(Math.abs(p)), -halfW - 12, ry - 4, COL_TEXT_DIM);
            text(g, font, Integer.toString(Math.abs(p)), halfW + 4, ry - 4, COL_TEXT_DIM);
        }
        // Popped before the roll arc so the arc and aircraft symbol stay level on screen.
        pose.popPose();

        // Roll arc (±60°) at fixed screen position with a moving chevron.
        int arcR = 50;
        // The -90 offset puts 0 degrees at the top (negative sine is up on screen), so ticks fall
        // every 15 degrees from -60 to +60 around the top.
        for (int a = -60; a <= 60; a += 15) {
            double rad = Math.toRadians(a - 90);
            int tx = cx + (int) Math.round(Math.cos(rad) * arcR);
            int ty = cy + (int) Math.round(Math.sin(rad) * arcR);
            g.fill(tx, ty, tx + 1, ty + 1, COL_TICK);
        }
        // The pointer rides 4 px inside the arc at angle -roll - 90; a roll of 30 gives -120
        // degrees, left of the top mark.
        double prad = Math.toRadians(-roll - 90);
        int px = cx + (int) Math.round(Math.cos(prad) * (arcR - 4));
        int py2 = cy + (int) Math.round(Math.sin(prad) * (arcR - 4));
        g.fill(px - 1, py2 - 1, px + 2, py2 + 2, COL_AMBER);

        // Fixed aircraft symbol (chevron + wings).
        g.fill(cx - 26, cy, cx - 8, cy + 1, COL_AMBER);
        // The aircraft symbol is drawn after popPose so it stays fixed while the horizon rotates
        // behind it.
        g.fill(cx + 8, cy, cx + 26, cy + 1, COL_AMBER);
        g.fill(cx - 8, cy, cx - 7, cy + 4, COL_AMBER);
        g.fill(cx + 7, cy, cx + 8, cy + 4, COL_AMBER);
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, COL_AMBER);

        // Bank angle + G readout.
        text(g, font, String.format(Locale.ROOT, "BNK %+.0f", -roll), cx - 26, cy + 8, COL_TEXT_DIM);
        // G load turns amber at 3.0 or more.
        text(g, font, String.format(Locale.ROOT, "G %.1f", gLoad), cx + 4, cy + 8,
            gLoad >= 3f ? COL_AMBER : COL_TEXT_DIM);
    }

    /* ----------------------------------------------------- Heading tape */

    private static void renderHeadingTape(
        GuiGraphics g, Font font, int cx, int y, int w, float heading, @Nullable FlightMode mode
    ) {
        // A 16 px strip centred on cx, with the digital heading box drawn above it.
        int h = 16;
        int x = cx - (w / 2);
        g.fill(x, y, x + w, y + h, COL_PANEL);
        frame(g, x, y, w, h, COL_FRAME_DIM);

        // 90 degrees spans the full width, so a 280 px tape gives about 3.1 px per degree.
        float pxPerDeg = w / 90f; // 90° spans the tape
        float hdg = wrap360(heading);
        // Example: heading 357.3 gives base5 355. The loop then visits 305 through 410, and ticks
        // past 360 are placed from the unwrapped value so north scrolls in from the right without
        // a jump.
        int base5 = (int) Math.floor(hdg / 5f) * 5;
        for (int d = -50; d <= 55; d += 5) {
            // Ticks sit on absolute multiples of 5 degrees and are placed relative to the
            // fractional heading, so they scroll smoothly.
            int deg = base5 + d;
            int tx = Math.round(cx + (deg - hdg) * pxPerDeg);
            if (tx < x + 2 || tx > x + w - 2) continue;
            // Folds the unwrapped tick degree into 0..359 for labelling, so 365 becomes 5.
            int dd = ((deg % 360) + 360) % 360;
            // Multiples of 45 get a tall tick and a compass label, other multiples of 15 a short
            // tick, and the rest nothing.
            if (dd % 45 == 0) {
                g.fill(tx, y + 2, tx + 1, y + 8, COL_TICK);
                String lbl = cardinal(dd);
                textC(g, font, lbl, tx, y + 9, COL_TEXT_DIM);
            } else if (dd % 15 == 0) {
                g.fill(tx, y + 2, tx + 1, y + 6, COL_TICK_DIM);
            }
        }

        // Selected heading bug when autopilot is commanding one.
        int sel = selectedHeading(mode);
        if (sel >= 0) {
            // Shortest signed difference, so a selection of 10 against a heading of 350 gives +20,
            // and the bug shows only within ±50 degrees.
            float rel = wrap180(sel - hdg);
            if (Math.abs(rel) <= 50f) {
                int bx = Math.round(cx + rel * pxPerDeg);
                triangleDown(g, bx, y - 1, 4, COL_MAGENTA);
            }
        }

        // Center lubber line + digital heading.
        g.fill(cx, y - 3, cx + 1, y + h, COL_AMBER);
        g.fill(cx - 14, y - 13, cx + 15, y - 1, 0xE0060B12);
        frame(g, cx - 14, y - 13, 29, 12, COL_FRAME);
        // The heading is rounded and folded into 0..359, so 359.6 rounds to 360 and reads "000".
        textC(g, font, String.format(Locale.ROOT, "%03d", (Math.round(hdg) % 360 + 360) % 360),
            cx, y - 11, COL_TEXT);
    }

    /* ------------------------------------------------------- Engine / EICAS */

    /**
     * Engine EICAS. When there are many propellers we show a COMPRESSED view —
     * the bound rows ranked by importance plus an overflow summary — so the panel
     * never grows to flood the screen. Unresolved rows rank first, then rows by
     * how far their actual RPM is from the commanded value.
     *
     * <p>The bar fills + digital RPM readouts glide via the per-engine EMAs in
     * {@link #smoothedEngActual}/{@link #smoothedEngCmd}.
     */
    private static void renderEicas(
        GuiGraphics g, Font font, int x, int y, int w,
        @Nullable FccTelemetryPacket tel, @Nullable FccGuiSnapshot snap,
        float[] engAct, float[] engCmd
    ) {
        int count = tel != null ? Math.max(0, tel.propBoundCount()) : 0;
        int[] rows = tel != null ? tel.bindingRows() : new int[0];
        // Without a snapshot the mask is -1, and the < 0 test then treats every row as resolved.
        int resolvedMask = snap != null ? snap.resolvedRowMask() : -1;
        int[] cmdArr = tel != null ? tel.commandedRpm() : new int[0];
        int[] actArr = tel != null ? tel.actualRpm() : new int[0];

        // Choose which engines get a full strip. Up to 4 engines show all (rendered
        // in index order); beyond that, only the 4 most-important and we summarise
        // the rest so a massive build still fits.
        final int maxRows = 4;
        int[] display;
        if (count <= maxRows) {
            display = new int[count];
            for (int i = 0; i < count; i++) {
                display[i] = i;
            }
        } else {
            // With more than four engines each gets a score and the top four are shown.
            Integer[] byScore = new Integer[count];
            float[] score = new float[count];
            for (int i = 0; i < count; i++) {
                byScore[i] = i;
                // A missing binding row falls back to the engine index.
                int row = i < rows.length ? rows[i] : i;
                boolean rowResolved = resolvedMask < 0 || row < 0 || (resolvedMask & (1 << row)) != 0;
                float a = i < actArr.length ? Math.abs(actArr[i]) : 0f;
                float c = i < cmdArr.length ? Math.abs(cmdArr[i]) : 0f;
                // Unresolved rows get 10000 added, so they outrank any resolved mismatch: an
                // unresolved engine with a gap of 10 scores 10010, while a resolved one with a gap
                // of 200 scores 200.
                score[i] = (rowResolved ? 0f : 10000f) + Math.abs(a - c);
            }
            // Sorted by descending score with ties broken by lower index, so the choice is stable
            // between frames when scores match.
            Arrays.sort(byScore, (ia, ib) -> {
                int cmp = Float.compare(score[ib], score[ia]);
                return cmp != 0 ? cmp : Integer.compare(ia, ib);
            });
            display = new int[maxRows];
            for (int i = 0; i < maxRows; i++) {
                display[i] = byScore[i];
            }
            // The chosen four are put back in index order so rows do not swap places as scores
            // change.
            Arrays.sort(display); // re-stack in ascending engine index
        }

        int shown = display.length;
        int hidden = count - shown;
        int rowH = 14;
        int headH = 14;
        // Example: six engines show four rows with two hidden, so h = 14 + 56 + 10 + 6 = 86.
        int h = headH + Math.max(1, shown) * rowH + (hidden > 0 ? 10 : 0) + 6;
        g.fill(x, y, x + w, y + h, COL_PANEL);
        frame(g, x, y, w, h, COL_FRAME_DIM);
        g.fill(x, y, x + w, y + 1, COL_FRAME);

        // The header turns amber whenever fewer engines are resolved than bound.
        int resolved = tel != null ? tel.propResolvedCount() : 0;
        text(g, font, "ENGINES", x + 5, y + 3, COL_FRAME);
        textR(g, font, resolved + "/" + count + " RES", x + w - 5, y + 3,
            resolved < count ? COL_AMBER : COL_GREEN_DIM);

        // A count above zero implies telemetry is present, so the code below can read from tel
        // directly.
        if (count == 0) {
            textC(g, font, "NO PROPELLERS BOUND", x + w / 2, y + headH + 4, COL_TEXT_DIM);
            return;
        }

        float[] thrustSigned = tel.thrustSigned();
        float[] thrustVert = tel.thrustVertical();
        int gyroMask = tel.gyroMask();

        for (int d = 0; d < shown; d++) {
            int i = display[d];
            int ry = y + headH + d * rowH;
            int row = i < rows.length ? rows[i] : i;
            // The gyro bit is looked up by engine index, while the resolved bit is looked up by
            // binding row.
            boolean gyro = (gyroMask & (1 << i)) != 0;
            boolean rowResolved = resolvedMask < 0 || row < 0 || (resolvedMask & (1 << row)) != 0;
            float a = i < engAct.length ? engAct[i] : 0f;
            float c = i < engCmd.length ? engCmd[i] : 0f;

            // The label is G or E plus a 1-based number: the binding row when it is set, otherwise
            // the engine index.
            String lbl = (gyro ? "G" : "E") + (row >= 0 ? (row + 1) : (i + 1));
            text(g, font, lbl, x + 5, ry + 2, rowResolved ? COL_TEXT : COL_RED);

            int barX = x + 26;
            // The bar takes what remains after a 26 px label column and a 38 px readout column, 86
            // px for a 150 px panel.
            int barW = w - 26 - 38;
            g.fill(barX, ry + 2, barX + barW, ry + 9, 0x60000000);
            frame(g, barX, ry + 2, barW, 7, COL_FRAME_DIM);
            // The bar fill and the digits use the eased actual RPM, not the raw packet value.
            float frac = Mth.clamp(Math.abs(a) / MAX_PROP_RPM, 0f, 1f);
            // Amber when eased actual and commanded magnitudes differ by more than 24 RPM; red for
            // unresolved rows takes precedence.
            boolean mismatch = Math.abs(Math.abs(a) - Math.abs(c)) > 24f;
            int barCol = !rowResolved ? COL_RED
                : mismatch ? COL_AMBER
                : COL_GREEN;
            g.fill(barX + 1, ry + 3, barX + 1 + (int) ((barW - 2) * frac), ry + 8, barCol);

            // Commanded RPM marker.
            float cFrac = Mth.clamp(Math.abs(c) / MAX_PROP_RPM, 0f, 1f);
            // A 1 px white line marks the eased commanded RPM on the same scale as the fill.
            int cmx = barX + 1 + (int) ((barW - 2) * cFrac);
            g.fill(cmx, ry + 1, cmx + 1, ry + 10, COL_WHITE);

            float ts = i < thrustSigned.length ? thrustSigned[i] : 0f;
            float tv = i < thrustVert.length ? thrustVert[i] : 0f;
            // When vertical thrust is under 0.05 in magnitude, a horizontal arrow follows the sign
            // of the signed thrust; otherwise an up or down arrow follows the sign of vertical
            // thrust.
            String dir = Math.abs(tv) < 0.05f ? (ts >= 0 ? "→" : "←") : (tv > 0 ? "↑" : "↓");
            textR(g, font, dir + Math.round(Math.abs(a)), x + w - 5, ry + 2,
                rowResolved ? COL_TEXT_DIM : COL_RED);
        }

        // Averages the eased actual RPM magnitudes of only the engines left out of the display.
        if (hidden > 0) {
            float sum = 0f;
            for (int i = 0; i < count; i++) {
                boolean isShown = false;
                for (int d : display) {
                    if (d == i) { isShown = true; break; }
                }
                if (!isShown) {
                    sum += Math.abs(i < engAct.length ? engAct[i] : 0f);
                }
            }
            // Example: hidden engines at 100 and 150 RPM give "+2 MORE, AVG 125".
            int avg = Math.round(sum / (float) hidden);
            textC(g, font, "+" + hidden + " MORE, AVG " + avg, x + w / 2,
                y + headH + shown * rowH + 1, COL_TEXT_DIM);
        }
    }

    /* --------------------------------------------------------- Systems/WARN */

    /**
     * Systems / warnings panel: sensor readiness (availability + warm-up), the
     * controller channels configured and receiving input, redstone outputs, the
     * airship autopilot's speed cap and altitude hold, and the power buffer.
     * Cautions are computed by {@link HudWarnings}.
     */
    private static void renderSystems(
        GuiGraphics g, Font font, int x, int y, @Nullable FccGuiSnapshot snap
    ) {
        // Fixed 150 x 92 panel, the same width as the engine panel on the other side.
        int w = 150;
        int h = 92;
        g.fill(x, y, x + w, y + h, COL_PANEL);
        frame(g, x, y, w, h, COL_FRAME_DIM);
        g.fill(x, y, x + w, y + 1, COL_FRAME);
        text(g, font, "SYSTEMS", x + 5, y + 3, COL_FRAME);

        // Without a snapshot only the header and FCC OFFLINE are drawn.
        if (snap == null) {
            textC(g, font, "FCC OFFLINE", x + w / 2, y + h / 2 - 4, COL_AMBER);
            return;
        }

        boolean warm = snap.sensorsWarmedUp();
        int lx = x + 6;
        int ly = y + 16;
        // Each light returns the x where the next one starts, so the four lights pack left to
        // right by label width.
        lx = sensorLight(g, font, lx, ly, "GIM",
            snap.availableSensors().contains(SensorRequirement.GIMBAL), snap.effectiveGimbalPos() != null, warm);
        lx = sensorLight(g, font, lx, ly, "ALT",
            snap.availableSensors().contains(SensorRequirement.ALTITUDE), snap.effectiveAltitudePos() != null, warm);
        lx = sensorLight(g, font, lx, ly, "VEL",
            snap.availableSensors().contains(SensorRequirement.VELOCITY), snap.effectiveVelocityPos() != null, warm);
        sensorLight(g, font, lx, ly, "NAV",
            snap.availableSensors().contains(SensorRequirement.NAV_TABLE), snap.effectiveNavPos() != null, warm);

        // Controller channel letters: dim = configured, green = receiving input now.
        int cfg = snap.linkedControllerConfiguredMask();
        // Each channel light reads a pair of bits: THR 0/1, STR 2/3, LEV 4/5; BAY and DRP pass one
        // bit twice so they test a single bit.
        int in = snap.linkedControllerInputMask();
        int cy2 = y + 32;
        int cxp = x + 6;
        cxp = channelLight(g, font, cxp, cy2, "THR", cfg, in, 0, 1);
        cxp = channelLight(g, font, cxp, cy2, "STR", cfg, in, 2, 3);
        cxp = channelLight(g, font, cxp, cy2, "LEV", cfg, in, 4, 5);
        cxp = channelLight(g, font, cxp, cy2, "BAY", cfg, in, 6, 6);
        channelLight(g, font, cxp, cy2, "DRP", cfg, in, 7, 7);

        // Redstone outputs (lit = actively driven).
        int redActive = Integer.bitCount(snap.redstoneActiveRowMask());
        // Both figures are bit counts of row masks, shown as driven over configured.
        int redCfg = Integer.bitCount(snap.redstoneRowMask());
        text(g, font, "RED " + redActive + "/" + redCfg, x + 6, y + 46,
            redActive > 0 ? COL_GREEN_DIM : COL_TEXT_DIM);

        // Airship autopilot: speed cap (amber when the effective cap is below what
        // was requested) + altitude hold.
        double eff = snap.airshipAutoEffectiveSpeedCap();
        double req = snap.airshipAutoRequestedSpeedCap();
        // Capped when both caps are positive and the effective one is more than 0.05 below the
        // requested one, for example 8.0 against 10.0.
        boolean capped = eff > 0 && req > 0 && eff < req - 0.05;
        if (eff > 0) {
            textR(g, font, String.format(Locale.ROOT, "ASPD %.1f", eff), x + w - 6, y + 46,
                capped ? COL_AMBER : COL_GREEN_DIM);
        }
        // The altitude hold line follows the same finite-and-positive rule as the other target
        // altitude displays.
        if (Double.isFinite(snap.targetAlt()) && snap.targetAlt() > 0) {
            text(g, font, "ALT HOLD " + Math.round(snap.targetAlt()), x + 6, y + 58, COL_TEXT_DIM);
        }
        // Power: only shown when unpowered or the buffer is below full.
        float fePct = snap.feBufferPct();
        // Hidden while powered and at 99.5% or more. Dead power is red, under 20% amber, otherwise
        // dim green.
        if (!snap.fePowered() || fePct < 99.5f) {
            int feColor = !snap.fePowered() ? 0xFFFF4D4D
                : fePct < 20f ? COL_AMBER : COL_GREEN_DIM;
            textR(g, font, snap.fePowered() ? "PWR " + Math.round(fePct) + "%" : "PWR DEAD",
                x + w - 6, y + 58, feColor);
        }

        // Cautions from HudWarnings; a warning-level entry also flashes the panel rim.
        List<HudWarnings.Entry> cautions = HudWarnings.collect(snap);
        // Any caution replaces the NO CAUTIONS line with the entries HudWarnings returns, drawn
        // over an amber tint.
        if (!cautions.isEmpty()) {
            g.fill(x + 4, y + 68, x + w - 4, y + h - 4, 0x30FFC24D);
            HudWarnings.render(g, font, x + 6, y + 70, cautions, 2);
            HudWarnings.Severity top = HudWarnings.topSeverity(cautions);
            // Compares by ordinal, so this depends on Severity constants being declared from least
            // to most severe.
            if (top.ordinal() >= HudWarnings.Severity.WARNING.ordinal()) {
                HudEffects.warningRimFlash(g, x, y, w, h, true, top.color);
            }
        } else {
            // The reachability reason takes the caution line's place only while the speed cap is
            // active and no cautions are present.
            if (capped && snap.airshipAutoReachabilityReason() != null
                && !snap.airshipAutoReachabilityReason().isBlank()) {
                text(g, font, trimTo(font, snap.airshipAutoReachabilityReason(), w - 12),
                    x + 6, y + 72, COL_TEXT_DIM);
            } else {
                text(g, font, "NO CAUTIONS", x + 6, y + 72, COL_GREEN_DIM);
            }
        }
    }

    /** One sensor dot + 3-letter label; returns the next x cursor. */
    private static int sensorLight(
        GuiGraphics g, Font font, int x, int y, String lbl,
        boolean available, boolean bound, boolean warm
    ) {
        // Green needs both availability and warm-up. Otherwise the light is amber if the sensor is
        // bound and dim if not, so an available, unbound sensor still warming up shows dim.
        int col = available && warm ? COL_GREEN : (bound ? COL_AMBER : COL_TEXT_DIM);
        g.fill(x, y + 1, x + 5, y + 6, col);
        frame(g, x, y + 1, 5, 5, 0x60000000);
        text(g, font, lbl, x + 7, y, col);
        // Next cursor = dot (5 px) plus a 2 px gap, the label width, and 6 px spacing.
        return x + 7 + font.width(lbl) + 6;
    }

    /** One channel-letter light: dim = configured, green = receiving input now. */
    private static int channelLight(
        GuiGraphics g, Font font, int x, int y, String lbl, int cfgMask, int inMask, int bitA, int bitB
    ) {
        // A channel counts as configured or active if either of its two bits is set.
        boolean configured = ((cfgMask >> bitA) & 1) != 0 || ((cfgMask >> bitB) & 1) != 0;
        boolean active = ((inMask >> bitA) & 1) != 0 || ((inMask >> bitB) & 1) != 0;
        // Receiving input beats being configured, which beats neither.
        int col = active ? COL_GREEN : configured ? COL_FRAME_DIM : COL_TEXT_DIM;
        text(g, font, lbl, x, y, col);
        return x + font.width(lbl) + 6;
    }

    /* ------------------------------------------------------------- Nav strip */

    private static void renderNav(
        GuiGraphics g, Font font, int x, int y, int w, FccGuiSnapshot snap
    ) {
        // A 26 px strip with a magenta top line marking route guidance.
        int h = 26;
        g.fill(x, y, x + w, y + h, COL_PANEL);
        frame(g, x, y, w, h, COL_FRAME_DIM);
        g.fill(x, y, x + w, y + 1, COL_MAGENTA);

        // A blank route name is shown as ROUTE.
        String name = snap.pathfinderRouteName().isBlank() ? "ROUTE" : snap.pathfinderRouteName();
        text(g, font, trimTo(font, name, w - 60), x + 5, y + 3, COL_MAGENTA);
        // The waypoint index is shown 1-based against the total count.
        textR(g, font, "WPT " + (snap.pathfinderRouteWaypointIndex() + 1) + "/" + snap.pathfinderRouteWaypointCount(),
            x + w - 5, y + 3, COL_TEXT_DIM);
        textR(g, font, String.format(Locale.ROOT, "%.0fm", snap.pathfinderRouteDistance()),
            x + w - 5, y + 14, COL_TEXT_DIM);

        String status = snap.pathfinderRouteAccepted() ? "ENGAGED" : "ARMED";
        text(g, font, status, x + 5, y + 14,
            snap.pathfinderRouteAccepted() ? COL_GREEN : COL_AMBER);

        // Confidence bar.
        int barX = x + 56;
        // With a 200 px strip the bar is 70 px wide. It is skipped when 10 px or narrower so it
        // does not collide with the text columns.
        int barW = w - 56 - 74;
        if (barW > 10) {
            g.fill(barX, y + 16, barX + barW, y + 20, 0x60000000);
            // Confidence is clamped to 0..1 before scaling the fill.
            g.fill(barX, y + 16, barX + (int) (barW * Mth.clamp(snap.pathfinderRouteConfidence(), 0f, 1f)),
                y + 20, COL_GREEN_DIM);
        }
    }

    /* ----------------------------------------------------------- Primitives */

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int col) {
        // Four 1 px strips drawn inside the rectangle, so the border does not enlarge the box.
        g.fill(x, y, x + w, y + 1, col);
        g.fill(x, y + h - 1, x + w, y + h, col);
        g.fill(x, y, x + 1, y + h, col);
        g.fill(x + w - 1, y, x + w, y + h, col);
    }

    private static void text(GuiGraphics g, Font font, String s, int x, int y, int col) {
        g.drawString(font, s, x, y, col, true);
    }

    private static void textC(GuiGraphics g, Font font, String s, int cx, int y, int col) {
        // Centring uses integer half width, so odd widths lean one pixel left.
        g.drawString(font, s, cx - font.width(s) / 2, y, col, true);
    }

    private static void textR(GuiGraphics g, Font font, String s, int rx, int y, int col) {
        // The string ends at rx, so right-aligned columns line up whatever their text length.
        g.drawString(font, s, rx - font.width(s), y, col, true);
    }

    /** Right-pointing filled triangle whose tip is at (x,y). */
    private static void triangleRight(GuiGraphics g, int x, int y, int s, int col) {
        // Builds the shape from s vertical columns that shrink toward the tip. With s = 4 the
        // first column at x - 4 spans y ± 4 and the last at x - 1 spans y ± 1.
        for (int i = 0; i < s; i++) {
            g.fill(x - s + i, y - (s - i), x - s + i + 1, y + (s - i) + 1, col);
        }
    }

    /** Left-pointing filled triangle whose tip is at (x,y). */
    private static void triangleLeft(GuiGraphics g, int x, int y, int s, int col) {
        // Columns grow from a single pixel at (x, y) to a height of 2s - 1 at x + s - 1.
        for (int i = 0; i < s; i++) {
            g.fill(x + i, y - i, x + i + 1, y + i + 1, col);
        }
    }

    /** Filled triangle centred on cx, widest at row y and narrowing upward. */
    private static void triangleDown(GuiGraphics g, int cx, int y, int s, int col) {
        // Row i is 2(s - i) + 1 px wide at y - i, so with s = 4 it narrows from 9 px at y to 3 px
        // at y - 3.
        for (int i = 0; i < s; i++) {
            g.fill(cx - (s - i), y - i, cx + (s - i) + 1, y - i + 1, col);
        }
    }

    private static String cardinal(int deg) {
        // The heading tape only passes multiples of 45 in 0..315, so from there every value gets a
        // compass letter and the numeric default is not reached.
        return switch (deg % 360) {
            case 0 -> "N";
            case 45 -> "NE";
            case 90 -> "E";
            case 135 -> "SE";
            case 180 -> "S";
            case 225 -> "SW";
            case 270 -> "W";
            case 315 -> "NW";
            default -> Integer.toString(deg);
        };
    }

    private static int selectedHeading(@Nullable FlightMode mode) {
        // No selected heading is available, so the heading bug is never drawn.
        return -1;
    }

    /**
     * Grows a prefix one character at a time while prefix, next character and ellipsis still fit,
     * then appends the ellipsis. If not even one character fits, the result is the ellipsis alone.
     */
    private static String trimTo(Font font, String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && font.width(b.toString() + s.charAt(i) + "…") <= maxW; i++) {
            b.append(s.charAt(i));
        }
        return b + "…";
    }

    /**
     * Folds any finite angle into [0, 360): -30 becomes 330 and 720 becomes 0.
     */
    private static float wrap360(float deg) {
        float d = deg % 360f;
        return d < 0f ? d + 360f : d;
    }

    /**
     * Folds into [-180, 180): 190 becomes -170 and 180 becomes -180.
     */
    private static float wrap180(float deg) {
        float d = (deg + 180f) % 360f;
        if (d < 0f) d += 360f;
        return d - 180f;
    }

    /** Renders {@code draw} scaled about (ax,ay); a scale of 1 draws it directly. */
    private static void scaleAround(GuiGraphics g, float ax, float ay, float scale, Runnable draw) {
        // A scale within 0.001 of 1 skips the pose push and pop entirely.
        if (Math.abs(scale - 1f) < 0.001f) {
            draw.run();
            return;
        }
        g.pose().pushPose();
        // Translate, scale, translate back keeps (ax, ay) fixed: at scale 2 a point 10 px right of
        // the anchor is drawn 20 px right of it.
        g.pose().translate(ax, ay, 0);
        g.pose().scale(scale, scale, 1);
        g.pose().translate(-ax, -ay, 0);
        draw.run();
        // Popped after the draw so the scale does not leak into later panels.
        g.pose().popPose();
    }
}
